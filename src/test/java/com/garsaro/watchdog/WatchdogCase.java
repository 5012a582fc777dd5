package com.garsaro.watchdog;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.garsaro.watchdog.library.MonitorService;
import com.garsaro.watchdog.library.ServiceHelper;
import com.garsaro.watchdog.library.WatchdogApp;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.acra.ACRA;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Does the host's part that Android does on a device: the running-process list, the clock that fires the app's
 * alarms, and the start of the service intents they lead to.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class WatchdogCase {
  /**
   * JUnit makes a new instance per test, so these fields belong to that test's application.
   */
  protected final WatchdogApp app = (WatchdogApp) RuntimeEnvironment.getApplication();
  protected final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
  protected final ActivityManager activityManager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
  protected final AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
  protected final NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
  /**
   * The list builds up across process() calls, and the whole of it is handed over each time.
   */
  private final List<RunningAppProcessInfo> processes = new ArrayList<RunningAppProcessInfo>();
  private final List<Process> children = new ArrayList<Process>();
  private ServiceController<MonitorService> monitor;
  private int startId;

  /**
   * Set here so they are in place before any activity or service a test builds.
   */
  protected WatchdogCase() {
    // a pass's gathering runs where the host starts it; its result is posted to the main looper
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    // alarms fire as the clock reaches them
    ShadowAlarmManager.setAutoSchedule(true);
  }

  @After
  public void endHost() throws Exception {
    // Busy children are killed and waited for even when the test fails, so none keeps a core busy
    // into the next test.
    for (Process child : children) {
      child.destroyForcibly().waitFor();
    }
    releaseAcra();
  }

  /** ACRA takes one init a process; Robolectric makes a new application in the same classes for each test */
  protected static void releaseAcra() throws Exception {
    // If ACRA has no such field, getDeclaredField throws and every test fails in its @After.
    Field application = ACRA.class.getDeclaredField("mApplication");
    application.setAccessible(true);
    // The field is static, so the instance argument is null.
    application.set(null, null);
  }

  protected SQLiteDatabase db() {
    return app.getWritableDatabase();
  }

  /** the pid of this JVM, a real process whose /proc files the monitor reads */
  protected static int ownPid() {
    return (int) ProcessHandle.current().pid();
  }

  /** a real process that keeps one core busy, for a minute at most */
  protected int busy() throws IOException {
    // Perl must be on the PATH or start throws IOException. The child stops itself after 60 s if
    // never destroyed.
    Process child = new ProcessBuilder("perl", "-e", "$end = time + 60; 1 while time < $end").start();
    children.add(child);
    return (int) child.pid();
  }

  /** adds a process to the running-process list that ActivityManager gives */
  protected void process(String name, int pid, int importance) {
    // The process's package list holds only its own name.
    RunningAppProcessInfo info = new RunningAppProcessInfo(name, pid, new String[] { name });
    info.importance = importance;
    processes.add(info);
    shadowOf(activityManager).setProcesses(processes);
  }

  /** lets the clock run on by ms, firing the alarms due, then starts the services they asked for */
  protected MonitorService advance(long ms) {
    shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    Intent intent;
    // Draining the looper after each start lets a pass post its result and start more services;
    // the loop ends when none is pending.
    while ((intent = shadowOf(app).getNextStartedService()) != null) {
      // One controller serves every start, as Android creates a service once and starts it many
      // times.
      if (monitor == null) {
        monitor = Robolectric.buildService(MonitorService.class, intent).create();
      }
      // Each start gets its own rising id, as on a device.
      monitor.withIntent(intent).startCommand(0, ++startId);
      shadowOf(getMainLooper()).idle();
    }
    // Null when no alarm or call has started the service yet.
    return monitor == null ? null : monitor.get();
  }

  /** a process list row on the white or black list, as the screens' menus leave it */
  protected void listed(String name, String column, int threshold) {
    ContentValues row = new ContentValues();
    row.put("processName", name);
    row.put("displayName", name);
    // The flag column is set to 1. The threshold is stored for both lists.
    row.put(column, 1);
    row.put("blacklist_thresh", threshold);
    db().insert("processList", null, row);
  }

  /** the text of a view shown inside another */
  protected static String text(View parent, int id) {
    return ((TextView) parent.findViewById(id)).getText().toString();
  }

  /** clicks an item of the context menu that is showing */
  protected static void choose(int itemId) {
    AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
    ListAdapter items = menu.getListView().getAdapter();
    for (int i = 0; i < items.getCount(); i++) {
      // Items are matched by menu id, not position.
      if (((MenuItem) items.getItem(i)).getItemId() == itemId) {
        shadowOf(menu).clickOnItem(i);
        shadowOf(getMainLooper()).idle();
        return;
      }
    }
    fail("no such item in the menu");
  }

  /** the monitor started as the app starts it: the initial pass, and a second later the first periodic one */
  protected MonitorService twoPasses() throws InterruptedException {
    ServiceHelper.restartBgService(app, false);
    advance(0);
    // /proc counters move with real time, not the looper's clock, so a real second separates the
    // two samples.
    Thread.sleep(1000);
    return advance(15000);
  }
}
