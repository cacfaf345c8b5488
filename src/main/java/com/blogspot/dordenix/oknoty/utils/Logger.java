package com.blogspot.dordenix.oknoty.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

public final class Logger {

    // on adb logcat:
    private static final boolean DEBUG_MODE = true; // print errors
    private static final boolean TRACE_MODE = false; // print traces

    // used log levels:
    // 1 - error (app errors, exceptions, etc.),
    // 2 - trace (trace functionality steps, function calls).

    private Logger () {
        // do nothing
    }

    // log a trace message with INFO lvl
    public static synchronized void trace(String msg, Context context) {
        if (TRACE_MODE) {
            Log.i("OK-NOTY", msg);
        }
    }

    // log an error message with ERROR lvl
    public static synchronized void error(String msg, Context context) {
        if (DEBUG_MODE) {
            Log.e("OK-NOTY", msg);
        }
        // Errors go to the file even when DEBUG_MODE is off; a null context still reaches the file
        // on pre-M devices.
        logToFile(msg, context);
    }

    @SuppressWarnings("CharsetObjectCanBeUsed")
    static synchronized void logToFile(String msg, Context context) {
        PrintStream printStream = null;
        try {
            // Without both storage permissions the message is dropped silently rather than raising
            // a SecurityException.
            if (!hasStoragePermissions(context)) {
                return;
            }
            File f = new File(Environment.getExternalStorageDirectory(), ".okNoty-err.log");
            // Append mode with autoflush, so each line is written at once and earlier entries
            // survive restarts.
            printStream = new PrintStream(new FileOutputStream(f, true), true, "UTF-8");
            String datetime = TimeUtils.getNowYyyyMmDd() + " " + TimeUtils.getNowHhMm();
            printStream.println("[" + datetime + "] " + msg);
        } catch (Throwable t) {
            // do nothing
        } finally {
            try {
                if (printStream != null) {
                    printStream.close();
                }
            } catch (Throwable t) {
                // do nothing
            }
        }
    }

    static boolean hasStoragePermissions(Context context) {
        // Runtime permission checks exist only from API 23; older versions get the permissions at
        // install time, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // A null context cannot be checked, so on API 23+ the file log is skipped.
            if (context == null) {
                return false;
            }
            int r = context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
            int w = context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (r != PackageManager.PERMISSION_GRANTED ||
                w != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        // api < api23 or has all needed permissions
        return true;
    }
}
