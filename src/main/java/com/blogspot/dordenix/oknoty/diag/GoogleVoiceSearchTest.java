/*
 * Diagnostic check that runs a task through Exe and blocks the calling thread until one of the
 * task's callbacks records a result. The task body always throws. Whichever callback runs stores
 * testResult before raising testFinished, and the polling loop then returns that result.
 * getSolutionDialog builds a two-button dialog. Each button opens a store page for one of the two
 * package constants, and a toast is shown when no app can take the link.
 */
package com.blogspot.dordenix.oknoty.diag;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.blogspot.dordenix.oknoty.R;
import com.blogspot.dordenix.oknoty.executor.Err;
import com.blogspot.dordenix.oknoty.executor.Exe;
import com.blogspot.dordenix.oknoty.executor.Ok;
import com.blogspot.dordenix.oknoty.executor.Task;
import com.blogspot.dordenix.oknoty.utils.UICommons;

public final class GoogleVoiceSearchTest implements Test {

    public static final String PACKAGE_NAME = "com.google.android.googlequicksearchbox";
    public static final String PACKAGE_NAME_YA = "com.blogspot.dordenix.oknoty.yandex";

    /**
     * Volatile because the callbacks may write these from another thread while checkStatus polls
     * them. testResult is written before testFinished, so seeing the flag set means the result is
     * visible.
     */
    volatile boolean testFinished = false;
    volatile TestResult testResult = null;

    @Override
    public TestResult checkStatus(Context ctx) {

        // Reset so a second call waits for its own task instead of returning at once with the
        // previous result.
        testFinished = false;
        Exe e = new Exe(new Task() {
            @Override
            public void runTask() throws Throwable {

                throw new IllegalStateException("Voice Recognizer is not installed.");

            }
        }
        ).setOk(new Ok() {
            @Override
            public void onOk() {

                testResult = new TestResult(false, null);
                testFinished = true;

            }
        }
        ).setErr(new Err() {
            @Override
            public void onError(Throwable error) {

                // Records a failure with the throwable's message, which TestDependencies passes on
                // to its listener.
                testResult = new TestResult(true, error.getMessage());
                testFinished = true;

            }
        }
        );

        e.execute();

        // Waiting for task completion

        while (!testFinished) {
            // Nothing in this class calls notify, so each wait(1000) simply times out within a
            // second and the loop rechecks the flag; synchronized is needed to own the monitor for
            // wait.
            synchronized (this) {
                try {
                    this.wait(1000);
                } catch (InterruptedException ex) {
                    // Restores the interrupt status for the caller and stops waiting, so
                    // testResult is returned as it stands, null if no callback has run yet.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }

        return testResult;

    }

    @Override
    public AlertDialog getSolutionDialog(final Context ctx, String errMsg) {

        // The error message goes on its own line after the localized problem text.
        String problemMsg = ctx.getString(R.string.gvs_problem) + "\n" + errMsg;

        String solutionMsg = ctx.getString(R.string.gvs_solution);


        View.OnClickListener onSolutionGoogle = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Uri uri = Uri.parse("market://details?id=" + PACKAGE_NAME);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

                // If no installed app handles the market: link, startActivity throws
                // ActivityNotFoundException and a long toast is shown instead.
                try {
                    ctx.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(
                        ctx, ctx.getResources().getString(R.string.market_not_found_msg),
                        Toast.LENGTH_LONG
                    ).show();
                }


            }
        };

        View.OnClickListener onSolutionYandex = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Same as the first listener, but for the second package constant.
                Uri uri = Uri.parse("market://details?id=" + PACKAGE_NAME_YA);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

                try {
                    ctx.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(
                        ctx, ctx.getResources().getString(R.string.market_not_found_msg),
                        Toast.LENGTH_LONG
                    ).show();
                }

            }
        };

        // Button labels come from string resources, each paired with the listener that opens its
        // package's page.
        return UICommons.getSolutionDialog(
            ctx, problemMsg, solutionMsg,
            ctx.getString(R.string.google_sk), onSolutionGoogle,
            ctx.getString(R.string.yandex_sk), onSolutionYandex
        );

    }

}
