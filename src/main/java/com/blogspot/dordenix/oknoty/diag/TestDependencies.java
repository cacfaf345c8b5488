/*
 * Runs each check in testChain in order on a new low-priority background thread, so a blocking
 * checkStatus does not freeze the UI. The first check that reports errors, or any exception, ends
 * the run. The listener then gets onOk or onError, posted to the activity's UI thread.
 */
package com.blogspot.dordenix.oknoty.diag;

import com.blogspot.dordenix.oknoty.ui.MainActivity;

/**
 * Tests current Android device compatibility with Oknoty
 */
public final class TestDependencies {

	final Test[] testChain = new Test[]{
		new GoogleVoiceSearchTest()
	};
		
	public static interface ResultListener {
		
		public void onOk();
		
		public void onError(String msg, Class<?> testClass);
		
	}
	
	public void test(final MainActivity activity, final ResultListener listener) {
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
				
				// class of the test currently running
				Class<?> testClass = null;
				
				try {

					for (Test t : testChain) {

						testClass = t.getClass();
						
						TestResult r = t.checkStatus(activity);
						
						// Turning a reported error into an exception skips the remaining checks
						// and reaches the same catch as unexpected failures.
						if (r.hasErrors()) {
							throw new TestFailedException(r.getErrorMsg());
						}
					}
					
					activity.runOnUiThread(new Runnable() { // Ok
						@Override
						public void run() {
							listener.onOk();
						}});
					 
				} catch (final Exception ex) {

					// Copied into a final local so the Runnable can capture the class of the check
					// that failed.
					final Class<?> failedClass = testClass;

					activity.runOnUiThread(new Runnable() { // Not Ok
						@Override
						public void run() {
							listener.onError(ex.getMessage(), failedClass);
						}});

				}
				
			}
			
		}).start();

	}

}
