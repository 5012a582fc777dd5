/*
 * Restarts the background service when a package-change broadcast names a package whose name
 * starts with com.garsaro.watchdog.
 */
package com.garsaro.watchdog.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * When a com.garsaro.watchdog package changes, restarts the background service.
 * @see OnBootStarter
 *
 */
public class OnPackageChangeStarter extends BroadcastReceiver {
    @SuppressWarnings("unused")
    final static String TAG = "ServiceAutoStarter";

    @Override
    public void onReceive(Context context, Intent intent) {
    	String dataString = intent.getDataString();

        // The data string has the form package:name, so this prefix test also matches longer
        // package names that begin with com.garsaro.watchdog.
        if (dataString.startsWith("package:com.garsaro.watchdog")) {
        	ServiceHelper.restartBgService(context, false);
        }
    }
}
