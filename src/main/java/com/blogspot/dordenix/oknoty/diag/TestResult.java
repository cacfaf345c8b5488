/*
 * Immutable outcome of a check: whether it found errors, plus a message, both set once by the
 * constructor.
 */
package com.blogspot.dordenix.oknoty.diag;

public final class TestResult {
	
	final boolean hasErrors;
	
	final String errorMsg;
	
	public TestResult(boolean hasErrors, String errorMsg) {
		this.hasErrors = hasErrors;
		this.errorMsg = errorMsg;
	}

	public boolean hasErrors() {
		return hasErrors;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

}
