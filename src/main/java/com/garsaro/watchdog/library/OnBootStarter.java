/*
 * Restarts the background service through ServiceHelper.restartBgService, passing false, on every
 * broadcast received; the intent's contents are never examined.
 */
package com.garsaro.watchdog.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * On boot, restarts the background service.
 *
 */
public class OnBootStarter extends BroadcastReceiver {
    @SuppressWarnings("unused")
    final static String TAG = "ServiceAutoStarter";

    @Override
    public void onReceive(Context context, Intent intent) {            
    	ServiceHelper.restartBgService(context, false);
    }
}
