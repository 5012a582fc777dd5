/*
 * Persists the process monitor's state between cycles. Small values go into private app files: the
 * last-run uptime, the wakelock list, the previous raw system CPU sample and the latest CPU tick
 * deltas. Per-process data goes into SQLite tables: stats, processList, cpu_usage, pids and
 * alerts. updateFSCpu subtracts the stored historic sample from a new one, and getCpuPercents
 * later reads that delta line back and shows each field as a share of the tick-count delta.
 * saveDBCurrentCpuUsage resolves process names to processList ids, inserting unseen names, then
 * replaces all of cpu_usage, which queryCpu joins back to processList. Some methods use a database
 * handle from the caller; others fetch the application's writable database, which requires the
 * application context to be a WatchdogApp.
 */
package com.garsaro.watchdog.library.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.util.Log;
import android.util.SparseArray;

import com.garsaro.watchdog.library.MonitorService;
import com.garsaro.watchdog.library.R;
import com.garsaro.watchdog.library.WatchdogApp;
import com.garsaro.watchdog.library.util.BaseUtil;
import com.garsaro.watchdog.library.util.ProcCpuInfo;
import com.garsaro.watchdog.library.util.SysCpuInfo;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * utility class to persist cpu usage data
 */
public class ProcessPersister {
    /**
     * Integer flag values written to the is_system, is_whitelist and is_blacklist columns, since
     * SQLite has no boolean type; getProcInfo treats only TRUE as set.
     */
    public static final int FALSE = 0;
    public static final int TRUE = 1;
    /**
     * Name of a private file holding one decimal line; initClear deletes it together with the two
     * CPU files below.
     */
    private static final String CYCLE_FILE = "currentCycle";
    private static final String TAG = "garsaro.watchdog.monitor";

    /**
     * CURRENT_CPU_FILE holds one line of eight space-separated tick deltas built by writePercents;
     * HISTORIC_CPU holds a raw sample in whatever format SysCpuInfo reads and writes.
     */
    private static final String CURRENT_CPU_FILE = "cpu_percents";
    private static final String HISTORIC_CPU = "historic_cpu_file";

    /** write the time at which the monitor runs */
    public static void updateLastRun(Context ctx, long uptimeRan) {
        PrintStream yourSaveFile = null;
        try {
            // MODE_PRIVATE without append truncates the file, so only the most recent run time is
            // kept.
            FileOutputStream fos = ctx.openFileOutput(CYCLE_FILE, Context.MODE_PRIVATE);

            String toWrite = Long.toString(uptimeRan);
            yourSaveFile = new PrintStream(fos);
            // println writes the number followed by a line separator, which is the single line
            // getLastRun reads back with readLine.
            yourSaveFile.println(toWrite);
        } catch (FileNotFoundException e1) {
            // A file that cannot be opened for writing is escalated to an unchecked exception
            // instead of being ignored.
            throw new RuntimeException(e1);
        } finally {
            BaseUtil.closeStream(yourSaveFile);
        }
    }

    /** last time monitor was run */
    public static long getLastRun(Context ctx) {
        // -1 means no usable record: the file is absent, empty or not a number.
        long ret = -1;
        BufferedReader reader = null;
        String cur = null;
        FileInputStream yourDataInputFile = null;
        try {
            yourDataInputFile = ctx.openFileInput(CYCLE_FILE);
            final InputStreamReader streamReader = new InputStreamReader(yourDataInputFile);
            reader = new BufferedReader(streamReader, 8);

            cur = reader.readLine();
            if (cur != null) {
                ret = Long.parseLong(cur);
            } // else its just empty
        } catch (FileNotFoundException e) {
            // this is fine
        } catch (NumberFormatException e) {
            // Unparseable content is only logged, so the method still returns -1.
            Log.w(TAG, "This is not a number " + cur);
        } catch (IOException e) {
            // Other read errors are rethrown unchecked, unlike the missing-file case.
            throw new RuntimeException(e);
        } finally {
            // The reader only wraps this stream, so closing the file stream releases the
            // underlying resource.
            BaseUtil.closeStream(yourDataInputFile);
        }
        return ret;
    }

    public static void updateWakelocks(Context ctx, List<MonitorService.WakeLockItem> wakeLocks,
            SQLiteDatabase writableDatabase) {
        // Writes each wakelock as a line "name=type" to the private file "locks", overwriting the
        // previous list. Every failure is logged rather than thrown.
        try {
            FileOutputStream fi;
            try {
                fi = ctx.openFileOutput("locks", Context.MODE_PRIVATE);
            } catch (FileNotFoundException e) {
                Log.w(TAG, "can't write", e);
                // If the file cannot be opened, nothing is written and the earlier file content
                // stays as it was.
                return;
            }
            final PrintStream print = new PrintStream(fi);
            try {
                for (MonitorService.WakeLockItem item : wakeLocks) {
                    // readWakelocks splits each line on "=" and takes piece 0 as the name and
                    // piece 1 as the type; for example, the line "x=y" gives name "x" and type
                    // "y".
                    print.println(item.name + "=" + item.type);
                }
            } finally {
                BaseUtil.closeStream(print);
            }
        } catch (Exception e) {
            Log.w(TAG, "can't write", e);
        }

    }

    public static List<MonitorService.WakeLockItem> readWakelocks(Context ctx) {
        // An empty list is returned when the file does not exist.
        List<MonitorService.WakeLockItem> ret = new ArrayList<MonitorService.WakeLockItem>();
        try {
            final FileInputStream fin;
            try {
                fin = ctx.openFileInput("locks");
            } catch (FileNotFoundException e) {
                Log.w(TAG, "can't write", e);
                // A missing file is the normal state before updateWakelocks has ever run.
                return ret;
            }
            final BufferedReader read = new BufferedReader(new InputStreamReader(fin));
            String cur;
            try {
                for (cur = read.readLine(); cur != null; cur = read.readLine()) {
                    MonitorService.WakeLockItem item = new MonitorService.WakeLockItem();
                    // A line without "=" makes split[1] throw. The outer catch logs this, and the
                    // method returns the items parsed before that line.
                    String[] split = cur.split("=");
                    item.name = split[0];
                    item.type = split[1];
                    ret.add(item);
                }
            } finally {
                BaseUtil.closeStream(read);
            }
        } catch (Exception e) {
            Log.w(TAG, "can't write", e);
        }
        return ret;
    }

    /**
     * store historic cpu data in a file. The point of this is that you need 2 points to get usage
     * data.
     */
    public static void updateFSHistoricCPU(Context ctx, SysCpuInfo.SysData sysData) {
        final FileOutputStream fos;
        try {
            // Overwrites the stored raw sample. The next cycle reads it back with getFSHistoricCPU
            // as the earlier of the two points needed for a delta.
            fos = ctx.openFileOutput(HISTORIC_CPU, Context.MODE_PRIVATE);
        } catch (FileNotFoundException e) {
            Log.w(TAG, "cant write", e);
            return;
        }
        // The open stream is handed to SysCpuInfo.putHistoricCpu, which owns serialising the
        // sample; this method does not close fos itself.
        SysCpuInfo.putHistoricCpu(fos, sysData);
    }

    /** get the bits of the cpu file */
    public static SysCpuInfo.SysData getFSHistoricCPU(Context ctx) {
        final FileInputStream fis;
        try {
            fis = ctx.openFileInput(HISTORIC_CPU);
        } catch (FileNotFoundException e) {
            // null means no earlier sample exists yet, for example on the first run or after
            // initClear, so no usage delta can be computed.
            return null;
        }
        return SysCpuInfo.getHistoricCpu(fis);
    }

    /** save current CPU usage numbers */
    public static void updateFSCpu(Context ctx, SysCpuInfo.SysData historicCpu, SysCpuInfo.SysData sysData) {
        // Both samples must be non-null. The deltas are built before the file is opened, so an
        // exception here leaves the old percents line untouched.
        CharSequence percents = writePercents(historicCpu, sysData);

        PrintStream ps = null;
        try {
            final FileOutputStream fos = ctx.openFileOutput(CURRENT_CPU_FILE, Context.MODE_PRIVATE);
            ps = new PrintStream(fos);
            ps.println(percents.toString());
        } catch (FileNotFoundException e) {
            // If the file cannot be opened, nothing is written and the method returns quietly.
            return;
        } finally {
            BaseUtil.closeStream(ps);
        }
    }

    private static StringBuilder writePercents(SysCpuInfo.SysData historicCpu, SysCpuInfo.SysData sysData) {
        // Each field is the counter growth between the two samples, and tickCount becomes the
        // total elapsed ticks that getCpuPercents divides by. For example, user 1000→1300 and
        // tickCount 5000→6000 give 300 and 1000.
        long user = sysData.user - historicCpu.user;
        long nice = sysData.nice - historicCpu.nice;
        long kernel = sysData.kernel - historicCpu.kernel;
        long idle = sysData.idle - historicCpu.idle;
        long ioWait = sysData.ioWait - historicCpu.ioWait;
        long irq = sysData.irq - historicCpu.irq;
        long softIrq = sysData.softIrq - historicCpu.softIrq;
        long count = sysData.tickCount - historicCpu.tickCount;
        final StringBuilder sb = new StringBuilder();
        // The field order user, nice, kernel, idle, ioWait, irq, softIrq, count must match the
        // indexes 0 to 7 that parsePercents reads.
        sb.append(user).append(" ");
        sb.append(nice).append(" ");
        sb.append(kernel).append(" ");
        sb.append(idle).append(" ");
        sb.append(ioWait).append(" ");
        sb.append(irq).append(" ");
        sb.append(softIrq).append(" ");
        sb.append(count);
        return sb;
    }

    /** display what the current cpu is reading as a percentage */
    public static CharSequence getCpuPercents(Context ctx) {
        final CharSequence ret;
        BufferedReader reader = null;
        try {
            FileInputStream fis = ctx.openFileInput(CURRENT_CPU_FILE);
            // A 48-char buffer is enough for a typical line; readLine still refills the buffer if
            // the line is longer.
            reader = new BufferedReader(new InputStreamReader(fis), 6 * 8);
            String next = reader.readLine();

            if (next == null) {
                // An empty file is reported with the same "not ready" text as a missing file.
                ret = ctx.getText(R.string.notReady);
            } else {
                // The parsed SysData holds deltas rather than raw counters, so each field divided
                // by tickCount is that category's share of elapsed time.
                SysCpuInfo.SysData data = parsePercents(next);
                NumberFormat format = NumberFormat.getPercentInstance();
                // With one fraction digit, a user delta of 300 out of a tickCount delta of 1000
                // gives 0.3, formatted as 30.0% in the default locale's style.
                format.setMinimumFractionDigits(1);
                ret = "User " + format.format(data.user / (double) data.tickCount) //
                        + " Nice " + format.format(data.nice / (double) data.tickCount) //
                        + " System " + format.format(data.kernel / (double) data.tickCount) //
                        + "\nIdle " + format.format(data.idle / (double) data.tickCount) //
                        + " IO " + format.format(data.ioWait / (double) data.tickCount) //
                        + " IRQ " + format.format(data.irq / (double) data.tickCount) //
                        + " softIRQ " + format.format(data.softIrq / (double) data.tickCount);
            }
        } catch (FileNotFoundException e) {
            // There is no percents file until updateFSCpu has run, or after initClear deleted it.
            return ctx.getText(R.string.notReady);
        } catch (IOException e) {
            return ctx.getText(R.string.error);
        } finally {
            // The reader wraps fis, so closing it releases the file; the reader stays null if
            // opening failed.
            BaseUtil.closeStream(reader);
        }
        return ret;
    }

    private static SysCpuInfo.SysData parsePercents(String next) {
        // Expects exactly the eight space-separated longs written by writePercents; fewer fields
        // make the index access throw.
        String[] split = next.split(" ");
        final SysCpuInfo.SysData ret = new SysCpuInfo.SysData();
        ret.user = Long.parseLong(split[0]);
        ret.nice = Long.parseLong(split[1]);
        ret.kernel = Long.parseLong(split[2]);
        ret.idle = Long.parseLong(split[3]);
        ret.ioWait = Long.parseLong(split[4]);
        ret.irq = Long.parseLong(split[5]);
        ret.softIrq = Long.parseLong(split[6]);
        ret.tickCount = Long.parseLong(split[7]);
        return ret;
    }

    /**
     * To preserve data about the last cycle, <br>
     * thigs like, how busy the device was doing, when was it last ran, etc<br>
     * 
     **/
    public static void updateDBStats(Context ctx, Stats stats,
            SQLiteDatabase writableDatabase) {
        // Maps each Stats field to its stats column. cpu_idle is written here, but readStats does
        // not read it back.
        ContentValues cv = new ContentValues();
        cv.put("bg_consumed", stats.bgPct);
        cv.put("cpu_idle", stats.idleNess);
        cv.put("cpu_off", stats.sleepTime);
        cv.put("last_run", stats.currentRun);
        cv.put("mem", stats.readMemInfo);
        cv.put("app_count", stats.appCount);

        // The where clause "1" matches every row, so after the insert the stats table holds only
        // this cycle's row.
        writableDatabase.delete("stats", "1", null);
        writableDatabase.insert("stats", null, cv);
    }

    /** the stats for the last cycle */
    public static Stats readStats(Context ctx) {
        Stats ret = null;
        // Reads through the application's database instead of taking a handle like updateDBStats
        // does.
        SQLiteDatabase db = getDb(ctx);
        Cursor cursor = db.query("stats", new String[] {
                "bg_consumed", "cpu_off", "last_run", "mem",
                "app_count"
        }, null, null, null, null, null);

        if (cursor != null) {
            // No stored row yields null, so callers must handle a missing previous cycle.
            if (cursor.getCount() == 0) {
                cursor.close();
            } else {
                cursor.moveToFirst();
                long sleepTime = cursor.getLong(cursor.getColumnIndex("cpu_off"));
                // Integer division by 1000 scales down the stored value and drops the remainder;
                // for example, 65999 becomes 65.
                sleepTime = sleepTime / 1000;
                double bg = cursor.getDouble(cursor.getColumnIndex("bg_consumed"));
                long lastRan = cursor.getLong(cursor.getColumnIndex("last_run"));
                String mem = cursor.getString(cursor.getColumnIndex("mem"));
                int appCount = cursor.getInt(cursor.getColumnIndex("app_count"));
                cursor.close();
                // idleNess is passed as 0 because cpu_idle is not in the query's projection.
                ret = new Stats(lastRan, sleepTime, 0, bg, mem, appCount);
            }
        }
        return ret;
    }

    /** save cpu data we found when we ran */
    public static HashMap<String, Long> saveDBCurrentCpuUsage(Context ctx,
            HashMap<String, CpuPersistData> data, long writeTime,
            SQLiteDatabase writableDatabase) {
        // Returns a map from every passed process name to its processList _id. As a side effect,
        // names already in processList are removed from the caller's data map.
        WatchdogApp theApp = getApp(ctx);
        // The values are copied before data is pruned, so every process, known or new, still gets
        // a cpu_usage row below.
        ArrayList<CpuPersistData> listData = new ArrayList<CpuPersistData>(data.values());

        // Starts with all names; after new names are subtracted, it holds the rows that need
        // last_used refreshed.
        HashSet<String> procsToUpdateLastSeen = new HashSet<String>(data.keySet());

        HashMap<String, Long> nameToIdMap = getCurrentProcList(writableDatabase,
                procsToUpdateLastSeen);
        // Removing the names found in processList leaves data holding only processes that have no
        // row yet.
        data.keySet().removeAll(nameToIdMap.keySet());

        if (!data.isEmpty()) {
            // now there are only new rows
            for (Map.Entry<String, CpuPersistData> entry : data.entrySet()) {
                String name = entry.getKey();
                ContentValues forInsert = new ContentValues();
                forInsert.put("processName", name);
                forInsert.put("displayName", theApp.getHelper().getName(name));
                forInsert.put("first_seen", writeTime);
                forInsert.put("last_used", writeTime);
                // The system flag is decided once, at first sight, from the helper and the process
                // importance, and it is not updated later.
                forInsert.put("is_system", theApp.getHelper().isSysemProcess(name, entry.getValue().importance) ? TRUE : FALSE);
                // insert returns the new row id, or -1 on failure, which becomes this name's
                // proc_fk below.
                long insert = writableDatabase.insert("processList", null, forInsert);
                nameToIdMap.put(name, insert);
            }
            // Freshly inserted names already carry last_used = writeTime, so the update loop skips
            // them.
            procsToUpdateLastSeen.removeAll(data.keySet());
        }

        if (!procsToUpdateLastSeen.isEmpty()) {
            ArrayList<String> thelist = new ArrayList<String>(procsToUpdateLastSeen);
            for (int i = 0; i < thelist.size(); i++) {
                String key = thelist.get(i);
                ContentValues cv = new ContentValues();
                cv.put("last_used", writeTime);
                cv.put("displayName", theApp.getHelper().getName(key));
                // Existing rows are matched by name, and their display name is refreshed together
                // with last_used.
                writableDatabase.update("processList", cv, "processName=?", new String[] {
                    key
                });
            }
        }

        // cpu_usage keeps only the latest cycle, so it is emptied before the new rows go in.
        writableDatabase.delete("cpu_usage", "1", null);

        for (int i = 0; i < listData.size(); i++) {
            CpuPersistData curData = listData.get(i);
            ContentValues forInsert = new ContentValues();
            // Every name in listData is in nameToIdMap, either looked up earlier or inserted
            // above.
            forInsert.put("proc_fk", nameToIdMap.get(curData.processName));
            forInsert.put("importance", curData.importance);
            forInsert.put("cpu", curData.cpuTotal);
            forInsert.put("cpu_sys", curData.cpuSystem);
            forInsert.put("cpu_usr", curData.cpuUser);
            forInsert.put("mem", curData.memRss);
            forInsert.put("mem_shr", curData.memShared);
            forInsert.put("mem_eff", curData.memEffective);
            forInsert.put("starttime", curData.startTime);

            writableDatabase.insert("cpu_usage", null, forInsert);
        }
        return nameToIdMap;
    }

    private static String makeInClause(String column, int count) {
        // Builds a placeholder list matching the argument count; for example, ("processName", 3)
        // gives "processName in (?,?,?)" and a count of 1 gives "processName in (?)".
        StringBuilder sb = new StringBuilder(column);
        sb.append(" in (?");
        for (int i = 1; i < count; i++) {
            sb.append(",?");
        }
        sb.append(")");
        return sb.toString();
    }

    private static HashMap<String, Long> getCurrentProcList(SQLiteDatabase writableDatabase,
            HashSet<String> procsToUpdateLastSeen) {
        // look up the ids in batches of five process names per query
        final HashMap<String, Long> ret = new HashMap<String, Long>();

        // Twelve names give loops 2 and remain 2: two queries of five names each, then one query
        // of two.
        int loops = procsToUpdateLastSeen.size() / 5;
        int remain = procsToUpdateLastSeen.size() % 5;

        // HashSet order is arbitrary, but this copy is fixed, so the subList ranges split it into
        // non-overlapping batches.
        ArrayList<String> thelist = new ArrayList<String>(procsToUpdateLastSeen);
        String inClause = makeInClause("processName", 5);
        // Reused for every full batch: a subList of exactly five fits, so toArray fills this array
        // in place instead of allocating.
        String[] bufferHolder = new String[5];

        Cursor cursor;
        for (int i = 0; i < loops; i++) {
            cursor = writableDatabase.query("processList", new String[] {
                    "_id", "processName"
            }, inClause, thelist.subList(i * 5, i * 5 + 5).toArray(bufferHolder), null, null, null);
            if (cursor != null) {
                // On an empty result moveToFirst leaves the cursor after the last row, so the
                // while loop does not run.
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    // Names not in processList produce no entry, which is how the caller tells new
                    // processes apart.
                    ret.put(cursor.getString(cursor.getColumnIndex("processName")), cursor.getLong(cursor.getColumnIndex("_id")));
                    cursor.moveToNext();
                }
                cursor.close();
            }
        }
        if (remain != 0) {
            // The last query needs a clause with exactly remain placeholders so the placeholder
            // count matches the number of bound arguments.
            inClause = makeInClause("processName", remain);
            List<String> remainList = thelist.subList(loops * 5, loops * 5 + remain);
            cursor = writableDatabase.query("processList", new String[] {
                    "_id", "processName"
            }, inClause, remainList.toArray(new String[remain]), null, null, null);
            if (cursor != null) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    ret.put(cursor.getString(cursor.getColumnIndex("processName")), cursor.getLong(cursor.getColumnIndex("_id")));
                    cursor.moveToNext();
                }
                cursor.close();
            }
        }
        return ret;
    }

    /** save the current process counters so we know when they are idle */
    public static void saveDBCurrentProcCounters(SparseArray<ProcCpuInfo.ProcData> procCpu,
            SQLiteDatabase writableDatabase) {
        // The pids table is replaced wholesale with the current snapshot; getDBHistoricProcessCPU
        // reads it back as the previous counters.
        writableDatabase.delete("pids", "1", null);
        for (int i = 0; i < procCpu.size(); i++) {
            ProcCpuInfo.ProcData curData = procCpu.valueAt(i);
            ContentValues forInsert = new ContentValues();
            forInsert.put("pid", curData.pid);
            forInsert.put("kernel", curData.kernel);
            forInsert.put("user", curData.user);
            forInsert.put("name", curData.name);
            forInsert.put("importance", curData.importance);

            writableDatabase.insert("pids", null, forInsert);
        }
    }

    /** record an alert for this process */
    public static void persistDBAlert(SQLiteDatabase writableDatabase, long procId, long date, Double lastCpu,
            String dispName, String pName, int importance, boolean sysProc) {
        ContentValues forInsert = new ContentValues();
        forInsert.put("proc_fk", procId);
        forInsert.put("pName", pName);
        forInsert.put("display", dispName);
        // lastCpu is a boxed Double, so a null value is stored as SQL NULL.
        forInsert.put("last_cpu", lastCpu);
        forInsert.put("date", date);
        forInsert.put("imp", importance);
        forInsert.put("is_system", sysProc ? TRUE : FALSE);
        // Alerts are only appended; nothing in this class deletes from the alerts table.
        writableDatabase.insert("alerts", null, forInsert);
    }

    /** get the list of processes and the data we think they might have from last time */
    public static SparseArray<ProcCpuInfo.ProcData> getDBHistoricProcessCPU(Context ctx,
            SQLiteDatabase writableDatabase) {
        ProcCpuInfo.ProcData data;
        Cursor cursor = writableDatabase.query("pids", new String[] {
                "pid", "user", "kernel", "name", "importance"
        }, null, null, null, null, null);

        SparseArray<ProcCpuInfo.ProcData> ret;
        if (cursor != null) {
            // Pre-sized to the row count, since each row becomes one entry.
            ret = new SparseArray<ProcCpuInfo.ProcData>(cursor.getCount());
            boolean moveToFirst = cursor.moveToFirst();
            if (moveToFirst) {
                for (; !cursor.isAfterLast(); cursor.moveToNext()) {
                    int pid = cursor.getInt(cursor.getColumnIndex("pid"));
                    int user = cursor.getInt(cursor.getColumnIndex("user"));
                    int kernel = cursor.getInt(cursor.getColumnIndex("kernel"));
                    String name = cursor.getString(cursor.getColumnIndex("name"));
                    int imp = cursor.getInt(cursor.getColumnIndex("importance"));

                    // Only pid, user, kernel, name and importance are stored in pids, so the other
                    // constructor values are zeros.
                    data = new ProcCpuInfo.ProcData(pid, user, kernel, 0, name,
                            0L);
                    data.importance = imp;
                    // Entries are keyed by pid; if two rows share a pid, the later row replaces
                    // the earlier one.
                    ret.put(pid, data);
                }

            }
            cursor.close();
        } else {
            // A null cursor yields an empty array rather than null, so callers can iterate without
            // a check.
            ret = new SparseArray<ProcCpuInfo.ProcData>();
        }
        return ret;
    }

    /**
     * Holder for one processList row, filled by getProcInfo.
     */
    public static class ProcInfo {
        public String procName;
        public boolean systemProc;
        public long firstSeen;
        public long lastUsed;
        public long id;
        public String displayName;
    }

    /**
     * Holder for one stats row; updateDBStats writes it and readStats rebuilds it.
     */
    public static class Stats {
        public long currentRun;
        public long sleepTime;
        public double idleNess;
        public double bgPct;
        public String readMemInfo;
        public int appCount;

        public Stats(long lastRan, long sleepTime, double idle, double bgPct, String memInfo, int appCount) {
            // The constructor's lastRan argument is stored as currentRun, which updateDBStats
            // writes to last_run.
            this.currentRun = lastRan;
            this.sleepTime = sleepTime;
            this.idleNess = idle;
            this.bgPct = bgPct;
            this.readMemInfo = memInfo;
            this.appCount = appCount;
        }
    }

    public static void removeCpuProc(Context ctx, long procId) {
        // Deletes only this process's current cpu_usage rows; its processList row and list flags
        // remain.
        SQLiteDatabase db = getDb(ctx);
        db.delete("cpu_usage", "proc_fk=?", new String[] {
            Long.toString(procId)
        });
    }

    /** the names of whitelisted processes */
    public static HashSet<String> getWhiteList(Context ctx,
            SQLiteDatabase writableDatabase) throws SQLException {
        // Returns the names of processList rows whose whitelist flag equals TRUE, as set by
        // addWhiteList.
        Cursor mCursor = writableDatabase.query("processList", new String[] {
            "processName"
        }, "is_whitelist=1", null, null, null, null);
        HashSet<String> ret = new HashSet<String>();

        if (mCursor != null) {
            boolean moveToFirst = mCursor.moveToFirst();
            if (moveToFirst) {
                for (; !mCursor.isAfterLast(); mCursor.moveToNext()) {
                    ret.add(mCursor.getString(mCursor.getColumnIndex("processName")));
                }
            }
            mCursor.close();
        }
        return ret;
    }

    /** blacklisted processes with their thresholds as fractions; null in the lite version */
    public static HashMap<String, Double> getBlackList(Context ctx,
            SQLiteDatabase writableDatabase) throws SQLException {
        WatchdogApp app = getApp(ctx);
        // The lite build returns null instead of an empty map, so callers must check for null.
        if (app.isLite()) {
            return null;
        }
        Cursor mCursor = writableDatabase.query("processList", new String[] {
                "processName",
                "blacklist_thresh"
        }, "is_blacklist=1", null, null, null, null);
        HashMap<String, Double> ret = new HashMap<String, Double>();
        if (mCursor != null) {
            boolean moveToFirst = mCursor.moveToFirst();
            if (moveToFirst) {
                for (; !mCursor.isAfterLast(); mCursor.moveToNext()) {
                    String pname = mCursor.getString(mCursor.getColumnIndex("processName"));
                    // Thresholds are stored as whole percents by addBlackList and turned into
                    // fractions here; for example, 25 becomes 0.25.
                    Double val = mCursor.getDouble(mCursor.getColumnIndex("blacklist_thresh")) / 100d;
                    ret.put(pname, val);
                }
            }
            mCursor.close();
        }
        return ret;
    }

    /** clear the stored stats, cpu usage and cpu files */
    public static void initClear(Context ctx, SQLiteDatabase writableDatabase) {
        // Only stats, cpu_usage and the three files are cleared. processList, pids and alerts
        // stay, so list settings survive. Afterwards getLastRun returns -1, getFSHistoricCPU
        // returns null and getCpuPercents reports not ready.
        writableDatabase.delete("stats", "1", null);
        writableDatabase.delete("cpu_usage", "1", null);
        ctx.deleteFile(CURRENT_CPU_FILE);
        ctx.deleteFile(HISTORIC_CPU);
        ctx.deleteFile(CYCLE_FILE);
    }

    /** all the interesting proc data we store about the process. */
    public static ProcInfo getProcInfo(Context ctx, long id) {
        ProcInfo ret = null;
        SQLiteDatabase mDb = getDb(ctx);
        // A null projection selects every column, including those read below.
        Cursor cursor = mDb.query("processList", null, "_id=?", new String[] {
            Long.toString(id)
        }, null, null, null);
        if (cursor != null) {
            if (cursor.getCount() == 0) {
                cursor.close();
            } else {
                cursor.moveToFirst();
                ret = new ProcInfo();
                ret.id = id;
                ret.displayName = cursor.getString(cursor.getColumnIndex("displayName"));
                ret.procName = cursor.getString(cursor.getColumnIndex("processName"));
                ret.firstSeen = cursor.getLong(cursor.getColumnIndex("first_seen"));
                ret.lastUsed = cursor.getLong(cursor.getColumnIndex("last_used"));
                // Any stored value other than TRUE reads as a non-system process.
                ret.systemProc = cursor.getInt(cursor.getColumnIndex("is_system")) == TRUE;
                cursor.close();
            }
        }
        return ret;
    }

    /**
     * just a wrapper to get the db singleton
     */
    private static SQLiteDatabase getDb(Context ctx) {
        WatchdogApp theApp = getApp(ctx);
        return theApp.getWritableDatabase();
    }

    private static WatchdogApp getApp(Context ctx) {
        // The application context must be a WatchdogApp; any other type makes this cast throw
        // ClassCastException.
        return (WatchdogApp) ctx.getApplicationContext();
    }

    /**
     * One process's figures for a cycle, consumed by saveDBCurrentCpuUsage. Each field is written
     * to the cpu_usage column of a similar name. The Double fields are boxed and may be null.
     */
    public static class CpuPersistData {
        public String processName;
        public long startTime;
        public int importance;
        public Double cpuTotal;
        public Double cpuSystem;
        public Double cpuUser;
        public int memRss;
        public int memShared;
        public int memEffective;
    }

    public static Cursor queryCpu(Context ctx, String sort) {
        // Returns an open cursor that the caller must close. sort is passed through as the ORDER
        // BY clause, and null leaves the order unspecified.
        SQLiteDatabase db = getDb(ctx);
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(
                "processList pl join cpu_usage cpu on pl._id=cpu.proc_fk");
        Cursor c = qb.query(
                db,
                new String[] {
                        "pl._id",
                        "processName",
                        "cpu",
                        "mem_eff",
                        "starttime",
                        "importance",
                        "is_whitelist",
                        "is_blacklist", "blacklist_thresh",
                },
                null, null, null, null,
                sort);
        return c;
    }

    public static void addWhiteList(Context ctx, long procId) {
        // Sets the flag that getWhiteList reads; an unknown id matches no row and changes nothing.
        ContentValues cv = new ContentValues();
        cv.put("is_whitelist", TRUE);
        SQLiteDatabase mDb = getDb(ctx);
        mDb.update("processList", cv, "_id=?", new String[] {
            Long.toString(procId)
        });
    }

    public static int getBlackListPerc(Context ctx, long procId) {
        SQLiteDatabase mDb = getDb(ctx);
        Cursor cursor = mDb.query("processList", new String[] {
            "blacklist_thresh"
        }, "_id=?", new String[] {
            Long.toString(procId)
        }, null, null, null, null);
        // 0 is returned when no row matches the id.
        int ret = 0;
        if (cursor != null) {
            if (cursor.getCount() == 0) {
                cursor.close();
            } else {
                cursor.moveToFirst();
                // This is the whole-percent value as stored, not the fraction that getBlackList
                // returns.
                ret = cursor.getInt(cursor.getColumnIndex("blacklist_thresh"));
                cursor.close();
            }
        }
        return ret;
    }

    public static void addBlackList(Context ctx, long procId, int perc) {
        ContentValues cv = new ContentValues();
        cv.put("is_blacklist", TRUE);
        // The flag and threshold are set in a single update; perc is a whole percent, so 25 is
        // later read back by getBlackList as 0.25.
        cv.put("blacklist_thresh", perc);
        SQLiteDatabase mDb = getDb(ctx);
        mDb.update("processList", cv, "_id=?", new String[] {
            Long.toString(procId)
        });
    }

    public static void removeWhiteList(Context ctx, long procId) {
        ContentValues cv = new ContentValues();
        // Only the flag changes; the row and its other settings are kept.
        cv.put("is_whitelist", FALSE);
        SQLiteDatabase mDb = getDb(ctx);
        mDb.update("processList", cv, "_id=?", new String[] {
            Long.toString(procId)
        });
    }

    public static void removeBlackList(Context ctx, long procId) {
        ContentValues cv = new ContentValues();
        // The flag is cleared but blacklist_thresh stays, so getBlackListPerc still returns the
        // last threshold.
        cv.put("is_blacklist", FALSE);
        SQLiteDatabase mDb = getDb(ctx);
        mDb.update("processList", cv, "_id=?", new String[] {
            Long.toString(procId)
        });
    }
}
