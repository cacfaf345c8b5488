/*
 * Static helpers that ask the system about packages, network and device: whether a package is
 * installed, whether a connected network is active, and the app's version name. getDeviceDetails
 * combines the version name with device and Android details into one text for a support mail.
 */
package com.blogspot.dordenix.oknoty.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

public final class PackageUtils {

    private PackageUtils() {
        // do nothing
    }

    public static boolean isPackageInstalled(String packageName, Context context) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isDeviceOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service and a missing active network both count as offline.
        if (cm == null) return false;
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** The version name from the manifest, or an empty text if it can't be read. */
    public static String getAppVersion(Context context) {
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pi.versionName == null ? "" : pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** Device and app details appended to a support mail. */
    public static String getDeviceDetails(Context context) {
        // Gives three newline-separated lines: the app package and version, the manufacturer and
        // model, then the Android release and API level.
        return "App: " + context.getPackageName() + " " + getAppVersion(context) + "\n"
                + "Device: " + Build.MANUFACTURER + " " + Build.MODEL + "\n"
                + "Android: " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")";
    }
}
