/*
 * Keeps the statistics SQLite database at hpns/statistics.db under external storage, not in the
 * app's private database folder. It defines a single table that holds an app id key and a message
 * count column. onUpgrade drops and recreates the table; DbConnector.deleteAll also calls it to
 * empty the table. Only classes in this package can construct it, through DbConnector.
 */
package com.torlazo.hpe.statistics;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import com.torlazo.hpe.util.HpnsLog;

public class DatabaseHelper extends SQLiteOpenHelper {

	private static final String TAG = "DatabaseHelper";

	/**
	 * SQLiteOpenHelper opens an absolute path like this one directly, so opening the database
	 * depends on external storage being mounted.
	 */
	private static String getDbName() {
		String path = Environment.getExternalStorageDirectory()
				.getAbsolutePath()
				+ "/hpns/";
		return path + dbName;
	}

	// database stuff
	public final static String dbName = "statistics.db";

	public final static String tableName = "statistics";

	private final static int dbVersion = 1;

	public final static String KEY_APP_ID = "_appId";

	public final static String KEY_COUNT = "msgCount";

	DatabaseHelper(Context context) {
		super(context, getDbName(), null, dbVersion);
		HpnsLog.trace(TAG, "PN statistics | database helper init");
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		String create_statistics = "create table " + tableName + "("
				+ KEY_APP_ID + " integer primary key autoincrement, "
				+ KEY_COUNT + " text)";

		// A failure here is only logged and not rethrown, so opening the database does not fail
		// because of it.
		try {
			db.execSQL(create_statistics);
			HpnsLog.trace(TAG, "PN statistics | table:" + tableName+ " created");
		} catch (Exception e) {
			HpnsLog.error(TAG, "PN statistics | creat table:" + tableName+ " error");
		}

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		String drop = "drop table if exists " + tableName;
		db.execSQL(drop);
		HpnsLog.trace(TAG, "PN statistics | table:" + tableName+ " dropped");
		onCreate(db);
	}

}
