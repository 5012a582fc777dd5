/*
 * Holds the table and column names used to build and query the database that DatabaseHelper
 * creates, with one nested constant class per table plus a ready-made join clause. Each string has
 * to equal the column name in the matching CREATE statement, because SQL built from these
 * constants is only checked when it runs.
 */
package com.garsaro.watchdog.library.content;

import android.provider.BaseColumns;

/**
 * This class holds names for the Watchdog DB
 * 
 */
public class WatchDB {

  /**
   * Table to hold process names
   * 
   */
  public static final class ProcessList implements BaseColumns {
    /**
     * The private constructor keeps this class from being instantiated; it only carries constants.
     */
    private ProcessList() {}

    /**
     * Same value as BaseColumns._ID, the autoincrement key declared by every table here.
     */
    public static final String PROC_ID = "_id";
    public static final String KEY_PNAME = "processName";
    public static final String KEY_DISPLAY = "displayName";
    public static final String KEY_FIRST_SEEN = "first_seen";
    public static final String KEY_LAST_USED = "last_used";
    public static final String KEY_IS_SYSTEM = "is_system";
    public static final String KEY_IS_WHITELIST = "is_whitelist";
    public static final String KEY_IS_BLACKLIST = "is_blacklist";
    public static final String KEY_BLACKLIST_THRESHOLD = "blacklist_thresh";
  }

  /**
   * Table to hold alerts about process names
   * 
   */
  public static final class Alerts implements BaseColumns {
    private Alerts() {}

    public static final String ALERT_ID = "_id";
    public static final String KEY_PNAME = "pName";
    public static final String KEY_DNAME = "display";
    public static final String KEY_LAST = "last_cpu";
    public static final String KEY_IMPORTANCE = "imp";
    /**
     * Maps to the alerts column named date.
     */
    public static final String KEY_LAST_RUN = "date";
    public static final String KEY_IS_SYSTEM = "is_system";
    public static final String KEY_PROC_ID = "proc_fk";
  }

  /**
   * FROM clause that joins processList as pl to cpu_usage as cpu, pairing each process row with
   * its usage rows through proc_fk. Both tables have an _id column, so a query over this join has
   * to prefix it with pl. or cpu.
   */
  public static final String JOIN = DatabaseHelper.PROCESS_LIST_TABLE + " pl join " + DatabaseHelper.CPU_TABLE + " cpu on pl." + WatchDB.ProcessList.PROC_ID + "=cpu." + WatchDB.CpuUsage.KEY_P_ID;

  public static final class CpuUsage implements BaseColumns {
    private CpuUsage() {}

    public static final String CPU_ID = "_id";
    /**
     * Holds the processList _id of the measured process; JOIN matches on it.
     */
    public static final String KEY_P_ID = "proc_fk";
    public static final String KEY_CPU = "cpu";
    public static final String KEY_MEM = "mem";
    public static final String KEY_CPU_USR = "cpu_usr";
    public static final String KEY_CPU_SYS = "cpu_sys";
    public static final String KEY_MEM_SHARED = "mem_shr";
    public static final String KEY_MEM_EFFECTIVE = "mem_eff";
    public static final String KEY_IMP = "importance";
    public static final String KEY_SYS_PROC = "systemProc";
    public static final String KEY_STARTTIME = "starttime";
  }

  /**
   * Hold pids by time
   * 
   */
  public static final class Pids implements BaseColumns {
    private Pids() {}

    public static final String PID_ID = "_id";
    public static final String KEY_PID = "pid";
    public static final String KEY_USER = "user";
    public static final String KEY_KERNEL = "kernel";
    public static final String KEY_NAME = "name";
    public static final String KEY_IMP = "importance";
  }

  /**
   * An extra table to store basic stats periodically.
   * 
   */
  public static final class Stats implements BaseColumns {
    private Stats() {}

    public static final String STAT_ID = "_id";
    public static final String KEY_CPU_BG = "bg_consumed";
    /**
     * Declared as text in STATS_CREATE, unlike the other stats columns.
     */
    public static final String KEY_MEM = "mem";
    public static final String KEY_CPU_OFF = "cpu_off";
    public static final String KEY_CPU_IDLE = "cpu_idle";
    public static final String KEY_LAST_RUN = "last_run";
    public static final String KEY_APP_COUNT = "app_count";
  }





}
