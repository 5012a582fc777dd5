/*
 * Forwards each alarm broadcast to MonitorService, copying the alarm intent's extras onto the
 * service intent so the service gets the same parameters.
 */
package com.garsaro.watchdog.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Gets alarm from AlarmManager and starts the MonitorService.
 * 
 */
public class OnAlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		Intent service = new Intent(context, MonitorService.class);
		service.putExtras(intent);
		context.startService(service);

	}
}
