package com.garsaro.watchdog;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garsaro.watchdog.library.MonitorService;
import com.garsaro.watchdog.library.database.ProcessPersister;

import java.io.FileOutputStream;
import java.util.Collections;

import org.acra.CrashReportDialog;
import org.acra.ErrorReporter;
import org.junit.Test;
import org.robolectric.Robolectric;

public class AppStartTest extends WatchdogCase {

  /** the app started anew, after its end, on the database file that is there */
  private void restart() throws Exception {
    releaseAcra();
    app.onCreate();
  }

  /** delivers a system broadcast to the receivers that the manifest gives it */
  private void broadcast(Intent intent) throws Exception {
    for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
      ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).newInstance()).onReceive(app, intent);
    }
    shadowOf(getMainLooper()).idle();
  }

  /** whether the monitor was restarted: its initial pass asked for, the next ones scheduled */
  private boolean restarted() {
    Intent initial = shadowOf(app).getNextStartedService();
    return initial != null && initial.getBooleanExtra(MonitorService.INITIAL, false)
        && shadowOf(alarmManager).peekNextScheduledAlarm().interval == 120000;
  }

  /** the view among parent's that shows the given text */
  private static View withText(View parent, CharSequence text) {
    if (parent instanceof TextView && text.equals(((TextView) parent).getText().toString())) {
      return parent;
    }
    for (int i = 0; parent instanceof ViewGroup && i < ((ViewGroup) parent).getChildCount(); i++) {
      View found = withText(((ViewGroup) parent).getChildAt(i), text);
      if (found != null) {
        return found;
      }
    }
    return null;
  }

  @Test
  public void aCrashNotificationOpensTheDialogWhoseOkMailsTheReportToTheMailToAddress() throws Exception {
    ErrorReporter.getInstance().handleException(new IllegalStateException("boom"));
    Notification notification = shadowOf(notificationManager).getAllNotifications().get(0);
    Intent open = shadowOf(notification.contentIntent).getSavedIntent();
    assertEquals(CrashReportDialog.class.getName(), app.getPackageManager().resolveActivity(open, 0).activityInfo.name);

    CrashReportDialog dialog = Robolectric.buildActivity(CrashReportDialog.class, open).setup().get();
    View content = dialog.getWindow().getDecorView();
    assertNotNull(withText(content, app.getString(R.string.crash_dialog_text)));
    withText(content, app.getString(android.R.string.ok)).performClick();

    // ACRA sends from a worker thread
    Intent mail = null;
    for (long end = System.currentTimeMillis() + 10000; mail == null && System.currentTimeMillis() < end; Thread.sleep(50)) {
      mail = shadowOf(app).getNextStartedActivity();
    }
    assertEquals(Intent.ACTION_SEND, mail.getAction());
    assertEquals("bugs@mailhost.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("java.lang.IllegalStateException: boom"));
  }

  @Test
  public void aCorruptDatabaseIsMadeAnew() throws Exception {
    app.onTerminate();
    FileOutputStream file = new FileOutputStream(app.getDatabasePath("watchdog"));
    file.write("this is not a database, this is not a database, this is not a database".getBytes());
    file.close();
    restart();
    assertEquals(0, DatabaseUtils.queryNumEntries(db(), "processList"));
  }

  @Test
  public void anOlderDatabaseIsUpgradedWithItsWhiteListKept() throws Exception {
    String processList = "create table processList (_id integer primary key autoincrement, processName text unique not null, "
        + "displayName text not null, first_seen integer, last_used integer, is_system integer";
    for (int version : new int[] { 19, 21, 22 }) {
      app.onTerminate();
      app.deleteDatabase("watchdog");
      SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("watchdog"), null);
      if (version == 22) {
        old.execSQL(processList + ", is_whitelist integer, is_blacklist integer, blacklist_thresh integer)");
        old.execSQL("insert into processList (processName, displayName, is_whitelist) values ('com.example.kept', 'Kept', 1)");
      } else {
        String table = version == 19 ? "whiltelist" : "whitelist";
        old.execSQL("create table " + table + " (_id integer primary key autoincrement, pName text not null, display text not null)");
        old.execSQL("insert into " + table + " (pName, display) values ('com.example.kept', 'Kept')");
        if (version == 21) {
          old.execSQL(processList + ")");
          old.execSQL("insert into processList (processName, displayName) values ('com.example.other', 'Other')");
        }
      }
      old.setVersion(version);
      old.close();
      restart();
      assertEquals("from " + version, Collections.singleton("com.example.kept"), ProcessPersister.getWhiteList(app, db()));
      assertEquals(23, db().getVersion());
    }
  }

  @Test
  public void bootAndAnUpdateOfWatchdogRestartTheMonitorButAnotherPackageDoesNot() throws Exception {
    broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    assertTrue(restarted());

    broadcast(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.example.other")));
    assertNull(shadowOf(app).getNextStartedService());
    broadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.garsaro.watchdog")));
    assertTrue(restarted());
  }

  @Test
  public void withThePollTimeOffARestartCancelsTheMonitor() throws Exception {
    broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    prefs.edit().putString("pollTime", "-1").commit();
    broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    assertTrue(shadowOf(alarmManager).getScheduledAlarms().isEmpty());
  }
}
