/*
 * Creates and migrates the app's SQLite database through SQLiteOpenHelper, which calls onCreate
 * for a fresh database and onUpgrade when the stored version is below DATABASE_VERSION. The
 * processList table keeps its rows across upgrades. The cpu_usage, alerts, pids and stats tables
 * are dropped and rebuilt by the dropTransient and addTransient pair on every upgrade, so their
 * rows are discarded. Upgrade blocks are ordered by version, and a database starting below 20
 * passes through all three of them in turn.
 */
package com.garsaro.watchdog.library.content;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The base database helper class for DB activities. The process list is kept across upgrades, the other tables are
 * transient and recreated on upgrade.
 * 
 */
public class DatabaseHelper extends SQLiteOpenHelper {

  public static final String DATABASE_NAME = "watchdog";
  /**
   * Raising this number makes SQLiteOpenHelper call onUpgrade on existing databases; the version
   * blocks in onUpgrade cover old versions below 23.
   */
  static final int DATABASE_VERSION = 23;

  public static final String PROCESS_LIST_TABLE = "processList";
  /**
   * processName is unique, which the upgrade's insert or ignore relies on to skip names already
   * present; the column order equals the version-20 table plus the three columns added in the
   * version-22 step.
   */
  private static final String PROCESS_LIST_CREATE = "create table " + PROCESS_LIST_TABLE + " (_id integer primary key autoincrement, processName text unique not null, displayName text not null, first_seen integer, last_used integer, is_system integer, is_whitelist integer, is_blacklist integer,blacklist_thresh integer);";

  public static final String ALERT_TABLE = "alerts";
  private static final String ALERT_CREATE = "create table " + ALERT_TABLE + " (_id integer primary key autoincrement, pName text not null, display text not null, last_cpu integer,imp integer, alert_count integer, date integer, is_system integer, proc_fk integer);";

  public static final String CPU_TABLE = "cpu_usage";
  private static final String CPU_CREATE = "create table " + CPU_TABLE + " (_id integer primary key autoincrement, proc_fk integer, cpu integer,cpu_usr integer, cpu_sys integer,mem integer, mem_shr integer, mem_eff integer, importance integer, systemProc integer,starttime long);";

  public static final String PID_TABLE = "pids";
  /**
   * pid is unique, so inserting a pid that is already stored fails unless the insert resolves the
   * conflict.
   */
  private static final String PID_CREATE = "create table " + PID_TABLE + " (_id integer primary key autoincrement, pid integer unique not null, name text, user integer,kernel integer, importance integer);";

  public static final String STATS_TABLE = "stats";
  private static final String STATS_CREATE = "create table " + STATS_TABLE + " (_id integer primary key autoincrement, bg_consumed integer, mem text,cpu_off integer,cpu_idle integer,last_run integer, app_count integer);";

  /**
   * Standard ctor for the base DatabaseHelper
   * 
   * @param context app context to use when calling into the db
   */
  public DatabaseHelper(Context context) {
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    db.execSQL(PROCESS_LIST_CREATE);
    // Indexes processName, the column KEY_PNAME names; the version-22 upgrade step drops and
    // rebuilds this same index.
    db.execSQL("CREATE INDEX " + PROCESS_LIST_TABLE + "_idx ON " + PROCESS_LIST_TABLE + "(" + WatchDB.ProcessList.KEY_PNAME + ");");
    addTransient(db);
  }

  private void addTransient(SQLiteDatabase db) {
    db.execSQL(CPU_CREATE);
    db.execSQL(ALERT_CREATE);
    db.execSQL(PID_CREATE);
    db.execSQL(STATS_CREATE);
  }

  private void dropTransient(SQLiteDatabase db) {
    // IF EXISTS keeps each drop from failing when that table is absent.
    db.execSQL("DROP TABLE IF EXISTS " + CPU_TABLE);
    db.execSQL("DROP TABLE IF EXISTS " + ALERT_TABLE);
    db.execSQL("DROP TABLE IF EXISTS " + PID_TABLE);
    db.execSQL("DROP TABLE IF EXISTS " + STATS_TABLE);
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // Transient tables are rebuilt on every upgrade regardless of oldVersion, so their rows are
    // lost; the process list is never dropped here.
    dropTransient(db);
    addTransient(db);

    /*
     * older versions: create the base process list and copy the old "whiltelist" table into a new whitelist table
     */
    if (oldVersion < 20) {
      // Creates processList with only the version-20 columns; the next block adds is_whitelist,
      // is_blacklist and blacklist_thresh, giving the same column order as PROCESS_LIST_CREATE.
      db.execSQL("create table " + PROCESS_LIST_TABLE + " (_id integer primary key autoincrement, processName text unique not null, displayName text not null, first_seen integer, last_used integer, is_system integer);");
      db.execSQL("create table whitelist(_id integer primary key autoincrement, pName text not null,  display text not null);");
      // Copies rows by position with select *, so the source table must have exactly the three
      // columns of whitelist.
      db.execSQL("insert into whitelist select * from whiltelist;");
      oldVersion = 20;
    }

    /*
     * adds whitelist, blacklist and blacklist threshold columns to processList, recreates the processName index, moves
     * the whitelist table into processList and removes the whitelist table
     */
    if (oldVersion < 22) {
      db.execSQL("alter table " + PROCESS_LIST_TABLE + " add column " + WatchDB.ProcessList.KEY_IS_WHITELIST + " integer;");
      db.execSQL("alter table " + PROCESS_LIST_TABLE + " add column " + WatchDB.ProcessList.KEY_IS_BLACKLIST + " integer;");
      db.execSQL("alter table " + PROCESS_LIST_TABLE + " add column " + WatchDB.ProcessList.KEY_BLACKLIST_THRESHOLD + " integer;");
      db.execSQL("drop INDEX if exists " + PROCESS_LIST_TABLE + "_idx;");
      db.execSQL("CREATE INDEX " + PROCESS_LIST_TABLE + "_idx ON " + PROCESS_LIST_TABLE + "(" + WatchDB.ProcessList.KEY_PNAME + ");");
      // Because processName is unique, insert or ignore skips whitelisted names already in
      // processList; new rows get only the name and display, and their other columns stay null.
      db.execSQL("insert or ignore into " + PROCESS_LIST_TABLE + " (" + WatchDB.ProcessList.KEY_PNAME + ", " + WatchDB.ProcessList.KEY_DISPLAY + ") select pName, display from whitelist;");
      // Sets both flags to 0 on every row first, so the next statement raises only whitelisted
      // names to 1; without this step the other rows would keep null flags.
      db.execSQL("update " + PROCESS_LIST_TABLE + " set " + WatchDB.ProcessList.KEY_IS_BLACKLIST + "=0, " + WatchDB.ProcessList.KEY_IS_WHITELIST + "=0;");
      db.execSQL("update " + PROCESS_LIST_TABLE + " set " + WatchDB.ProcessList.KEY_IS_WHITELIST + "=1 where " + WatchDB.ProcessList.KEY_PNAME + " in(select pname from whitelist);");
      // Dropped only after its names have been copied and flagged by the statements above.
      db.execSQL("drop table whitelist;");
      oldVersion = 22;
    }
    
    // remove the old "whiltelist" table
    if (oldVersion < 23) {
      // Databases that went through the first block also reach this step, since oldVersion is then
      // 22, so the table they copied from is removed here too.
      db.execSQL("drop table if exists whiltelist;");
    }
    
  }


}
