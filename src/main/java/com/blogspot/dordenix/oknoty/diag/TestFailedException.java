/*
 * Checked exception that TestDependencies throws to stop its chain when a check reports errors;
 * each constructor forwards to Exception.
 */
package com.blogspot.dordenix.oknoty.diag;

public final class TestFailedException extends Exception {

	private static final long serialVersionUID = 6051404059993263381L;

	public TestFailedException() {
		super();
	}

	public TestFailedException(String msg) {
		super(msg);
	}

	public TestFailedException(String msg, Throwable cause) {
		super(msg, cause);
	}

	public TestFailedException(Throwable cause) {
		super(cause);
	}
	
}
