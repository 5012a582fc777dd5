package com.garsaro.watchdog;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garsaro.watchdog.library.BlackListViewer;
import com.garsaro.watchdog.library.Main;
import com.garsaro.watchdog.library.MonitorService;
import com.garsaro.watchdog.library.Prefs;
import com.garsaro.watchdog.library.R;
import com.garsaro.watchdog.library.WhiteListViewer;
import com.garsaro.watchdog.library.database.ProcessPersister;
import com.garsaro.watchdog.library.database.ProcessPersister.CpuPersistData;
import com.garsaro.watchdog.library.util.SysCpuInfo;

import java.util.HashMap;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class MainTest extends WatchdogCase {

  private Main launch(String extra) {
    Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    if (extra != null) intent.putExtra(extra, true);
    return Robolectric.buildActivity(Main.class, intent).setup().get();
  }

  private void broadcast(String action) {
    app.sendBroadcast(new Intent(action));
    shadowOf(getMainLooper()).idle();
  }

  private static ListView list(Main main, int tab) {
    ListView list = (ListView) main.findViewById(tab).findViewById(R.id.plist);
    shadowOf(list).populateItems();
    return list;
  }

  /** writes a sample of the CPU table as the monitor does, giving back the process ids */
  private HashMap<String, Long> sample(String... namesImportanceCpu) {
    HashMap<String, CpuPersistData> data = new HashMap<String, CpuPersistData>();
    for (int i = 0; i < namesImportanceCpu.length; i += 3) {
      CpuPersistData row = new CpuPersistData();
      row.processName = namesImportanceCpu[i];
      row.importance = Integer.parseInt(namesImportanceCpu[i + 1]);
      row.cpuTotal = Double.valueOf(namesImportanceCpu[i + 2]);
      row.cpuSystem = row.cpuUser = 0d;
      row.memEffective = 2048 * (i + 1);
      data.put(row.processName, row);
    }
    return ProcessPersister.saveDBCurrentCpuUsage(app, data, System.currentTimeMillis(), db());
  }

  /** clicks a row of the CPU list, then an item of the menu it opens */
  private void pick(Main main, int position, int itemId) {
    shadowOf(list(main, R.id.cpu_usage)).performItemClick(position);
    choose(itemId);
  }

  @Test
  public void theLauncherOpensStatsAndTheExtrasOpenAlertsAndCpu() {
    Main main = launch(null);
    assertEquals("stats", main.getTabHost().getCurrentTabTag());
    assertEquals("alerts", launch(Main.SHOW_ALERT).getTabHost().getCurrentTabTag());
    assertEquals("cpu", launch(Main.SHOW_CPU).getTabHost().getCurrentTabTag());
  }

  @Test
  public void openingStartsTheMonitor() {
    process("com.garsaro.watchdog", ownPid(), 100);
    launch(null);
    advance(0);
    assertEquals(1, DatabaseUtils.queryNumEntries(db(), "pids"));
    assertEquals(1, shadowOf(alarmManager).getScheduledAlarms().size());
  }

  @Test
  public void statsShowTheLastSampleOnceTheMonitorHasOne() {
    Main main = launch(null);
    View stats = main.findViewById(R.id.basic_info);
    assertEquals("No data collected yet", text(stats, R.id.lastUpdate));
    assertEquals("Not ready yet", text(stats, R.id.cpuIdle));

    SysCpuInfo.SysData before = new SysCpuInfo.SysData();
    SysCpuInfo.SysData after = new SysCpuInfo.SysData();
    after.user = 50;
    after.idle = 150;
    after.tickCount = 200;
    ProcessPersister.updateFSCpu(app, before, after);
    ProcessPersister.updateDBStats(app, new ProcessPersister.Stats(0, 90000, 0.5, 0.25, "100 kB / 200 kB", 7), db());
    broadcast(MonitorService.UPDATE_BCAST);

    assertTrue(text(stats, R.id.lastUpdate).startsWith("Last update: "));
    assertEquals("CPU used by background apps: 25.0%", text(stats, R.id.cpuIdleProcesses));
    assertEquals("Time asleep: 01:30", text(stats, R.id.cpuOffTime));
    assertEquals("Memory (free / total): 100 kB / 200 kB", text(stats, R.id.memoryUsage));
    assertEquals("Apps: 7", text(stats, R.id.appCount));
    assertTrue(text(stats, R.id.cpuIdle).startsWith("User 25.0% Nice 0.0% System 0.0%\nIdle 75.0%"));
  }

  @Test
  public void alertsComeNewestFirstAndClearAllDeletesThem() {
    Main main = launch(Main.SHOW_ALERT);
    ProcessPersister.persistDBAlert(db(), 1, 1000, 0.5, "Old", "com.example.old", 400, false);
    ProcessPersister.persistDBAlert(db(), 2, 2000, 0.855, "New", "com.example.new", 400, false);
    broadcast(MonitorService.ALERT_BCAST);

    ListView alerts = list(main, R.id.threshold_list);
    assertEquals(2, alerts.getCount());
    Main.CpuHitList newest = (Main.CpuHitList) alerts.getItemAtPosition(0);
    assertEquals("com.example.new", newest.processName);
    assertEquals(2000, newest.lastHit.getTime());
    assertEquals("85.5%", text(alerts.getChildAt(0), R.id.cpu));
    assertEquals("Background", text(alerts.getChildAt(0), R.id.cpuImportance));

    main.findViewById(R.id.alert_clear_all).performClick();
    assertEquals(0, alerts.getCount());
    assertEquals(0, DatabaseUtils.queryNumEntries(db(), "alerts"));
  }

  @Test
  public void cpuListsTheSampleWithNamesInTheColourPreferences() {
    prefs.edit().putString("bg_color", "ffff0000").putString("fg_color", "ff0000ff").commit();
    Main main = launch(Main.SHOW_CPU);
    assertEquals(View.VISIBLE, main.findViewById(R.id.notYet).getVisibility());

    sample("com.example.bg", "400", "0.3", "com.example.fg", "100", "0.6", "system", "400", "0.1");
    broadcast(MonitorService.UPDATE_BCAST);

    ListView cpu = list(main, R.id.cpu_usage);
    assertEquals(View.GONE, main.findViewById(R.id.notYet).getVisibility());
    assertEquals(3, cpu.getCount());
    TextView first = (TextView) cpu.getChildAt(0).findViewById(R.id.pname);
    assertEquals("com.example.fg", first.getText().toString());
    assertEquals("60.0%", text(cpu.getChildAt(0), R.id.cpu));
    assertEquals(0xff0000ff, first.getCurrentTextColor());
    assertEquals(0xffff0000, ((TextView) cpu.getChildAt(1).findViewById(R.id.pname)).getCurrentTextColor());
    // the system colour keeps its default
    assertEquals(0xffffffff, ((TextView) cpu.getChildAt(2).findViewById(R.id.pname)).getCurrentTextColor());
  }

  @Test
  public void sortOrdersTheCpuList() {
    sample("com.example.b", "400", "0.3", "com.example.a", "100", "0.1", "com.example.c", "300", "0.2");
    Main main = launch(Main.SHOW_CPU);
    String[][] orders = {
        { "b", "c", "a" }, { "c", "a", "b" }, { "a", "b", "c" }, { "a", "c", "b" } };
    int[] items = { R.id.menu_sort_cpu, R.id.menu_sort_mem, R.id.menu_sort_name, R.id.menu_sort_start_importance };
    for (int i = 0; i < items.length; i++) {
      shadowOf(main).clickMenuItem(items[i]);
      ListView cpu = list(main, R.id.cpu_usage);
      for (int row = 0; row < 3; row++) {
        assertEquals("com.example." + orders[i][row], text(cpu.getChildAt(row), R.id.pname));
      }
    }
  }

  @Test
  public void theOptionsMenuOpensTheOtherScreens() {
    Main main = launch(null);
    shadowOf(main).clickMenuItem(R.id.menu_whitelist);
    assertEquals(WhiteListViewer.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    shadowOf(main).clickMenuItem(R.id.menu_blacklist);
    assertEquals(BlackListViewer.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    shadowOf(main).clickMenuItem(R.id.menu_about);
    assertEquals("关于 Watchdog", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    shadowOf(main).clickMenuItem(R.id.menu_changes);
    assertEquals("Change log", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    // the page goes in as data, not as a URI that its colours' '#' would end
    WebView changes = (WebView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
    assertTrue(shadowOf(changes).getLastLoadDataWithBaseURL().data.contains("<li>Fixed single alert option."));
    shadowOf(main).clickMenuItem(R.id.menu_restart);
    assertEquals("Background updates restarted", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void preferencesThatChangeThePollTimeRestartTheMonitor() {
    Main main = launch(null);
    shadowOf(main).clickMenuItem(R.id.menu_preference);
    Intent prefs = shadowOf(main).getNextStartedActivityForResult().intent;
    assertEquals(Prefs.class.getName(), prefs.getComponent().getClassName());

    shadowOf(main).receiveResult(prefs, Prefs.RESULT_OK, null);
    assertNull(ShadowToast.getTextOfLatestToast());
    this.prefs.edit().putString("pollTime", "-1").commit();
    shadowOf(main).receiveResult(prefs, Prefs.RESULT_CHANGED_POLL, null);
    assertEquals("Background updates are off", ShadowToast.getTextOfLatestToast());
    assertTrue(shadowOf(alarmManager).getScheduledAlarms().isEmpty());
  }

  @Test
  public void aCpuRowsMenuPutsItOnAndOffTheWhiteAndBlackLists() {
    long id = sample("com.example.bg", "400", "0.3").get("com.example.bg");
    Main main = launch(Main.SHOW_CPU);

    pick(main, 0, R.id.menu_cpu_context_whitelist);
    assertTrue(ProcessPersister.getWhiteList(app, db()).contains("com.example.bg"));
    pick(main, 0, R.id.menu_cpu_context_whitelist_remove);
    assertFalse(ProcessPersister.getWhiteList(app, db()).contains("com.example.bg"));

    pick(main, 0, R.id.menu_cpu_context_blacklist);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    ((EditText) shadowOf(dialog).getView().findViewById(R.id.timepicker_input)).setText("30");
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(getMainLooper()).idle();
    assertEquals(Double.valueOf(0.3), ProcessPersister.getBlackList(app, db()).get("com.example.bg"));
    assertEquals(View.VISIBLE, list(main, R.id.cpu_usage).getChildAt(0).findViewById(R.id.blackListIcon).getVisibility());

    pick(main, 0, R.id.menu_cpu_context_blacklist_remove);
    assertTrue(ProcessPersister.getBlackList(app, db()).isEmpty());
    assertEquals(30, ProcessPersister.getBlackListPerc(app, id));
  }

  @Test
  public void aCpuRowsMenuLaunchesAndKillsButNotAWhitelistedApp() {
    sample("com.example.bg", "400", "0.3", "com.garsaro.watchdog", "100", "0.1");
    Main main = launch(Main.SHOW_CPU);

    pick(main, 0, R.id.menu_cpu_context_launch);
    assertEquals("This app cannot be launched", ShadowToast.getTextOfLatestToast());
    pick(main, 1, R.id.menu_cpu_context_launch);
    assertEquals(Main.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

    pick(main, 0, R.id.menu_cpu_context_whitelist);
    pick(main, 0, R.id.menu_cpu_context_kill);
    assertEquals("com.example.bg is on the white list and will not be killed", ShadowToast.getTextOfLatestToast());
    assertNull(shadowOf(activityManager).getBackgroundPackage());

    pick(main, 0, R.id.menu_cpu_context_whitelist_remove);
    pick(main, 0, R.id.menu_cpu_context_kill);
    assertEquals("com.example.bg killed", ShadowToast.getTextOfLatestToast());
    assertEquals("com.example.bg", shadowOf(activityManager).getBackgroundPackage());
    assertEquals(1, list(main, R.id.cpu_usage).getCount());
  }
}
