/*
 * Runs one monitoring pass for each start intent. A background task samples the running app
 * processes, their CPU and memory counters, the system CPU tick count and the wake locks from
 * dumpsys. Then run() works on the main thread inside one database transaction. It turns the
 * change in each process's ticks since the stored previous sample into a fraction of system ticks,
 * alerts on or kills processes over their thresholds, and updates widgets, the ongoing
 * notification and stored stats. Finally it re-arms a repeating alarm. The state carried between
 * passes is persisted through ProcessPersister, so an initial pass only records a baseline.
 */
package com.garsaro.watchdog.library;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteFullException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.SparseArray;
import android.widget.Toast;

import com.garsaro.watchdog.library.appwidget.WatchAppWidgetProvider;
import com.garsaro.watchdog.library.database.ProcessPersister;
import com.garsaro.watchdog.library.database.ProcessPersister.CpuPersistData;
import com.garsaro.watchdog.library.util.BaseUtil;
import com.garsaro.watchdog.library.util.ImportanceHelper;
import com.garsaro.watchdog.library.util.PackageHelper;
import com.garsaro.watchdog.library.util.ProcCpuInfo;
import com.garsaro.watchdog.library.util.ProcCpuInfo.ProcData;
import com.garsaro.watchdog.library.util.SysCpuInfo;
import com.garsaro.watchdog.library.util.SysCpuInfo.SysData;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class MonitorService extends Service {
	/**
	 * Holds CPU fractions (0 to 1 of the system tick delta) for one pid, plus memory, start time,
	 * name and importance copied from the current ProcData sample.
	 */
	public static class CpuPercents {
		/**
		 * The data argument is dereferenced here, so it must not be null; newImportance comes from
		 * the current sample.
		 */
		public CpuPercents(int pid, Double system, Double user, Double total,
				ProcData data) {
			super();
			this.pid = pid;
			this.system = system;
			this.user = user;
			this.total = total;
			this.rss = data.rss;
			this.shared = data.shared;
			this.effecive = data.effecive;
			this.starttime = data.starttime;
			this.newImportance = data.importance;
			this.name = data.name;
		}

		public int rss = 0;
		public int shared = 0;
		public int effecive = 0;
		public long starttime = 0;
		public Double total;
		public Double system;
		public Double user;
		public int pid;
		/**
		 * Not set by the constructor; deltaCpuProcList fills it from the previous sample, or with
		 * NEW_PROC_IMP when the pid had none.
		 */
		public int oldImportance;
		public int newImportance;
		public String name;

	}

	public static final String UPDATE_BCAST = "com.garsaro.watchdog.MonitorService.UPDATE";

	public static final String CPU_THRESH_PREF = "cpuThreshold";

	public static final String POLL_TIME_PREF = "pollTime";

	public static final String ALERT_BCAST = "com.garsaro.watchdog.MonitorService.ALERT";

	/**
	 * Intent extra holding uptime minus elapsed realtime at scheduling time, which run() uses to
	 * work out how long the device slept since then.
	 */
	public static final String SLEEP_NUMBER = "com.garsaro.watchdog.sleepNum";

	/**
	 * Uptime in milliseconds before which a non-initial start is discarded by runDataGather.
	 */
	public static final String NEXT_ACCEPTABLE_RUN_UPTIME = "com.garsaro.watchdog.system.acceptableRun";

	public static final String POLLTIME = "com.garsaro.watchdog.polltime";

	public static final String REAL_TIME = "com.garsaro.watchdog.system.REAL_TIME";

	public static final String INITIAL = "com.garsaro.watchdog.system.INITIAL";

	/**
	 * Request code for the alarm's PendingIntent, so each reschedule with FLAG_UPDATE_CURRENT
	 * replaces the same pending alarm and its extras.
	 */
	public static final int PERIODIC_INTENT = 0;
	public static final int INITIAL_INTENT = 1;
	public static final int REALTIME_INTENT = 2;

	/**
	 * Snapshot built off the main thread by runDataGather and handed to run(); a null snapshot
	 * means the pass was skipped.
	 */
	public static class InputData
	{
		public List<WakeLockItem> locks;
		public long currentUpTime;
		public SysData sysCpu;
		public SysData historicCpu;
		public int appCount;
		public SparseArray<ProcData> currentCpuCounters;
		public SparseArray<RunningAppProcessInfo> pidToInfo;
	}
	/**
	 * Gathers data in the background, then calls run() on the main thread only when the gather did
	 * not skip; it uses the intent given to the constructor, not the execute arguments.
	 */
	class MonitorTask extends AsyncTask<Intent, Void, MonitorService.InputData>
	{
		Intent intent;
		public MonitorTask(Intent intent)
		{
			this.intent = intent;
		}
		@Override
		protected InputData doInBackground(Intent... params) {
			return runDataGather(intent);
		}
		@Override
		protected void onPostExecute(InputData result) {
			super.onPostExecute(result);
			if (result != null) run(intent, result);
		}

	}
	private SharedPreferences mPrefs;

	private PowerManager mPowerM;

	private NotificationManager mNotificationManager;

	private ActivityManager mActivityManager;

	private WatchdogApp app;

	private static final String TAG = "garsaro.watchdog.monitor";

	/**
	 * Caches the system services and preferences that the gather and run steps use on every pass.
	 */
	@Override
	public void onCreate() {

		super.onCreate();
		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		app = (WatchdogApp) getApplication();

		mActivityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		mPowerM = (PowerManager) getSystemService(POWER_SERVICE);
	}

	/**
	 * Each pass opens one transaction on this database in run() and closes it in run()'s outer
	 * finally.
	 */
	private SQLiteDatabase getDb() {

		WatchdogApp theApp = (WatchdogApp) getApplication();
		return theApp.getWritableDatabase();
	}

	@Override
	public void onLowMemory() {
		Log.i(TAG, "onLowMemory");
		PackageHelper.clearCaches();
	}

	/**
	 * A null intent is ignored; every other start launches its own task, and because runDataGather
	 * and run are both synchronized on the service, passes from overlapping starts never
	 * interleave their steps.
	 */
	@Override
	public void onStart(Intent intent, int startid) {

		if (intent != null) {
			MonitorTask task = new MonitorTask(intent);
			task.execute(intent);
		}
	}

	/**
	 * Returns null to skip the pass: when an alarm fires before its acceptable uptime, when a
	 * periodic pass comes too soon after the last recorded run, or when no process list is
	 * available.
	 */
	protected synchronized InputData runDataGather(Intent intent)
	{
		InputData input = new InputData();
		Log.i(TAG, "initgather");

		long pollTime = intent.getLongExtra(MonitorService.POLLTIME, 0);
		long acceptableRun = intent.getLongExtra(
				MonitorService.NEXT_ACCEPTABLE_RUN_UPTIME, 0);

		boolean initial = intent.getBooleanExtra(MonitorService.INITIAL, false);
		boolean realtime = intent.getBooleanExtra(MonitorService.REAL_TIME,
				false);

		long currentUpTime = SystemClock.uptimeMillis();
		// check if the currentUpTime is before acceptable run
		if (acceptableRun != 0 && !initial && currentUpTime < acceptableRun) {
			Log.i(TAG, "ran too early");
			return null;
		} else if (!realtime && !initial) {
			long lastRun = ProcessPersister.getLastRun(this);
			if ((lastRun + (95 * pollTime / 100))
					> currentUpTime) {
				Log.i(TAG, "ran too early");
				return null;
			}

		}
		// pids is filled in the same order as the process list and is read from /proc by
		// ProcCpuInfo.
		List<RunningAppProcessInfo> apps = mActivityManager
				.getRunningAppProcesses();
		if (apps != null) {
			input.appCount = apps.size();
			int pids[] = new int[apps.size()];
			int i = 0;
			input.pidToInfo = new SparseArray<ActivityManager.RunningAppProcessInfo>();
			for (RunningAppProcessInfo appProc : apps) {
				pids[i++] = appProc.pid;
				input.pidToInfo.put(appProc.pid, appProc);
			}
			input.sysCpu = SysCpuInfo.getCpu();
			SparseArray<ProcData> cpuCounter = ProcCpuInfo.getCurrent(pids);
			// Copies each process's importance from the activity manager snapshot into its counter
			// by pid, so the importance gets stored with the counters and serves as the old
			// importance on the next pass.
			for (int j = 0; j < cpuCounter.size(); j++) {
				ProcData pData = cpuCounter.valueAt(j);
				RunningAppProcessInfo runningAppProcessInfo = input.pidToInfo
						.get(pData.pid);
				pData.importance = runningAppProcessInfo.importance;
			}

			// With include_system on, non-app processes are added to the same counter map, either
			// one by one or summed under pid -1.
			boolean getAllPids = mPrefs.getBoolean("include_system",
				false);
			if (getAllPids) {
				getSystemProcessData(input.pidToInfo, cpuCounter);
			}
			input.currentUpTime = currentUpTime;
			input.currentCpuCounters = cpuCounter;
			// System ticks stored by the previous pass; run() subtracts them from sysCpu to get
			// the tick delta.
			input.historicCpu = ProcessPersister.getFSHistoricCPU(this);
			input.locks = reportLocks();

			Log.i(TAG, "endgather");
			return input;
		} else {
			Log.i(TAG, "No apps?");
			return null;
		}
	}

	/**
	 * A partial wake lock keeps the CPU running during the database work. The transaction is
	 * committed only if setTransactionSuccessful is reached, so storage errors and
	 * ShutDownException roll back this pass's writes.
	 */
	protected synchronized void run(Intent intent, InputData input) {
		PowerManager.WakeLock wl = mPowerM.newWakeLock(
				PowerManager.PARTIAL_WAKE_LOCK, LOCK_NAME);
		wl.acquire();
		SQLiteDatabase db = getDb();
		db.beginTransaction();
		boolean initial = false;
		try {
			Log.i(TAG, "init");
			initial = intent.getBooleanExtra(MonitorService.INITIAL, false);
			long sleepNum = intent.getLongExtra(MonitorService.SLEEP_NUMBER, 0);
			if (initial) {
				ProcessPersister.initClear(this, db);
			}
			ProcessPersister.updateLastRun(this, input.currentUpTime);
			ProcessPersister.updateWakelocks(this, input.locks, db);
			long now = System.currentTimeMillis();
			long sleepTo = 0;

			try {

				// scheduleNextRunCalc stored uptime minus elapsed at scheduling time, so this
				// yields the time spent asleep since then; for example, -300000 stored and now
				// elapsed 1000000 with uptime 600000 gives 400000 - 300000 = 100000 ms.
				if (sleepNum != 0) {
					sleepTo = SystemClock.elapsedRealtime()
							- SystemClock.uptimeMillis() + sleepNum;

				}
				// The stored per-process counters are read before the current ones are saved, so
				// the deltas compare this pass with the previous one.
				SparseArray<ProcData> cpuCounter_previous = ProcessPersister
						.getDBHistoricProcessCPU(this, db);
				ProcessPersister.updateFSHistoricCPU(this,
						input.sysCpu);
				ProcessPersister.saveDBCurrentProcCounters(
						input.currentCpuCounters, db);

				// Initial passes, and passes without both system samples, only store a baseline;
				// percentages need two samples.
				if (!initial && input.historicCpu != null && input.sysCpu != null) {
					long sysDelta = deltaSysCpu(input.historicCpu,
							input.sysCpu);
					// Idle share of the tick delta; idle rising by 300 over a delta of 1000 gives
					// 0.3.
					double idlePercent = ((double) input.sysCpu.idle - input.historicCpu.idle)
							/ sysDelta;
					SparseArray<CpuPercents> processList = deltaCpuProcList(
							cpuCounter_previous, input.currentCpuCounters, sysDelta);

					HashMap<String, CpuPersistData> resultData = convertMonitorData(
							input.pidToInfo, processList);
					HashMap<String, Long> procNameToProcFK = ProcessPersister
							.saveDBCurrentCpuUsage(this, resultData,
									System.currentTimeMillis(), db);
					// The returned value is the summed CPU fraction of processes that are
					// currently background, which feeds the widgets, the notification and the
					// stats.
					double totalBGCPU = alertOnCPU(processList,
							input.pidToInfo, now, procNameToProcFK,
							ProcessPersister.getWhiteList(this, db),
							ProcessPersister.getBlackList(this, db), db);
					updateWidgets(totalBGCPU, idlePercent,
							input.appCount);
					showRunNotification(idlePercent, totalBGCPU);
					ProcessPersister.updateFSCpu(this,
							input.historicCpu, input.sysCpu);
					ProcessPersister.updateDBStats(this,
							new ProcessPersister.Stats(now, sleepTo,
									idlePercent, totalBGCPU,
									readMemInfo(), input.appCount), db);
				}
				db.setTransactionSuccessful();
			} catch (SQLiteDiskIOException diskError) {
				Toast.makeText(this, "Disk IO Error in Watchdog",
						Toast.LENGTH_SHORT).show();
			} catch (SQLiteFullException fullError) {
				Toast.makeText(this, "Phone internal storage full",
						Toast.LENGTH_SHORT).show();
			} finally {
				// reschedule the next periodic run unless polling is switched off
				if (!initial) {
					// The poll time is kept as a string in milliseconds, defaulting to 120000;
					// "off" or "-1" stops rescheduling. Initial passes never reschedule here, but
					// non-initial passes do even after a storage error.
					String pollTimeS = mPrefs.getString(POLL_TIME_PREF, "120000");
					if (!"off".equals(pollTimeS) && !"-1".equals(pollTimeS)) {
						scheduleNextRunCalc(SystemClock.uptimeMillis(),
								Long.parseLong(pollTimeS),
								SystemClock.uptimeMillis() - SystemClock.elapsedRealtime());
					}
				}
			}
			Log.i(TAG, "end");
		} catch (ShutDownException shutDown) {
			// the widget manager is not available, skip the rest of this run
		} finally {
			db.endTransaction();
			// Sent after every pass that reached run(), whether or not it succeeded, so listeners
			// refresh from whatever the database now holds.
			sendBroadcast(new Intent(UPDATE_BCAST));
			wl.release();
		}

	}

	private boolean useOldIcon()
	{
		return mPrefs.getBoolean("useOldIcon", false);
	}
	/**
	 * Keeps or removes the ongoing notification with id 0 according to the notificationOnGoing
	 * preference; the percent format shows one decimal, so 0.1234 displays as 12.3%.
	 */
	private void showRunNotification(double idlePercent, double cpuPercent) {
		if (mPrefs.getBoolean("notificationOnGoing", false)) {
			Notification n = new Notification(useOldIcon()?R.drawable.old_status: R.drawable.ic_running, getString(R.string.app_name),
					System.currentTimeMillis());
			NumberFormat format = NumberFormat.getPercentInstance();
			format.setMaximumFractionDigits(1);
			format.setMinimumFractionDigits(1);
			Intent intent = new Intent(this, Main.class);

			PendingIntent contentIntent = PendingIntent.getActivity(this, 1,
					intent, 0);

			n.setLatestEventInfo(
					this,
					getString(R.string.app_name),
					getString(R.string.persistentAlert,
							format.format(cpuPercent), format.format(idlePercent)),
					contentIntent);
			n.flags |= Notification.FLAG_ONGOING_EVENT;
			mNotificationManager.notify(0, n);
		} else {
			mNotificationManager.cancel(0);
		}
	}

	/**
	 * Without breakout, all non-app processes are folded into one pseudo-process under pid -1,
	 * with kernel, user and memory counters summed; because the key stays -1, the next pass's
	 * delta works on the totals. With breakout, each pid is added separately with LINUX_PROC_IMP.
	 */
	private void getSystemProcessData(
			SparseArray<RunningAppProcessInfo> pidToInfo,
			SparseArray<ProcData> cpuData) {
		boolean getAllPidsBrokenOut = mPrefs.getBoolean(
				"include_system_breakout", false);
		int pids[] = ProcCpuInfo.getAllSystemPids(pidToInfo);
		SparseArray<ProcData> systemProcData = ProcCpuInfo.getCurrent(pids);
		if (getAllPidsBrokenOut) {
			
			for (int i = 0; i < systemProcData.size(); i++) {
				int pid = systemProcData.keyAt(i);
				ProcData proc = systemProcData.valueAt(i);
				proc.importance = ImportanceHelper.LINUX_PROC_IMP;
				cpuData.put(pid, proc);
			}

		} else {
			ProcData linuxCpu = new ProcData(-1, 0, 0, 0, getString(R.string.baseSystem), 0);
			linuxCpu.importance = ImportanceHelper.LINUX_PROC_IMP;
			for (int i = 0; i < systemProcData.size(); i++) {
				ProcData procData = systemProcData.valueAt(i);
				linuxCpu.kernel += procData.kernel;
				linuxCpu.user += procData.user;
				linuxCpu.rss += procData.rss;
				linuxCpu.shared += procData.shared;
				linuxCpu.effecive += procData.effecive;
			}
			cpuData.put(-1, linuxCpu);
		}
	}

	/**
	 * Results are keyed by process name, so when two pids share a name, the one later in iteration
	 * order replaces the earlier. Non-app processes take a cleaned name and LINUX_PROC_IMP instead
	 * of the activity manager values.
	 */
	public HashMap<String, CpuPersistData> convertMonitorData(
			SparseArray<RunningAppProcessInfo> pidToInfo,
			SparseArray<CpuPercents> processList) {
		HashMap<String, CpuPersistData> resultData = new HashMap<String, CpuPersistData>();
		for (int i = 0; i < processList.size(); i++) {
			CpuPercents cpuperc = processList.valueAt(i);
			RunningAppProcessInfo runningAppProcessInfo = pidToInfo
					.get(cpuperc.pid);
			CpuPersistData persistData = new CpuPersistData();
			if (cpuperc.newImportance != ImportanceHelper.LINUX_PROC_IMP) {
				persistData.processName = runningAppProcessInfo.processName;
				persistData.importance = runningAppProcessInfo.importance;
			} else {
				persistData.processName = PackageHelper
						.cleanLinuxPidName(cpuperc.name);
				persistData.importance = ImportanceHelper.LINUX_PROC_IMP;
			}
			persistData.cpuTotal = cpuperc.total;
			persistData.cpuSystem = cpuperc.system;
			persistData.cpuUser = cpuperc.user;
			persistData.memEffective = cpuperc.effecive;
			persistData.memShared = cpuperc.shared;
			persistData.memRss = cpuperc.rss;
			persistData.startTime = cpuperc.starttime;
			resultData.put(persistData.processName, persistData);
		}
		return resultData;
	}

	/**
	 * The acceptable uptime is 95% of the poll interval ahead, so an alarm that arrives slightly
	 * early still passes runDataGather's check; with polltime 120000 at uptime 1000000 it is
	 * 1114000. The ELAPSED_REALTIME alarm does not wake the device and repeats every polltime.
	 */
	private void scheduleNextRunCalc(long currentUptime, long polltime,
			long sleepNum) {

		long next_acceptable_run = currentUptime
				+ 95 * polltime / 100;

		AlarmManager mgr = (AlarmManager) getSystemService(ALARM_SERVICE);
		Intent i = new Intent(this, OnAlarmReceiver.class);
		i.putExtra(POLLTIME, polltime);
		i.putExtra(SLEEP_NUMBER, sleepNum);
		i.putExtra(NEXT_ACCEPTABLE_RUN_UPTIME, next_acceptable_run);
		PendingIntent pi = PendingIntent.getBroadcast(this, PERIODIC_INTENT, i,
				PendingIntent.FLAG_UPDATE_CURRENT);
		mgr.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock
				.elapsedRealtime()
				+ polltime, polltime, pi);

	}

	/**
	 * A NullPointerException from getInstance becomes ShutDownException, which aborts the rest of
	 * run(); otherwise every instance of the provider is redrawn with the same values.
	 */
	private void updateWidgets(double totalCPU, double idlePercent,
			int processCount) throws ShutDownException {
		AppWidgetManager manager;
		try {
			manager = AppWidgetManager.getInstance(this);

		} catch (NullPointerException nexp) {
			throw new ShutDownException();
		}
		int[] widgetIds = manager.getAppWidgetIds(new ComponentName(this,
				WatchAppWidgetProvider.class));
		if (widgetIds != null && widgetIds.length > 0) {

			for (int i = 0; i < widgetIds.length; i++) {
				int widgetId = widgetIds[i];
				WatchAppWidgetProvider.updateAppWidget(this, manager, widgetId,
						totalCPU, idlePercent, processCount);
			}
		}
	}

	/**
	 * Threshold preferences are percent strings divided by 100, so "80" becomes 0.8 and is
	 * compared with fractions of system ticks. With single_alert on, warnings share notification
	 * id 1 and blacklist notices id 2, so each replaces the last; otherwise the pid is the id.
	 */
	private double alertOnCPU(SparseArray<CpuPercents> processList,
			SparseArray<RunningAppProcessInfo> pidToInfo, long date,
			HashMap<String, Long> procNameToProcFK,
			HashSet<String> whiteList, HashMap<String, Double> blackList,
			SQLiteDatabase db) {
		SharedPreferences localPrefs = mPrefs;
		TelephonyManager telePhoneMgr = (app.isLite() ? null
				: (TelephonyManager) getSystemService(TELEPHONY_SERVICE));
		boolean monitorSystem = localPrefs.getBoolean("monitor_system", false);
		boolean notify = localPrefs.getBoolean("notification", true);
		Uri ringtone;
		String ringToneS = localPrefs.getString("alertRef", null);

		if (ringToneS != null) {
			ringtone = Uri.parse(ringToneS);
		} else {
			ringtone = Settings.System.DEFAULT_NOTIFICATION_URI;

		}

		boolean vibrate = localPrefs.getBoolean("vibrate", true);
		boolean led = localPrefs.getBoolean("led", true);
		boolean singleAlert = localPrefs.getBoolean("single_alert", false);
		String maxCpuS = localPrefs.getString(CPU_THRESH_PREF, "80");

		double maxCpu = Double.valueOf(maxCpuS) / 100.0;

		String systemCpuThreshS = localPrefs.getString("systemCpuThreshold",
				"50");

		double systemCpuThresh = Double.valueOf(systemCpuThreshS) / 100.0;

		double totalCPU_BGApps = 0;
		for (int i = 0; i < processList.size(); i++) {
			CpuPercents value = processList.valueAt(i);
			RunningAppProcessInfo runningAppProcessInfo = pidToInfo
					.get(value.pid);
			String processName;
			// Pids missing from the activity manager snapshot, which covers system pids and pid
			// -1, are named from their cleaned process name.
			if (runningAppProcessInfo == null) {
				processName = PackageHelper.cleanLinuxPidName(value.name);

			} else {
				processName = runningAppProcessInfo.processName;
			}
			// system apps, when they are monitored
			if (app.getHelper().isSysemProcess(processName, value.newImportance)
					&& monitorSystem) {
				// System alerts are stored with the final flag true and use the separate
				// systemCpuThreshold.
				if ((value.total > systemCpuThresh)
						&& !whiteList.contains(processName)) {
					String displayName = app.getHelper().getName(processName);
					ProcessPersister.persistDBAlert(db,
							procNameToProcFK.get(processName), date,
							value.total, displayName, processName,
							value.newImportance, true);
					Notification notif = makeWarnNotification(notify, ringtone,
							vibrate, led, displayName);
					mNotificationManager.notify(
							(singleAlert ? 1 : value.pid), notif);
					sendBroadcast(new Intent(ALERT_BCAST));
				}
				// background apps
			} else if (ImportanceHelper.isBackground(value.newImportance)) {
				// Every current background process counts toward the returned total, even a new
				// one or one that gets killed below.
				totalCPU_BGApps += value.total;

				// that were background apps at the previous check too
				if (ImportanceHelper.isBackground(value.oldImportance)) {

					// check if it's in the black list
					boolean killed = false;
					if (blackList != null
							&& blackList.containsKey(processName)) {
						// Blacklist values are compared directly with the tick fraction, so 0.5
						// there means half the system ticks.
						double threshhold = blackList.get(processName);
						if (value.total > threshhold) {

							String displayName = app.getHelper().getName(
									processName);
							// Blacklist notices use a different id from warnings when single_alert
							// is on, so the two don't overwrite each other.
							int pidOrKill = (singleAlert ? 2 : value.pid);

							// don't kill while a call is active
							if (telePhoneMgr.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
								Notification notif = makeNoKillBlacklist(displayName);
								if (notif != null) {
									mNotificationManager
											.notify(pidOrKill, notif);

								}
							} else {
								// Marking the kill suppresses the ordinary warning below; when a
								// call blocks the kill, the warning can still fire.
								killed = true;

								// App processes are killed by their first package name; otherwise
								// the process name is passed.
								killApp(runningAppProcessInfo == null ? processName : runningAppProcessInfo.pkgList[0]);
								// remove the cpu proc from the database
								Long procid = procNameToProcFK.get(processName);
								if (procid != null) {
									ProcessPersister.removeCpuProc(this,
											procid);

								}
								Notification notif = makeBlacklistNotification(displayName);
								if (notif != null) {
									mNotificationManager
											.notify(pidOrKill, notif);

								}
							}
						}
					}
					// Only processes that were background on both passes reach here, so a process
					// first seen on this pass, whose old importance is NEW_PROC_IMP, is not warned
					// about.
					if (!killed && (value.total > maxCpu)
							&& !whiteList.contains(processName)) {
						String displayName = app.getHelper().getName(
								processName);
						ProcessPersister.persistDBAlert(db,
								procNameToProcFK.get(processName), date,
								value.total, displayName, processName,
								value.newImportance, false);
						Notification notif = makeWarnNotification(notify,
								ringtone, vibrate, led, displayName);
						mNotificationManager.notify((singleAlert ? 1
								: value.pid), notif);
						sendBroadcast(new Intent(ALERT_BCAST));
					}
				}
			}
		}
		return totalCPU_BGApps;
	}

	/**
	 * Passes the given package or process name to ActivityManager.restartPackage.
	 */
	private void killApp(String processName) {
		ActivityManager ac = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		ac.restartPackage(processName);
	}

	/**
	 * Tapping opens Main with the showAlert extra; the notification clears itself when tapped.
	 */
	private Notification makeWarningNotification(String displayName) {
		Notification n = new Notification(useOldIcon()?R.drawable.old_status:R.drawable.ic_notify,
				getText(R.string.process_alert), System.currentTimeMillis());
		Intent intent = new Intent(this, Main.class);
		intent.putExtra("com.garsaro.watchdog.showAlert", true);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 1,
				intent, 0);

		n.setLatestEventInfo(this, getText(R.string.process_alert),
				getString(R.string.process_alert_text, displayName),
				contentIntent);
		n.flags |= Notification.FLAG_AUTO_CANCEL;
		return n;
	}

	/**
	 * Returns null when the notification_blacklist preference is off; callers skip posting on
	 * null.
	 */
	private Notification makeBlacklistNotification(String displayName) {
		Notification n;
		boolean notifyOnKill = mPrefs
				.getBoolean("notification_blacklist", false);
		if (notifyOnKill) {
			n = new Notification(
					useOldIcon()?R.drawable.old_status_kill: R.drawable.ic_autokill,
					getText(R.string.blackListKill), System.currentTimeMillis());

			Intent intent = new Intent(this, Main.class);

			PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
					intent, 0);

			n.setLatestEventInfo(this, getText(R.string.blackListKill),
					getString(R.string.blackListKillDetail, displayName),
					contentIntent);
			n.flags |= Notification.FLAG_AUTO_CANCEL;
		} else {
			n = null;
		}
		return n;
	}

	/**
	 * Governed by the same notification_blacklist preference as kill notices, returning null when
	 * it is off.
	 */
	private Notification makeNoKillBlacklist(String displayName) {
		Notification n;
		boolean notifyOnNoKill = mPrefs
				.getBoolean("notification_blacklist", false);
		if (notifyOnNoKill) {
			n = new Notification(useOldIcon()?R.drawable.old_status_kill:R.drawable.ic_autokill,
					getString(R.string.blackListKillNoKill),
					System.currentTimeMillis());

			Intent intent = new Intent(this, Main.class);

			PendingIntent contentIntent = PendingIntent.getActivity(this, 2,
					intent, 0);

			n.setLatestEventInfo(
					this,
					getString(R.string.blackListKillNoKill),
					getString(R.string.blackListKillNoKillDetail, displayName),
					contentIntent);
			n.flags |= Notification.FLAG_AUTO_CANCEL;
		} else {
			n = null;
		}
		return n;
	}

	/**
	 * The warning is always built; notify only controls sound, vibration and LED. The LED blinks
	 * 300 ms on and 400 ms off, in a color parsed by BaseUtil.getColor from the led_color
	 * preference.
	 */
	Notification makeWarnNotification(boolean notify, Uri ringtone,
			boolean vibrate, boolean led, String displayName) {
		Notification notif = makeWarningNotification(displayName);
		if (notify) {
			notif.sound = ringtone;
			if (vibrate) {
				notif.defaults |= Notification.DEFAULT_VIBRATE;
			}
			if (led) {
				notif.flags |= Notification.FLAG_SHOW_LIGHTS;
				int ledColor = BaseUtil.getColor(mPrefs.getString("led_color",
						"ff00ffff"));

				notif.ledARGB = ledColor;
				notif.ledOffMS = 400;
				notif.ledOnMS = 300;
			}
		}
		return notif;
	}

	/**
	 * For each current pid with a previous sample, user 50→80, kernel 10→30 and a system delta of
	 * 200 give total 0.25, system 0.1 and user 0.15. Only the total is capped at 0.999. Pids
	 * without a previous sample get zeros and NEW_PROC_IMP.
	 */
	private SparseArray<CpuPercents> deltaCpuProcList(
			SparseArray<ProcData> previousCounters,
			SparseArray<ProcData> currentCounters, long deltaCpu) {
		SparseArray<CpuPercents> res = new SparseArray<CpuPercents>(
				currentCounters.size());
		for (int i = 0; i < currentCounters.size(); i++) {

			ProcData procData = currentCounters.valueAt(i), data_previous = previousCounters
					.get(procData.pid);
			double percent = 0, percentK = 0, percentU = 0;
			int oldImportance = ImportanceHelper.NEW_PROC_IMP;
			if (data_previous != null) {
				long deltaUser = procData.user - data_previous.user;
				long deltaKernel = procData.kernel - data_previous.kernel;
				percent = (double) (deltaKernel + deltaUser) / deltaCpu;
				percentK = (double) (deltaKernel) / deltaCpu;
				percentU = (double) (deltaUser) / deltaCpu;
				oldImportance = data_previous.importance;
				if (percent >= 1) {
					percent = .999;
				}
			}
			CpuPercents cpuPercents = new CpuPercents(procData.pid, percentK,
					percentU, percent, procData);
			cpuPercents.oldImportance = oldImportance;
			res.put(procData.pid, cpuPercents);

		}
		return res;
	}

	/**
	 * The system tick delta between two samples, used as the denominator for every process
	 * fraction and for the idle share.
	 */
	private long deltaSysCpu(SysData oldData, SysData newData) {
		return newData.tickCount - oldData.tickCount;
	}

	/**
	 * Returning null means the service can only be started, not bound.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;

	}

	private static final String LOCK_NAME = "com.garsaro.watchdog.MonitorService";

	/**
	 * Signals that the widget manager could not be obtained, so run() drops the rest of the pass.
	 */
	private static class ShutDownException extends Exception {

	}

	/**
	 * parses /proc/meminfo
	 *
	 * @return "free / total" memory, or an empty string if it could not be read
	 */
	private String readMemInfo()
	{

		BufferedReader readStream = null;
		try {
			try {
				// Opening can fail with FileNotFoundException, an IOException, in which case the
				// stats get an empty string.
				readStream = new BufferedReader(new FileReader("/proc/meminfo"), 32);
			} catch (IOException ioe) {
				Log.w(TAG, "", ioe);
				return "";
			}
			String line = readStream.readLine();
			String freeSpace = null;
			String totalSpace = null;
			while (line != null) {
				if (line.startsWith("MemTotal:")) {
					// Splitting "MemTotal:      1024 kB" on runs of spaces gives ["MemTotal:",
					// "1024", "kB"], which becomes "1024 kB".
					String[] split = line.split(" +");
					totalSpace = split[1] + " " + split[2];
				} else
					if (line.startsWith("MemFree:")) {
						String[] split = line.split(" +");
						freeSpace = split[1] + " " + split[2];
					}
				// Returns as soon as both lines are seen, without reading the rest of the file.
				if (freeSpace != null && totalSpace != null) {
					return freeSpace + " / " + totalSpace;
				}
				line = readStream.readLine();
			}
			return "";

		} catch (IOException ioe) {
			Log.w(TAG, "", ioe);
			return "";
		} finally {
			// Runs on every return path, including the early returns inside the loop.
			BaseUtil.closeStream(readStream);
		}
	}

	/**
	 * Type and name of one wake lock line from dumpsys power output, in the order they appear.
	 */
	public static class WakeLockItem
	{
		public String type;
		public String name;
	}
	/**
	 * Collects the lines that follow one containing "mLocks.size", up to the next blank line. An
	 * indented line split on \s+ starts with an empty element, so indices 1 and 2 are its first
	 * two tokens. A command that cannot be started yields an empty list.
	 */
	private List<WakeLockItem> reportLocks() {
		List<WakeLockItem> items = new ArrayList<MonitorService.WakeLockItem>();
		//dumpsys power
		Process exec;
		try {
			exec = Runtime
					.getRuntime().exec("/system/bin/dumpsys power");
		} catch (IOException | SecurityException oe)
		{
			return items;
		}
		try {
			InputStream inputStream = exec.getInputStream();
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(inputStream));
			String line = reader.readLine();
			boolean inLocks = false;
			while (line != null) {
				if (line.trim().equals("")) {
					inLocks = false;
				}
				if (inLocks)
				{
					String[] split = line.split("\\s+");
					if (split.length>2)
					{
						WakeLockItem item = new WakeLockItem();
						item.type = split[1];
						item.name = split[2];
						items.add(item);
					}

				} else{
					if (line.contains("mLocks.size"))
					{
						inLocks = true;
					}
				}

				line = reader.readLine();
			}
		} catch (IOException oe)
		{
			return items;
		} finally {
			// The process's three streams are closed and the process destroyed on every exit,
			// including the IOException return.
			BaseUtil.closeStream(exec.getInputStream());
			BaseUtil.closeStream(exec.getErrorStream());
			BaseUtil.closeStream(exec.getOutputStream());
			exec.destroy();
		}
		return items;
	}

}
