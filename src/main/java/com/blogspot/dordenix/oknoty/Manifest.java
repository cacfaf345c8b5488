/*
 * Holds the app's custom permission names as string constants for code to use instead of literals.
 */
package com.blogspot.dordenix.oknoty;

public final class Manifest {

	public static final class permission {
		public static final String LISTEN_DATA_EVENTS = "com.blogspot.dordenix.oknoty.LISTEN_DATA_EVENTS";
		public static final String MODIFY_TASKS = "com.blogspot.dordenix.oknoty.MODIFY_TASKS";
	}

}
