/*
 * Shows the preference screen from R.xml.preferences, disables and unchecks the notification
 * blacklist in the lite variant, and warns about short poll times. A change to pollTime is
 * reported to the calling activity through the activity result.
 */
package com.garsaro.watchdog.library;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.Toast;

public class Prefs extends PreferenceActivity {
	
	/**
	 * Either of these two values means polling is off, and both are exempt from the minimum poll
	 * time check.
	 */
	public static final String OFF_KEY = "off";
	public static final String OFF_KEY_NEW = "-1";
	/**
	 * Result code set once pollTime changes, replacing the RESULT_OK set at startup.
	 */
	public static final int RESULT_CHANGED_POLL = RESULT_FIRST_USER;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		Toast.makeText(this, "\u6c49\u5316:\u3010Example Translator\u3011", Toast.LENGTH_LONG).show();
		super.onCreate(savedInstanceState);
		setResult(RESULT_OK);
		addPreferencesFromResource(R.xml.preferences);
        
		WatchdogApp wda = ((WatchdogApp)getApplication());
		if (wda.isLite() ) {
			
			Preference cb = findPreference("notification_blacklist");
			cb.setEnabled(false);
			cb.setSummary(getString(R.string.pref_notification_blacklist_na));
			
			if (cb instanceof CheckBoxPreference) {
				CheckBoxPreference checkbox = (CheckBoxPreference)cb;
				checkbox.setChecked(false);
			}
		}
		
		Preference poll = findPreference("pollTime");
		poll.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				if (newValue != null && !OFF_KEY.equals(newValue) && !OFF_KEY_NEW.equals(newValue)) {
					// Values are millisecond strings, so "30000" is below 60000 and shows the
					// warning, yet the change is still saved because the listener returns true.
					if (Integer.valueOf(((String)newValue)) < 60000) {
						Toast.makeText(Prefs.this, 
								getString(R.string.prefs_poll_time_low), 
								Toast.LENGTH_LONG)
								.show();
					}
				}
				setResult(RESULT_CHANGED_POLL);
			
				return true;
			}
		});
	}

	
}
