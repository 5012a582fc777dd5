package com.garsaro.watchdog;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.garsaro.watchdog.acra.EmailIntentSender;
import com.garsaro.watchdog.library.MonitorService;
import com.garsaro.watchdog.library.database.ProcessPersister;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;

import org.acra.ErrorReporter;
import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;
import org.junit.Test;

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

  @Test
  public void aCrashReportGoesOutAsAnEmailToTheMailToAddress() throws Exception {
    Field senders = ErrorReporter.class.getDeclaredField("mReportSenders");
    senders.setAccessible(true);
    @SuppressWarnings("unchecked")
    List<ReportSender> set = (List<ReportSender>) senders.get(ErrorReporter.getInstance());
    assertEquals(1, set.size());
    assertTrue(set.get(0) instanceof EmailIntentSender);

    CrashReportData report = new CrashReportData();
    report.put(ReportField.STACK_TRACE, "java.lang.RuntimeException: boom");
    set.get(0).send(report);
    Intent mail = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, mail.getAction());
    assertEquals("bugs@mailhost.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("STACK_TRACE=java.lang.RuntimeException: boom"));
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
