/*
 * Wraps the statistics database for reading and updating per-app message counts. getConnection
 * keeps created connectors in a static list and hands back the first one. The database handle is
 * static, so it is shared by every instance and by the static getCount, which therefore needs an
 * earlier getConnection call. getCount and update each read the stored count plus one; update also
 * writes that value back. deleteAll empties the table by dropping and recreating it.
 */
package com.torlazo.hpe.statistics;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.torlazo.hpe.util.HpnsLog;

import java.util.Vector;

public class DbConnector {

	private static final String TAG = "DbConnector";
	
	/**
	 * Shared by all instances; getConnection reopens it when it is null or closed, for example
	 * after close().
	 */
	private static SQLiteDatabase db = null;

	private DatabaseHelper mDatabaseHelper;

	private static Vector<DbConnector> connects = new Vector<DbConnector>();

	private DbConnector(Context context) {
		try {
			mDatabaseHelper = new DatabaseHelper(context);
			db = mDatabaseHelper.getWritableDatabase();
			HpnsLog.trace(TAG, "PN statistics | db init");
		} catch (Exception e) {
			HpnsLog.error(TAG, "PN statistics | creat database: error");
		}
	}

	/**
	 * The context is used only when the list is empty. Later calls ignore it and return the cached
	 * connector.
	 */
	public synchronized static DbConnector getConnection(Context context) {
		// only the first cached connection is ever used
		for (DbConnector dbConnector : connects) {
			if (db == null || !db.isOpen()) {
				try {
					db = dbConnector.mDatabaseHelper.getWritableDatabase();
				} catch (Exception e) {
					HpnsLog.error(TAG, "PN statistics | getWritableDatabase error");
				}
				
			}
			return dbConnector;
		}

		DbConnector conn = new DbConnector(context);
		connects.add(conn);
		return conn;
	}

	public synchronized void close() {
		if (mDatabaseHelper != null) {
			mDatabaseHelper.close();
		}
	}

	public synchronized long insertCount(String appId, int count) {

		ContentValues cv = new ContentValues();
		cv.put(DatabaseHelper.KEY_APP_ID, appId);
		cv.put(DatabaseHelper.KEY_COUNT, count);
		return db.insert(DatabaseHelper.tableName, null, cv);

	}
	
	public synchronized static int getCount(String appId) {
		// Returns -1 when appId has no row; otherwise it returns the stored count plus one, e.g. 3
		// stored gives 4, which is the same value update would write.
		int count = -1;
		Cursor cur = db.query(DatabaseHelper.tableName, new String[] {
				DatabaseHelper.KEY_APP_ID, DatabaseHelper.KEY_COUNT },
				DatabaseHelper.KEY_APP_ID + " = ?", new String[] { appId },
				null, null, null);
		if (cur != null) {
			if (cur.moveToNext()) {
				count = cur.getInt(cur
						.getColumnIndex(DatabaseHelper.KEY_COUNT)) + 1;
			}
			cur.close();
		}
		HpnsLog.trace(TAG, "PN statistics |  getCount get count : " + count);
		return count;

	}
	

	public synchronized Cursor queryAll() {
		String[] columns = { DatabaseHelper.KEY_APP_ID,
				DatabaseHelper.KEY_COUNT };
		Cursor cur = db.query(DatabaseHelper.tableName, columns, null, null,
				null, null, null);
		return cur;
		
	}

	public synchronized void update(String appId) {
		// With no row for appId the count stays -1 and the update matches no rows, so no row is
		// created; insertCount has to add the row first.
		int count = -1;
		ContentValues cv = new ContentValues();
		Cursor cur = db.query(DatabaseHelper.tableName, new String[] {
				DatabaseHelper.KEY_APP_ID, DatabaseHelper.KEY_COUNT },
				DatabaseHelper.KEY_APP_ID + " = ?", new String[] { appId },
				null, null, null);
		if (cur != null) {
			if (cur.moveToNext()) {
				count = cur.getInt(cur
						.getColumnIndex(DatabaseHelper.KEY_COUNT)) + 1;
			}
			cur.close();
		}
		HpnsLog.trace(TAG, "PN statistics |  update get count : " + count);
		cv.put(DatabaseHelper.KEY_APP_ID, appId);
		cv.put(DatabaseHelper.KEY_COUNT, count);
		String where = DatabaseHelper.KEY_APP_ID + "=?";
		db.update(DatabaseHelper.tableName, cv, where, new String[] { appId });
	}

	public synchronized void deleteAll() {
		if (mDatabaseHelper != null) {
			// Reuses onUpgrade, which drops and recreates the table, to clear every row; that
			// method ignores the version arguments.
			mDatabaseHelper.onUpgrade(db, 0, 0);
		}

	}

}
