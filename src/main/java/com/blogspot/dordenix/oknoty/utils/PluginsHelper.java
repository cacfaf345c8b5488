/*
 * Sends an app-wide broadcast telling listeners, such as plugins, that the app's data has changed.
 */
package com.blogspot.dordenix.oknoty.utils;

import android.content.Context;
import android.content.Intent;

public final class PluginsHelper {

    public static final String PERMISSION = "com.blogspot.dordenix.oknoty.LISTEN_DATA_EVENTS";
    public static final String NOTIFY_DATA_CHANGED = "com.blogspot.dordenix.oknoty.plugin.NOTIFY_DATA_CHANGED";

    private PluginsHelper() {
        // do nothing
    }

    public static void notifyDataChanged(Context context) {
        Intent i = new Intent(NOTIFY_DATA_CHANGED);
        // Without this flag Android skips receivers in packages that were force-stopped or never
        // launched.
        i.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        context.getApplicationContext().sendBroadcast(i);
    }
}
