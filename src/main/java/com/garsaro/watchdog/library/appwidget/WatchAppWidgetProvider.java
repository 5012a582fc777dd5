/*
 * Draws the home-screen widgets from the first row of the stats table. onUpdate reads background
 * CPU use, the idle fraction and the app count once and passes them to updateAppWidget for each
 * widget id. updateAppWidget loads that widget's settings, picks a layout by transparency and
 * fills the three positions through updateWidget. It also adds a tap action that opens Main on the
 * CPU view, and the configuration activity calls it directly after saving.
 */
package com.garsaro.watchdog.library.appwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.garsaro.watchdog.library.Main;
import com.garsaro.watchdog.library.R;
import com.garsaro.watchdog.library.WatchdogApp;

import java.text.NumberFormat;

public class WatchAppWidgetProvider extends AppWidgetProvider {
    private static final String TAG = "WatchdigAppWidgetProvider";

	/**
	 * Shared formatter; the values are fractions, so 0.42 is shown as "42%".
	 */
	static NumberFormat percentInstance = NumberFormat.getPercentInstance();
	
	static {
    	percentInstance.setMinimumFractionDigits( 0 );
	}

	private SQLiteDatabase getDb(Context context) {
    	WatchdogApp theApp = (WatchdogApp) context.getApplicationContext();
    	return theApp.getWritableDatabase();
	}
    

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.d(TAG, "onUpdate");

        // Defaults used when stats has no row: 0% used, 100% idle, no apps.
        double cpuUsedBg = 0;
        double idle = 1;
        int appcount = 0;

        SQLiteDatabase db = getDb(context);
		Cursor mCursor = db.query("stats", new String[] { "bg_consumed", "cpu_idle", "app_count" }, null, null, null, null, null);

    	if (mCursor != null) {
            if (mCursor.moveToFirst()) {
            	cpuUsedBg = mCursor.getDouble(mCursor.getColumnIndex("bg_consumed"));
            	idle = mCursor.getDouble(mCursor.getColumnIndex("cpu_idle"));
            	appcount = mCursor.getInt(mCursor.getColumnIndex("app_count"));
            }
            mCursor.close();
    	}
        
        // Perform this loop procedure for each App Widget that belongs to this provider
        for (int i=0; i<appWidgetIds.length; i++) {
            updateAppWidget(context, appWidgetManager, appWidgetIds[i], cpuUsedBg, idle, appcount);
        }
    }


	
    public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, double cpuUsedBg, double idle, int appcount) {

    	WatchAppConfig.WidgetShow widgetShow = WatchAppConfig.loadTitlePref(context, appWidgetId);
		
    	RemoteViews views;
    	// Step 0, or any stored value outside 0 to 2, uses the solid layout.
    	if (widgetShow.transparency == 0) {
        	views = new RemoteViews(context.getPackageName(), R.layout.appwidget_combo_solid);
    	} else if (widgetShow.transparency == 1) {
        	views = new RemoteViews(context.getPackageName(), R.layout.appwidget_combo_semi_trans);
    	} else if (widgetShow.transparency == 2) {
        	views = new RemoteViews(context.getPackageName(), R.layout.appwidget_combo_transp);
    	} else {
    		views = new RemoteViews(context.getPackageName(), R.layout.appwidget_combo_solid);
    	}
        // The title only needs hiding here, because each call builds new RemoteViews from the
        // layout.
        if (!widgetShow.showTitle) {
        	views.setViewVisibility(R.id.widget_title, View.GONE);
        }

        updateWidget(context, views, widgetShow.pos1, R.id.widget_pos1, R.id.widget_pos1_txt, R.id.widget_pos1_val, cpuUsedBg, idle, appcount);
        updateWidget(context, views, widgetShow.pos2, R.id.widget_pos2, R.id.widget_pos2_txt, R.id.widget_pos2_val, cpuUsedBg, idle, appcount);
        updateWidget(context, views, widgetShow.pos3, R.id.widget_pos3, R.id.widget_pos3_txt, R.id.widget_pos3_val, cpuUsedBg, idle, appcount);

        // Tapping the widget opens the main screen on the CPU view
        Intent intent = new Intent(context, Main.class);
        intent.putExtra("com.garsaro.watchdog.showCPU", true);

		// Request code 3 with flags 0 means every widget gets an equal PendingIntent, so an
		// existing one is reused.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 3, intent, 0);
        views.setOnClickPendingIntent(R.id.widgetView, pendingIntent);

        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Sets the label and value for one position by type. Idle and used values are colored red or
     * green by a threshold, and apps shows the count with the layout's own color. Type none hides
     * the whole position container, any other string leaves the position as laid out, and a null
     * type throws NullPointerException.
     */
    private static void updateWidget(Context ctx, RemoteViews views, String type, int linearId, int widgetTextView, int widgetValView, double cpuUsedBg, double idle, int appcount) {
        if (type.equals(WatchAppConfig.IDLE)) {
        	views.setTextViewText(widgetTextView, ctx.getString(R.string.widget_show_idle));
        	views.setTextViewText(widgetValView, WatchAppWidgetProvider.percentInstance.format(idle));
            // Strictly below 0.30 is red, so 0.25 is shown as "25%" in red while 0.30 is green.
            if (idle < 0.30)  //if < 30%
            	views.setTextColor(widgetValView, 0xFFFF0000);
            else
            	views.setTextColor(widgetValView, 0xFF00FF00);
        } else if (type.equals(WatchAppConfig.USED)) {
        	views.setTextViewText(widgetTextView, ctx.getString(R.string.widget_show_used));
        	views.setTextViewText(widgetValView, WatchAppWidgetProvider.percentInstance.format(cpuUsedBg));
            // Strictly above 0.75 is red, so 0.80 is red and exactly 0.75 stays green.
            if (cpuUsedBg > 0.75)
            	views.setTextColor(widgetValView, 0xFFFF0000);
            else
            	views.setTextColor(widgetValView, 0xFF00FF00);
        } else if (type.equals(WatchAppConfig.APPs)) {
        	views.setTextViewText(widgetTextView, ctx.getString(R.string.widget_show_apps));
        	views.setTextViewText(widgetValView, Integer.toString(appcount));
        } else if (type.equals(WatchAppConfig.NONE)) {
        	views.setViewVisibility(linearId, View.GONE);
        }
    }
    
}
