/*
 * Keeps outgoing text messages in the sms_queue table and converts them to and from SmsMessage
 * objects. Writes go through smsToContentValues and reads go through getSmsMessageFromCursor, so
 * both must stay in step with the table's columns. Every public method takes a database from the
 * shared DbAdapter and closes it in a finally block, closing any cursor first, so no connection
 * stays open between calls. SQL failures come back as DbException with SQL_ERROR, and reads that
 * match no row come back as NOT_FOUND.
 */
package com.pelnolia.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;

import com.pelnolia.core.SmsMessage;
import com.pelnolia.util.MLog;

import java.util.ArrayList;
import java.util.List;

public class SmsQueueDb {

	/**
	 * Column names used to build values and where clauses; each must match a column in the table.
	 */
	public static final String TABLE_NAME = "sms_queue";
	public static final String ID_FIELD = "_id";
	public static final String PHONE_NO_FIELD = "phone_no";
	public static final String MESSAGE_FIELD = "message";
	public static final String ATTEMPTS_FIELD = "attempts";
	public static final String SMS_LIMIT_FIELD = "sms_limit";
	public static final String STATE_FIELD = "state";
	public static final String SUCCESSFUL_PARTS_FIELD = "successful_parts";
	public static final String FAILED_PARTS_FIELD = "failed_parts";
	public static final String TOTAL_PARTS_FIELD = "total_parts";

	/**
	 * Cursor positions read by getSmsMessageFromCursor. Queries ask for all columns, so each index
	 * must equal the column's place in the table, not its order among the name constants above:
	 * attempts is named before sms_limit but is read at 5, while sms_limit is read at 3.
	 */
	public static final int ID = 0;
	public static final int PHONE_NO = 1;
	public static final int MESSAGE = 2;
	public static final int SMS_LIMIT = 3;
	public static final int STATE = 4;
	public static final int ATTEMPTS = 5;
	public static final int SUCCESSFUL_PARTS = 6;
	public static final int FAILED_PARTS = 7;
	public static final int TOTAL_PARTS = 8;

	private DbAdapter db;
	private MLog _mlog;

	public SmsQueueDb(DbAdapter db, MLog mlog) {
		this.db = db;
		_mlog = mlog;
	}

	/**
	 * @param sms
	 * @throws DbException
	 */
	public void addSms(SmsMessage sms) throws DbException {

		// No _id is put here, so the row's id comes from the table itself and is read back later
		// as the message id.
		ContentValues args = smsToContentValues(sms, false);
		
		try {
			db.getWritableDatabase().insert(TABLE_NAME, null, args);
		} catch (SQLException e) {
			// SQL_ERROR marks a database failure, and NOT_FOUND in the readers marks that nothing was
			// found.
			throw new DbException(DbException.SQL_ERROR, e.getMessage());
		} finally {
			// Runs after success and after failure alike, so the adapter is closed after every
			// insert.
			db.close();
		}
	}

	/**
	 * @param id
	 * @return SmsMessage
	 * @throws DbException
	 */
	public SmsMessage getSms(String id) throws DbException {

		Cursor result = null;
		String where = "";
		String[] columns = null;
		String groupBy = ID_FIELD;
		ArrayList<String> whereList = new ArrayList<String>();

		// With a null id no filter is added and the where stays empty, so the query reads the
		// whole table and the first row found is returned.
		if (id != null) {
			where += (where.equals("") ? "" : " and ") + ID_FIELD + " = ?";
			whereList.add(id);
		}

		// convert whereList into String[]
		String[] whereArray = whereList.toArray(new String[whereList.size()]);

		try {
			// Distinct with grouping by _id yields at most one row per id.
			result = db.getReadableDatabase().query(true, TABLE_NAME, columns,
					where, whereArray, groupBy, null, null, null);

			// check if sms is null then throw db error
			if (result.getCount() == 0 || !result.moveToFirst()) {
				throw new DbException(DbException.NOT_FOUND, "Sms " + id + " not found");
			} else {
				// Only the row at the cursor's first position is converted; any further rows are
				// ignored.
				return getSmsMessageFromCursor(result);
			}
		} catch (SQLException e) {
			throw new DbException(DbException.SQL_ERROR, e.getMessage());
		} finally {
			// On every path, including the NOT_FOUND throw, the cursor is closed first and then
			// the adapter.
			if (result != null) {
				result.close();
			}
			db.close();
		}
	}
	
	/**
	 * return all messages in the db
	 * @throws DbException
	 */
	public List<SmsMessage> getAllSms() throws DbException {

		Cursor result = null;
		String[] columns = null;
		// Rows come back in ascending _id order.
		String orderBy = ID_FIELD;

		try {
			result = db.getReadableDatabase().query(TABLE_NAME, columns,
					null, null, null, null, orderBy, null);

			// check if sms is null then throw db error
			if (result.getCount() == 0 || !result.moveToFirst()) {
				// An empty queue is signalled by NOT_FOUND, never by an empty list.
				throw new DbException(DbException.NOT_FOUND, "Sms queue empty");
			} else {
				List<SmsMessage> smsList = new ArrayList<SmsMessage>();
				// moveToFirst above has already placed the cursor on the first row, so a do-while
				// reads it before advancing; a plain while loop calling moveToNext first would
				// skip it.
				do {
					smsList.add(getSmsMessageFromCursor(result));
				} while (result.moveToNext());

				return smsList;
			}
		} catch (SQLException e) {
			throw new DbException(DbException.SQL_ERROR, e.getMessage());
		} finally {
			if (result != null) {
				result.close();
			}
			db.close();
		}
	}
	
	/**
	 * return the messages in the db with the given state
	 * @param state
	 * @throws DbException
	 */
	public List<SmsMessage> getSmsList(String state) throws DbException {

		Cursor result = null;
		String where = "";
		String[] columns = null;
		String groupBy = ID_FIELD;
		ArrayList<String> whereList = new ArrayList<String>();
		
		// A null state leaves the where empty, so every queued message is returned.
		if (state != null) {
			where += (where.equals("") ? "" : " and ") + STATE_FIELD + " = ?";
			whereList.add(state);
		}
		
		// convert whereList into String[]
		String[] whereArray = whereList.toArray(new String[whereList.size()]);
		try {
			// Unlike getAllSms, no order is requested, so the list comes back in whatever order
			// the database returns it.
			result = db.getReadableDatabase().query(TABLE_NAME, columns,
					where, whereArray, groupBy, null, null, null);

			// check if sms is null then throw db error
			if (result.getCount() == 0 || !result.moveToFirst()) {
				throw new DbException(DbException.NOT_FOUND, "Sms queue empty");
			} else {
				List<SmsMessage> smsList = new ArrayList<SmsMessage>();
				do {
					smsList.add(getSmsMessageFromCursor(result));
				} while (result.moveToNext());

				return smsList;
			}
		} catch (SQLException e) {
			throw new DbException(DbException.SQL_ERROR, e.getMessage());
		} finally {
			if (result != null) {
				result.close();
			}
			db.close();
		}
	}

	/**
	 * @param sms
	 * @throws DbException
	 */
	public void updateSms(SmsMessage sms) throws DbException {

		// The _id is included in the values and also used in the where, so the row keeps its own
		// id while every other column is overwritten with the object's values.
		ContentValues cv = smsToContentValues(sms, true);
		String[] whereArgs = new String[] { Integer.toString(sms.getId()) };

		try {
			// If no row has this id, nothing changes and no exception is raised.
			db.getWritableDatabase().update(TABLE_NAME, cv,	ID_FIELD + " = ?", whereArgs);
		} catch (SQLException e) {
			throw new DbException(DbException.SQL_ERROR, e.getMessage());
		} finally {
			db.close();
		}
	}

	/**
	 * @param sms
	 * @throws DbException
	 */
	public void deleteSms(SmsMessage sms) throws DbException {
		// The int id is turned into text to match the String form that the where argument takes.
		deleteSms(Integer.toString(sms.getId()));
	}

	/**
	 * @param id
	 * @throws DbException
	 */
	public void deleteSms(String id) throws DbException {

		try {
			String[] args = new String[] { id };
			db.getWritableDatabase().delete(TABLE_NAME, ID_FIELD + "=?", args);

		} catch (SQLException e) {
			throw new DbException(DbException.SQL_ERROR, e.getMessage());
		} finally {
			db.close();
		}
	}

	/**
	 * clears the db
	 * 
	 * @throws DbException
	 */
	public void clearDb() throws DbException {

		try {
			// A null where clause deletes every row in the table.
			db.getWritableDatabase().delete(TABLE_NAME, null, null);

		} catch (SQLException e) {
			throw new DbException(DbException.SQL_ERROR, e.getMessage());
		} finally {
			db.close();
		}
	}

	/**
	 * @param result
	 * @return SmsMessage
	 */
	private SmsMessage getSmsMessageFromCursor(Cursor result) {

		// id is the row's _id, which later updates and deletes use to find the row.
		int id = result.getInt(ID);
		String phoneNumber = result.getString(PHONE_NO);
		String message = result.getString(MESSAGE);
		int smsLimit = result.getInt(SMS_LIMIT);

		int totalParts = result.getInt(TOTAL_PARTS);
		// Only id, number, text, limit and total parts go through the constructor; state, attempts
		// and the part counters are set afterwards from their own columns.
		SmsMessage sms = new SmsMessage(id, phoneNumber, message,
				smsLimit, totalParts);
		sms.setState(result.getString(STATE));
		sms.setAttempts(result.getInt(ATTEMPTS));
		sms.setSuccessfulParts(result.getInt(SUCCESSFUL_PARTS));
		sms.setFailedParts(result.getInt(FAILED_PARTS));

		return sms;
	}

	/**
	 * @param sms
	 * @param withId
	 * @return ContentValues
	 */
	private ContentValues smsToContentValues(SmsMessage sms, boolean withId) {

		ContentValues cv = new ContentValues();
		// addSms passes false and updateSms passes true, so only updates write the _id column.
		if (withId) {
			cv.put(ID_FIELD, sms.getId());
		}
		cv.put(PHONE_NO_FIELD, sms.getPhoneNumber());
		cv.put(MESSAGE_FIELD, sms.getMessage());
		cv.put(SMS_LIMIT_FIELD, sms.getLimit());
		cv.put(STATE_FIELD, sms.getState());
		cv.put(ATTEMPTS_FIELD, sms.getAttempts());
		cv.put(SUCCESSFUL_PARTS_FIELD, sms.getSuccessfulParts());
		cv.put(FAILED_PARTS_FIELD, sms.getFailedParts());
		cv.put(TOTAL_PARTS_FIELD, sms.getTotalParts());

		return cv;
	}
}
