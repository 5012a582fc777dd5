/*
 * Drives Watchdog's screens under Robolectric through their own views and dialogs. Each test seeds
 * rows in the app database with the inherited helpers, builds one activity with setup(), and
 * clicks the way a user would. It then idles the main looper so queued work has run before it
 * asserts on the rows shown or the values stored. The widget test also reads back the views the
 * shadow AppWidgetManager renders, and the debug test follows the started chooser intent to the
 * mail intent it carries.
 */
package com.garsaro.watchdog;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.preference.ListPreference;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.garsaro.watchdog.library.BlackListViewer;
import com.garsaro.watchdog.library.DebugLockShow;
import com.garsaro.watchdog.library.Prefs;
import com.garsaro.watchdog.library.R;
import com.garsaro.watchdog.library.WhiteListViewer;
import com.garsaro.watchdog.library.appwidget.WatchAppConfig;
import com.garsaro.watchdog.library.appwidget.WatchAppWidgetProvider;
import com.garsaro.watchdog.library.database.ProcessPersister;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ScreensTest extends WatchdogCase {

  /**
   * Returns the first row of the activity's list; populateItems lays out views for the adapter's
   * items so that getChildAt(0) has a row to return.
   */
  private static View row(Activity activity) {
    ListView list = (ListView) activity.findViewById(android.R.id.list);
    shadowOf(list).populateItems();
    return list.getChildAt(0);
  }

  @Test
  public void theWhiteListShowsAWhitelistedProcessAndItsMenuRemovesIt() {
    listed("com.example.white", "is_whitelist", 0);
    WhiteListViewer viewer = Robolectric.buildActivity(WhiteListViewer.class).setup().get();
    assertEquals("com.example.white", text(row(viewer), R.id.pname));

    row(viewer).performLongClick();
    // Item id 0 of the long-click menu removes the entry, and both the table and the list's
    // adapter end up empty.
    choose(0);
    assertTrue(ProcessPersister.getWhiteList(app, db()).isEmpty());
    assertEquals(0, viewer.getListView().getCount());
  }

  @Test
  public void theBlackListShowsTheThresholdWhichItsPickerSetsAndItsMenuRemovesIt() {
    listed("com.example.black", "is_blacklist", 25);
    BlackListViewer viewer = Robolectric.buildActivity(BlackListViewer.class).setup().get();
    assertEquals("25%", text(row(viewer), R.id.black_threshold));

    shadowOf(viewer.getListView()).performItemClick(0);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    View picker = shadowOf(dialog).getView();
    // Starting from 25, the net of two increments and one decrement is 26, which the row shows as
    // "26%" once OK is clicked and the looper has run.
    picker.findViewById(R.id.increment).performClick();
    picker.findViewById(R.id.increment).performClick();
    picker.findViewById(R.id.decrement).performClick();
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // Runs what the OK click left queued on the main looper before the row is read again.
    shadowOf(getMainLooper()).idle();
    assertEquals("26%", text(row(viewer), R.id.black_threshold));

    shadowOf(viewer.getListView()).performItemClick(0);
    dialog = ShadowAlertDialog.getLatestAlertDialog();
    ((EditText) shadowOf(dialog).getView().findViewById(R.id.timepicker_input)).setText("40");
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(getMainLooper()).idle();
    assertEquals(Double.valueOf(0.4), ProcessPersister.getBlackList(app, db()).get("com.example.black"));

    row(viewer).performLongClick();
    choose(0);
    assertTrue(ProcessPersister.getBlackList(app, db()).isEmpty());
  }

  @Test
  public void thePreferencesOpenWithTheCodesDefaultsAndAShortPollTimeWarns() {
    Prefs screen = Robolectric.buildActivity(Prefs.class).setup().get();
    // Pairs of key and expected stored string; the loop steps by two and passes the key as the
    // assertion message, so a failure names the preference.
    String[] defaults = { "pollTime", "120000", "cpuThreshold", "80", "systemCpuThreshold", "50", "led_color", "ff00ffff",
        "bg_color", "ff00ffff", "sys_color", "ffffffff", "fg_color", "ff00ff00" };
    for (int i = 0; i < defaults.length; i += 2) {
      assertEquals(defaults[i], defaults[i + 1], prefs.getString(defaults[i], null));
    }
    assertTrue(prefs.getBoolean("notification", false) && prefs.getBoolean("vibrate", false) && prefs.getBoolean("led", false));

    ListPreference poll = (ListPreference) screen.findPreference("pollTime");
    // The change listener is called directly: 60000 already raises one toast, 30000 shows the
    // battery warning, and the screen's result becomes RESULT_CHANGED_POLL.
    poll.getOnPreferenceChangeListener().onPreferenceChange(poll, "60000");
    assertEquals(1, ShadowToast.shownToastCount());
    poll.getOnPreferenceChangeListener().onPreferenceChange(poll, "30000");
    assertEquals("A poll time under a minute uses more battery", ShadowToast.getTextOfLatestToast());
    assertEquals(Prefs.RESULT_CHANGED_POLL, shadowOf(screen).getResultCode());
  }

  @Test
  public void theWidgetConfigurationSavesItsChoicesAndTheWidgetShowsTheStats() {
    AppWidgetManager widgets = AppWidgetManager.getInstance(app);
    // Makes each update rebuild the rendered view, so getViewFor after onUpdate shows that
    // update's state.
    shadowOf(widgets).setAlwaysRecreateViewsDuringUpdate(true);
    int widget = shadowOf(widgets).createWidget(WatchAppWidgetProvider.class, R.layout.appwidget_combo_solid);
    // The assertions trace these stats: slot choice 0 shows 0.4 as "40%", choice 2 shows 9, choice
    // 1 shows 0.5 as "50%".
    ProcessPersister.updateDBStats(app, new ProcessPersister.Stats(0, 0, 0.5, 0.4, "", 9), db());

    Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget);
    WatchAppConfig config = Robolectric.buildActivity(WatchAppConfig.class, configure).setup().get();
    ((Spinner) config.findViewById(R.id.widget_set_1)).setSelection(0);
    ((Spinner) config.findViewById(R.id.widget_set_2)).setSelection(2);
    ((Spinner) config.findViewById(R.id.widget_set_3)).setSelection(1);
    ((SeekBar) config.findViewById(R.id.transparency)).setProgress(2);
    assertEquals("Transparent", text(config.getWindow().getDecorView(), R.id.transText));
    ((CheckBox) config.findViewById(R.id.titleCheck)).setChecked(false);
    config.findViewById(R.id.save_button).performClick();
    // Saving with the widget id from the configure intent finishes with RESULT_OK.
    assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());

    View view = shadowOf(widgets).getViewFor(widget);
    assertEquals(0, ((ColorDrawable) view.getBackground()).getColor());
    assertEquals(View.GONE, view.findViewById(R.id.widget_title).getVisibility());
    assertEquals("Used", text(view, R.id.widget_pos1_txt));
    assertEquals("40%", text(view, R.id.widget_pos1_val));
    assertEquals("9", text(view, R.id.widget_pos2_val));
    assertEquals("50%", text(view, R.id.widget_pos3_val));

    // the next update keeps the saved choices
    new WatchAppWidgetProvider().onUpdate(app, widgets, new int[] { widget });
    // The view must be fetched again because the update recreated it.
    view = shadowOf(widgets).getViewFor(widget);
    assertEquals(0, ((ColorDrawable) view.getBackground()).getColor());
    assertEquals("Apps", text(view, R.id.widget_pos2_txt));
  }

  @Test
  public void debugLockShowCountsTheLocksAndMailsTheReport() {
    DebugLockShow debug = Robolectric.buildActivity(DebugLockShow.class).setup().get();
    // The report button stays disabled until a scan has run.
    assertTrue(!debug.findViewById(R.id.report).isEnabled());
    debug.findViewById(R.id.go).performClick();
    // no dumpsys on this machine: its listing is empty
    assertEquals("0 locks found.", text(debug.getWindow().getDecorView(), R.id.status));

    debug.findViewById(R.id.report).performClick();
    // The report click starts a chooser whose EXTRA_INTENT holds the send intent, and the empty
    // listing gives an empty mail body.
    Intent chooser = shadowOf(debug).getNextStartedActivity();
    Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, mail.getAction());
    assertEquals("support@watchdog.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    assertEquals("", mail.getStringExtra(Intent.EXTRA_TEXT));
  }
}
