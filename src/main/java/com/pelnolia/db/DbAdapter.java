/*
 * Opens the app's SQLite database, building its schema from a string resource of newline-separated
 * SQL statements inside one transaction. An upgrade first runs a second resource script, then
 * onCreate. It counts callers: each getReadableDatabase or getWritableDatabase call adds one, each
 * close removes one, and the real database is closed only when the count returns to zero, so every
 * get must be paired with a close.
 */
package com.pelnolia.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelnolia.MkLoopApp;
import com.pelnolia.R;
import com.pelnolia.util.MLog;

/**
 * 
 * Simple helper class to create the sqlite database
 * 
 */
public class DbAdapter extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "PelnoLiaDb";
	/**
	 * Raising this makes Android call onUpgrade, which runs the update script and then recreates
	 * the schema.
	 */
	private static final int DATABASE_VERSION = 2;
	protected final Context mContext;
	/**
	 * Number of get calls not yet matched by a close; guarded by referenceCountLock.
	 */
	private int referenceCount = 0;
	private Object referenceCountLock = new Object();
	protected MLog _mlog;

	public DbAdapter(MkLoopApp context, MLog mlog) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		mContext = context;
		this._mlog = mlog;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Each line must hold one whole statement, since lines are run one at a time.
		String[] sql = mContext.getString(R.string.PelnoLiaDb_create).split(
				"\n");
		db.beginTransaction();
		try {
			execMultipleSQL(db, sql);
			db.setTransactionSuccessful();
		} catch (SQLException e) {
			this._mlog.log(MLog.ERROR, e.getMessage());
			// Rethrowing skips setTransactionSuccessful, so endTransaction rolls the partial
			// schema back.
			throw e;
		} finally {
			db.endTransaction();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		this._mlog.log(MLog.DEBUG,
				"Upgrading database, this will drop tables and recreate.");
		String[] sql = mContext.getString(R.string.PelnoLiaDb_update).split(
				"\n");
		execMultipleSQL(db, sql);
		onCreate(db);
	}

	/**
	 * Increments the reference count of open users of the database.
	 */
	public void open() {
		synchronized (referenceCountLock) {
			referenceCount++;
		}
	}
	
	/**
	 * Decrements the reference count and closes the database once no users remain.
	 */
	public synchronized void close() {
		synchronized (referenceCountLock) {
			// A close with the count already at zero does nothing, so the count never goes
			// negative.
			if (referenceCount > 0) {
				referenceCount--;

				if (referenceCount == 0) {
					super.close();
				}
			}
		}
	}
	
	public synchronized SQLiteDatabase getReadableDatabase() {
		open();
		return super.getReadableDatabase();
	}
	
	public synchronized SQLiteDatabase getWritableDatabase() {
		open();
		return super.getWritableDatabase();
	}
	
	private void execMultipleSQL(SQLiteDatabase db, String[] sql) {
		this._mlog.log(MLog.DEBUG, "SQL length: " + Integer.toString(sql.length));
		for (String s : sql)
			if (s.trim().length() > 0)
				db.execSQL(s);
	}
}
