package com.garsaro.watchdog.library;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.util.Log;

import com.garsaro.watchdog.library.content.DatabaseHelper;
import com.garsaro.watchdog.library.util.PackageHelper;

import java.io.File;

import org.acra.ACRA;
import org.acra.ErrorReporter;
import org.acra.sender.EmailIntentSender;

/**
 * Owns the one writable database shared by activities and the widget. Subclasses only supply
 * isLite.
 */
abstract public class WatchdogApp extends Application {

	private static final String TAG = "com.garsaro.watchdog";

	private PackageHelper helper;

	private SQLiteDatabase writableDatabase;

	/**
	 * Tells whether this build is Watchdog Lite.
	 * 
	 * @return whether this is lite or not
	 */
	public abstract boolean isLite();

	public PackageHelper getHelper() {
		return helper;
	}

	public SQLiteDatabase getWritableDatabase() {
		return writableDatabase;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// ACRA INITIALIZER
		ACRA.init(this);
		// Send error reports through our own sender
		EmailIntentSender yourSender = new EmailIntentSender(this);
		ErrorReporter.getInstance().setReportSender(yourSender);

		helper = new PackageHelper(this);

		DatabaseHelper myDB = new DatabaseHelper(this);

		// A corrupt database file is deleted and reopened once. A second corruption error on the
		// retry is not caught and propagates out of onCreate.
		try {
			writableDatabase = myDB.getWritableDatabase();
		} catch (SQLiteDatabaseCorruptException dbe) {
			Log.e(TAG, "Database corrupted, re-creating");
			deleteDB();
			writableDatabase = myDB.getWritableDatabase();
		}
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		writableDatabase.close();
		// After this, getWritableDatabase returns null.
		writableDatabase = null;
	}

	private void deleteDB() {
		// Only helps if this name matches the file DatabaseHelper opens; otherwise the retry meets
		// the same corrupt file.
		File dbFile = getDatabasePath("watchdog");
		// Make sure we got a valid File handle, and it exists.
		if (dbFile != null && dbFile.exists()) {
			dbFile.delete();
		}
	}
}
