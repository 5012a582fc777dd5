/*
 * Reschedules or cancels the background polling alarms that send broadcasts to OnAlarmReceiver,
 * going by the "pollTime" preference in milliseconds. When polling is on, it schedules one
 * immediate broadcast flagged INITIAL and a repeating broadcast that starts 15 seconds later. When
 * polling is "off" or "-1", it cancels the repeating alarm, and an optional toast reports which
 * case happened.
 */
package com.garsaro.watchdog.library;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.widget.Toast;

public class ServiceHelper {

    public static void restartBgService(Context ctx, boolean showToast) {
        // this is the usual service intent call for regular updates
        Intent repeatingIntent = new Intent(ctx, OnAlarmReceiver.class);
        // FLAG_CANCEL_CURRENT with the PERIODIC_INTENT request code replaces any earlier periodic
        // PendingIntent, so the same object serves both setRepeating and cancel for the one alarm.
        PendingIntent repeatingPiIntent = PendingIntent.getBroadcast(ctx, MonitorService.PERIODIC_INTENT, repeatingIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        
        AlarmManager mgr = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

        // Stored as a string of milliseconds; the default 120000 is two minutes.
        String pollTime = prefs.getString("pollTime", "120000");
        
        // Any value other than these two must parse as a long at setRepeating, or Long.parseLong
        // throws NumberFormatException.
        if (!"off".equals(pollTime) && !"-1".equals(pollTime)) {
            // one-shot run right away, flagged as the initial update
            Intent intent = new Intent(ctx, OnAlarmReceiver.class);
            intent.putExtra("com.garsaro.watchdog.system.INITIAL", true);
            // The separate INITIAL_INTENT request code keeps this one-shot PendingIntent distinct,
            // so it does not replace the periodic one.
            PendingIntent piIntent = PendingIntent.getBroadcast(ctx, MonitorService.INITIAL_INTENT, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            
            mgr.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(), piIntent);
            
            // With "120000" the broadcasts fire at +15 s, +135 s, +255 s and so on;
            // ELAPSED_REALTIME alarms do not wake a sleeping device.
            mgr.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 15000L, Long.parseLong(pollTime), repeatingPiIntent);
            if (showToast)
            	Toast.makeText(ctx, ctx.getString(R.string.bg_updates_reset_toast), Toast.LENGTH_LONG).show();
        } else {
        	if (showToast)
        		Toast.makeText(ctx, ctx.getString(R.string.bg_updates_off_toast), Toast.LENGTH_LONG).show();
            
            // background updates switched OFF
            mgr.cancel(repeatingPiIntent);
        }
        
    }
}
