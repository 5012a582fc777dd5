package com.garsaro.watchdog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.garsaro.watchdog.library.DebugLockShow;
import com.garsaro.watchdog.library.Main;
import com.garsaro.watchdog.library.MonitorService;
import com.garsaro.watchdog.library.R;
import com.garsaro.watchdog.library.ServiceHelper;
import com.garsaro.watchdog.library.ShowLocks;
import com.garsaro.watchdog.library.appwidget.WatchAppWidgetProvider;
import com.garsaro.watchdog.library.database.ProcessPersister;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

public class MonitorServiceTest extends WatchdogCase {

  private List<String> cpuNames() {
    Cursor c = ProcessPersister.queryCpu(app, "processName");
    String[] names = new String[c.getCount()];
    for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
      names[c.getPosition()] = c.getString(c.getColumnIndex("processName"));
    }
    c.close();
    return Arrays.asList(names);
  }

  private Cursor alerts() {
    Cursor c = db().query("alerts", new String[] { "pName", "last_cpu", "is_system" }, null, null, null, null, "pName");
    c.moveToFirst();
    return c;
  }

  @Test
  public void theInitialPassStoresCountersAndTheNextOneEachAppsShareAndTheStats() throws Exception {
    process("com.garsaro.watchdog", ownPid(), 100);
    ServiceHelper.restartBgService(app, false);
    advance(0);
    assertEquals(1, DatabaseUtils.queryNumEntries(db(), "pids"));
    assertNull(ProcessPersister.readStats(app));

    Thread.sleep(1000);
    advance(15000);
    ProcessPersister.Stats stats = ProcessPersister.readStats(app);
    assertEquals(1, stats.appCount);
    assertTrue(stats.readMemInfo, stats.readMemInfo.matches("\\d+ kB / \\d+ kB"));
    assertEquals(0, stats.bgPct, 0);
    Cursor cpu = ProcessPersister.queryCpu(app, null);
    cpu.moveToFirst();
    assertEquals("com.garsaro.watchdog", cpu.getString(cpu.getColumnIndex("processName")));
    assertTrue(cpu.getDouble(cpu.getColumnIndex("cpu")) > 0);
    assertTrue(cpu.getInt(cpu.getColumnIndex("mem_eff")) > 0);
    cpu.close();

    ScheduledAlarm next = shadowOf(alarmManager).peekNextScheduledAlarm();
    assertEquals(120000, next.interval);
    assertEquals(SystemClock.elapsedRealtime() + 120000, next.triggerAtTime);
  }

  @Test
  public void withThePollTimeOffAPassSchedulesNoOther() {
    prefs.edit().putString("pollTime", "-1").commit();
    process("com.garsaro.watchdog", ownPid(), 100);
    app.startService(new Intent(app, MonitorService.class).putExtra(MonitorService.REAL_TIME, true));
    advance(0);
    assertEquals(1, DatabaseUtils.queryNumEntries(db(), "pids"));
    assertTrue(shadowOf(alarmManager).getScheduledAlarms().isEmpty());
  }

  @Test
  public void aBusyBackgroundAppRaisesAnAlertThatOpensMainOnItsAlertsTab() throws Exception {
    prefs.edit().putString("cpuThreshold", "1").putString("led_color", "ffff0000").commit();
    int pid = busy();
    process("com.garsaro.watchdog", ownPid(), 100);
    process("com.example.busy", pid, 400);
    twoPasses();

    Cursor alert = alerts();
    assertEquals(1, alert.getCount());
    assertEquals("com.example.busy", alert.getString(0));
    assertTrue(alert.getDouble(1) > 0.01);
    assertEquals(0, alert.getInt(2));
    alert.close();
    assertTrue(ProcessPersister.readStats(app).bgPct > 0.01);

    Notification n = shadowOf(notificationManager).getNotification(pid);
    assertEquals("com.example.busy is using too much CPU", shadowOf(n).getContentText());
    assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, n.sound);
    assertEquals(Notification.DEFAULT_VIBRATE, n.defaults & Notification.DEFAULT_VIBRATE);
    assertEquals(Notification.FLAG_SHOW_LIGHTS, n.flags & Notification.FLAG_SHOW_LIGHTS);
    assertEquals(0xffff0000, n.ledARGB);
    Intent open = shadowOf(n.contentIntent).getSavedIntent();
    assertEquals(Main.class.getName(), open.getComponent().getClassName());
    assertTrue(open.getBooleanExtra(Main.SHOW_ALERT, false));
  }

  @Test
  public void noAlertForAForegroundOrWhitelistedAppAndASingleQuietNotificationWhenAsked() throws Exception {
    prefs.edit().putString("cpuThreshold", "1").putBoolean("single_alert", true).putBoolean("notification", false)
        .putBoolean("vibrate", false).putBoolean("led", false).commit();
    listed("com.example.white", "is_whitelist", 0);
    process("com.example.front", busy(), 100);
    process("com.example.white", busy(), 400);
    process("com.example.one", busy(), 400);
    process("com.example.two", busy(), 300);
    twoPasses();

    Cursor alert = alerts();
    assertEquals(2, alert.getCount());
    assertEquals("com.example.one", alert.getString(0));
    alert.close();
    List<Notification> all = shadowOf(notificationManager).getAllNotifications();
    assertEquals(1, all.size());
    Notification n = shadowOf(notificationManager).getNotification(1);
    assertNull(n.sound);
    assertEquals(0, n.defaults);
    assertEquals(0, n.flags & Notification.FLAG_SHOW_LIGHTS);
  }

  @Test
  public void monitoredSystemProcessesAlertAndTheOtherLinuxProcessesAreIncluded() throws Exception {
    prefs.edit().putBoolean("monitor_system", true).putString("systemCpuThreshold", "1")
        .putBoolean("include_system", true).commit();
    process("system", busy(), 400);
    process("com.garsaro.watchdog", ownPid(), 100);
    busy();
    twoPasses();

    // the busy process that is no app counts in the Base system row, which is a system process too
    Cursor alert = alerts();
    assertEquals(2, alert.getCount());
    assertEquals("Base system", alert.getString(0));
    assertEquals(1, alert.getInt(2));
    alert.moveToNext();
    assertEquals("system", alert.getString(0));
    assertEquals(1, alert.getInt(2));
    alert.close();
    assertTrue(cpuNames().contains("Base system"));
    assertTrue(ProcessPersister.readStats(app).bgPct < 0.01);

    prefs.edit().putBoolean("include_system_breakout", true).commit();
    Thread.sleep(1000);
    advance(120000);
    assertTrue(cpuNames().contains("perl"));
    assertTrue(!cpuNames().contains("Base system"));
  }

  @Test
  public void aBlacklistedAppOverItsThresholdIsKilledButNotDuringACall() throws Exception {
    prefs.edit().putBoolean("notification_blacklist", true).commit();
    listed("com.example.black", "is_blacklist", 1);
    int pid = busy();
    process("com.example.black", pid, 400);
    TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
    shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
    twoPasses();

    assertNull(shadowOf(activityManager).getBackgroundPackage());
    assertEquals("com.example.black was not killed during a call",
        shadowOf(shadowOf(notificationManager).getNotification(pid)).getContentText());
    assertEquals(Arrays.asList("com.example.black"), cpuNames());

    shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
    Thread.sleep(1000);
    advance(120000);
    assertEquals("com.example.black", shadowOf(activityManager).getBackgroundPackage());
    assertEquals("com.example.black was killed", shadowOf(shadowOf(notificationManager).getNotification(pid)).getContentText());
    assertTrue(cpuNames().isEmpty());
  }

  @Test
  public void theStatusBarNotificationKeepsTheSharesUntilSwitchedOff() throws Exception {
    prefs.edit().putBoolean("notificationOnGoing", true).putBoolean("useOldIcon", true).commit();
    process("com.garsaro.watchdog", ownPid(), 100);
    twoPasses();

    Notification n = shadowOf(notificationManager).getNotification(0);
    assertTrue(shadowOf(n).getContentText().toString().matches("Background: 0\\.0% Idle: \\d+\\.\\d%"));
    assertEquals(Notification.FLAG_ONGOING_EVENT, n.flags & Notification.FLAG_ONGOING_EVENT);
    assertEquals(R.drawable.old_status, n.icon);

    prefs.edit().putBoolean("notificationOnGoing", false).commit();
    advance(120000);
    assertNull(shadowOf(notificationManager).getNotification(0));
  }

  @Test
  public void eachPassUpdatesThePlacedWidgetsWhichOpenMainOnTheCpuTab() throws Exception {
    AppWidgetManager widgets = AppWidgetManager.getInstance(app);
    int widget = shadowOf(widgets).createWidget(WatchAppWidgetProvider.class, R.layout.appwidget_combo_solid);
    process("com.garsaro.watchdog", ownPid(), 100);
    process("com.example.other", ownPid() + 100000, 400);
    twoPasses();

    View view = shadowOf(widgets).getViewFor(widget);
    assertEquals("Idle", ((TextView) view.findViewById(R.id.widget_pos1_txt)).getText().toString());
    assertTrue(((TextView) view.findViewById(R.id.widget_pos1_val)).getText().toString().matches("\\d+%"));
    assertEquals("2", ((TextView) view.findViewById(R.id.widget_pos2_val)).getText().toString());
    assertEquals(View.GONE, view.findViewById(R.id.widget_pos3).getVisibility());

    view.findViewById(R.id.widgetView).performClick();
    Intent open = shadowOf(app).getNextStartedActivity();
    assertEquals(Main.class.getName(), open.getComponent().getClassName());
    assertTrue(open.getBooleanExtra(Main.SHOW_CPU, false));
  }

  @Test
  public void aPassLeavesTheLocksFileThatShowLocksReads() {
    process("com.garsaro.watchdog", ownPid(), 100);
    ServiceHelper.restartBgService(app, false);
    advance(0);
    assertTrue(app.getFileStreamPath("locks").exists());

    ProcessPersister.updateWakelocks(app, DebugLockShow.reportLocks(Arrays.asList(
        "Power Manager State:", "  mLocks.size=2:", "    PARTIAL_WAKE_LOCK       'AlarmManager' activated", "")), db());
    ShowLocks locks = Robolectric.buildActivity(ShowLocks.class).setup().get();
    assertEquals(1, locks.getListView().getCount());
  }

  @Test
  public void lockRowsAreTheLinesAfterMLocksSizeUpToABlankLine() {
    List<MonitorService.WakeLockItem> locks = DebugLockShow.reportLocks(Arrays.asList(
        "Power Manager State:",
        "  mIsPowered=true",
        "  mLocks.size=2:",
        "    PARTIAL_WAKE_LOCK              'AlarmManager' activated (minState=0, uid=1000, pid=60)",
        "    FULL_WAKE_LOCK                 'Screen' activated",
        "    short",
        "",
        "    PARTIAL_WAKE_LOCK              'after' activated"));
    assertEquals(2, locks.size());
    assertEquals("PARTIAL_WAKE_LOCK", locks.get(0).type);
    assertEquals("'AlarmManager'", locks.get(0).name);
    assertEquals("'Screen'", locks.get(1).name);
  }

  @Test
  public void lowMemoryClearsTheIconCache() {
    Drawable icon = app.getHelper().getIcon("com.garsaro.watchdog");
    assertSame(icon, app.getHelper().getIcon("com.garsaro.watchdog"));
    Robolectric.buildService(MonitorService.class).create().get().onLowMemory();
    assertNotSame(icon, app.getHelper().getIcon("com.garsaro.watchdog"));
  }
}
