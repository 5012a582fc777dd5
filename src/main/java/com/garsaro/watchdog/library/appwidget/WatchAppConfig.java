/*
 * Configures one home-screen widget and stores per-widget settings that the widget provider reads
 * back. The user picks what each of three positions shows (used, idle, app count or nothing), a
 * transparency step from 0 to 2, and whether the title shows. Saving writes these under keys
 * suffixed with the widget id, draws the widget once from the stats table, and returns RESULT_OK
 * with the id. loadTitlePref reads the settings back and migrates older key formats to the current
 * five keys.
 */
package com.garsaro.watchdog.library.appwidget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.garsaro.watchdog.library.R;
import com.garsaro.watchdog.library.WatchdogApp;

public class WatchAppConfig extends Activity {
    /**
     * Stored values for a position, which the provider compares to decide what to draw.
     */
    static final String USED = "used";
    static final String IDLE = "idle";
    static final String APPs = "apps";
    static final String NONE = "none";

	/**
	 * All widgets share this preferences file; a key is a prefix plus the widget id, so
	 * "which_1_42" holds position one of widget 42.
	 */
	private static final String PREFS_NAME = "com.garsaro.watchdog.appwidget.WatchAppWidgetProvider";
    private static final String PREF_PREFIX_KEY1 = "which_1_";
    private static final String PREF_PREFIX_KEY2 = "which_2_";
    private static final String PREF_PREFIX_KEY3 = "which_3_";
    private static final String PREF_PREFIX_TRANS = "which_trans_";
    private static final String PREF_PREFIX_TITLE = "show_title_";

    /**
     * Single-position key of an older format, read only by loadTitlePref for migration.
     */
    @Deprecated
    private static final String PREF_PREFIX_KEY = "which_";

    @Deprecated
    private static final String OLD_PREFS_NAME = "com.example.android.apis.appwidget.ExampleAppWidgetProvider";
    @Deprecated
    private static final String OLD_PREF_PREFIX_KEY = "prefix_";

    Spinner spinner1;
    Spinner spinner2;
    Spinner spinner3;
    CheckBox titleCheck;
    
    /**
     * Seek bar step from 0 to 2, updated by the listener and saved with the other settings.
     */
    private int transparency = 0;
    
    /**
     * Stays INVALID_APPWIDGET_ID unless the launching intent carries EXTRA_APPWIDGET_ID, in which
     * case onCreate finishes the activity.
     */
    int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    SQLiteDatabase getDb() {
    	WatchdogApp theApp = (WatchdogApp) getApplicationContext();
    	return theApp.getWritableDatabase();
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        
        // Set the result to CANCELED.  This will cause the widget host to cancel
        // out of the widget placement if they press the back button.
        setResult(RESULT_CANCELED);
        
        setContentView(R.layout.appwidget_configure);

        titleCheck = (CheckBox) findViewById(R.id.titleCheck);
        
        spinner1 = (Spinner) findViewById(R.id.widget_set_1);
        spinner2 = (Spinner) findViewById(R.id.widget_set_2);
        spinner3 = (Spinner) findViewById(R.id.widget_set_3);
        
        ArrayAdapter<CharSequence> adapter1 = ArrayAdapter.createFromResource(this, R.array.widget_options_1, android.R.layout.simple_spinner_item);
        adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner1.setAdapter(adapter1);
        
        ArrayAdapter<CharSequence> adapter2 = ArrayAdapter.createFromResource(this, R.array.widget_options_2, android.R.layout.simple_spinner_item);
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner2.setAdapter(adapter2);
        // getSelected turns spinner indexes into stored values, so this default saves as idle and
        // index 3 below saves as none.
        spinner2.setSelection(1);
        
        ArrayAdapter<CharSequence> adapter3 = ArrayAdapter.createFromResource(this, R.array.widget_options_2, android.R.layout.simple_spinner_item);
        adapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner3.setAdapter(adapter3);
        spinner3.setSelection(3);
        
		Resources res = getResources();
		final String[] transparencies = res.getStringArray(R.array.widget_trans);
		
        final TextView transText = (TextView) findViewById(R.id.transText);

        SeekBar transparentSeek = (SeekBar) findViewById(R.id.transparency);

        // A max of 2 gives three steps; each one indexes the widget_trans label array here and one
        // of three layouts in the provider.
        transparentSeek.setMax(2);
        transparentSeek.setProgress(transparency);
        transText.setText( transparencies[transparency] );

        transparentSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // progress stays between 0 and 2, so it indexes the same labels and layouts as the
                // initial value.
                transText.setText( transparencies[progress] );
            	transparency = progress;
            }
        });
        
        findViewById(R.id.save_button).setOnClickListener(mOnClickListener);

        // Find the widget id from the intent. 
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // If they gave us an intent without the widget id, just bail.
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            // finish() does not return from onCreate, but nothing follows it, and the result stays
            // RESULT_CANCELED.
            finish();
        }
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            final Context context = WatchAppConfig.this;

            int group1Selected = spinner1.getSelectedItemPosition();
            int group2Selected = spinner2.getSelectedItemPosition();
            int group3Selected = spinner3.getSelectedItemPosition();
            
            String group1 = getSelected(group1Selected);
            String group2 = getSelected(group2Selected);
            String group3 = getSelected(group3Selected);

            // Saved before the update below, because updateAppWidget reads these settings back
            // through loadTitlePref.
            saveTitlePref(WatchAppConfig.this, mAppWidgetId, new WidgetShow(transparency, group1, group2, group3, titleCheck.isChecked()));
            
        	// Defaults used when stats has no row: nothing used, fully idle, zero apps.
        	double cpuUsedBg = 0;
            double idle = 1;
            int appcount = 0;

            SQLiteDatabase db = getDb();
			// Only the first row of stats is read, just as in the provider's onUpdate.
			Cursor mCursor = db.query("stats", new String[] { "bg_consumed", "cpu_idle", "app_count" }, null, null, null, null, null);

        	if (mCursor != null) {
                if (mCursor.moveToFirst()) {
                	cpuUsedBg = mCursor.getDouble(mCursor.getColumnIndex("bg_consumed"));
                	idle = mCursor.getDouble(mCursor.getColumnIndex("cpu_idle"));
                	appcount = mCursor.getInt(mCursor.getColumnIndex("app_count"));
                }
                mCursor.close();
        	}
        	
            // It is the responsibility of the configuration activity to update the app widget
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            // Uses the same three values that onUpdate would read, so the first drawing matches
            // later updates.
            WatchAppWidgetProvider.updateAppWidget(context, appWidgetManager, mAppWidgetId, cpuUsedBg, idle, appcount);

            // Make sure we pass back the original appWidgetId
            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
            setResult(RESULT_OK, resultValue);
            finish();
        }
    };

    @Override
	protected void onStart() {
		super.onStart();
	}
    
    @Override
	protected void onStop() {
		super.onStop();
	}

    // Write the widget settings to the SharedPreferences object for this widget
    static void saveTitlePref(Context context, int appWidgetId, WidgetShow what) {
        // All five keys are written in one commit, so the next loadTitlePref finds the current
        // format and needs no migration.
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, 0).edit();
        prefs.putString(PREF_PREFIX_KEY1 + appWidgetId, what.pos1);
        prefs.putString(PREF_PREFIX_KEY2 + appWidgetId, what.pos2);
        prefs.putString(PREF_PREFIX_KEY3 + appWidgetId, what.pos3);
        prefs.putInt(PREF_PREFIX_TRANS + appWidgetId, what.transparency);
        prefs.putBoolean(PREF_PREFIX_TITLE + appWidgetId, what.showTitle);
        prefs.commit();
    }
    
    /**
     * Tries each format in turn. If all three positions are stored, they are used as they are. If
     * only two are stored, the third becomes none. If neither applies, the older "which_" key
     * becomes position one, then the old file's prefix key does, with apps second and none third.
     * Each migrated result is saved in the current format; if nothing is found, it returns idle,
     * apps and none with the title shown and saves nothing. In every case transparency comes from
     * the current key, defaulting to 0.
     */
    static WidgetShow loadTitlePref(Context context, int appWidgetId) {
    	WidgetShow result;

    	SharedPreferences newPrefs = context.getSharedPreferences(PREFS_NAME, 0);
        String pos1 = newPrefs.getString(PREF_PREFIX_KEY1 + appWidgetId, null);
        String pos2 = newPrefs.getString(PREF_PREFIX_KEY2 + appWidgetId, null);
        String pos3 = newPrefs.getString(PREF_PREFIX_KEY3 + appWidgetId, null);
        int trans = newPrefs.getInt(PREF_PREFIX_TRANS + appWidgetId, 0);
        boolean title = newPrefs.getBoolean(PREF_PREFIX_TITLE + appWidgetId, true);

        if (pos1 != null && pos2 != null && pos3 != null) {
        	result = new WidgetShow(trans, pos1, pos2, pos3, title);
        } else if (pos1 != null && pos2 != null) {
        	result = new WidgetShow(trans, pos1, pos2, NONE, title);
            saveTitlePref(context, appWidgetId, result);
        } else {
	        String theMode = newPrefs.getString(PREF_PREFIX_KEY + appWidgetId, null);
	        if (theMode != null) {
	        	result = new WidgetShow(trans, theMode, APPs, NONE, true);
	        	saveTitlePref(context, appWidgetId, result);
	        } else {
	            SharedPreferences prefs = context.getSharedPreferences(OLD_PREFS_NAME, 0);
	            String prefix = prefs.getString(OLD_PREF_PREFIX_KEY + appWidgetId, null);
	            if (prefix != null) {
	            	result = new WidgetShow(trans, prefix, APPs, NONE, true);
	            	saveTitlePref(context, appWidgetId, result);
	            } else {
	            	result = new WidgetShow(trans, IDLE, APPs, NONE, true);
	            }
	        }
        }
        
        return result;
    }

	/**
	 * Index 0 gives used, 1 gives idle, 2 gives apps and any other index gives none, including 3
	 * or -1 when nothing is selected.
	 */
	String getSelected(int selected) {
		return (selected == 0) ? USED : (selected == 1) ? IDLE : (selected == 2) ? APPs : NONE;
	}

	/**
	 * Settings of one widget: each position holds one of the four value constants and transparency
	 * is a step from 0 to 2.
	 */
	static class WidgetShow {
		
		public WidgetShow(int transparency, String pos1, String pos2, String pos3, boolean showTitle) {
			super();
			this.transparency = transparency;
			this.pos1 = pos1;
			this.pos2 = pos2;
			this.pos3 = pos3;
			this.showTitle = showTitle;
		}
		
		int transparency;
		String pos1;
		String pos2;
		String pos3;
		boolean showTitle = true;
	}

}
