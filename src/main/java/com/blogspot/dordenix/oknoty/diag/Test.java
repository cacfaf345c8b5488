/*
 * Diagnostic check that reports a status and builds a dialog suggesting remedies for an error
 * message.
 */
package com.blogspot.dordenix.oknoty.diag;

import android.app.AlertDialog;
import android.content.Context;

public interface Test {

	public abstract TestResult checkStatus(Context ctx);
	
	public abstract AlertDialog getSolutionDialog(Context ctx, String errorMsg);

}
