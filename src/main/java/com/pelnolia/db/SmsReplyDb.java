package com.pelnolia.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.pelnolia.core.SmsReply;
import com.pelnolia.util.MLog;

import java.util.ArrayList;
import java.util.Date;

/**
 * Stores received SMS replies. As with the queue, each call opens and closes the database itself.
 */
public class SmsReplyDb {
	
	public static final String TABLE_NAME = "sms_replies";
	/**
	 * Indices into a full-row cursor. They must match the sms_replies column order.
	 */
	public static final int ID = 0;
	public static final int MOB_NO = 1;
	public static final int DATE_RECEIVED = 2;
	public static final int SMS = 3;

	private Context _context;
	private DbAdapter db;
	private MLog _mlog;
	
	/**
	 * @param db
	 * @param mlog
	 */
	public SmsReplyDb(DbAdapter db, MLog mlog) {
		this.db = db;
		_mlog = mlog;
	}
	
	/**
	 * @param smsReply
	 */
	public void addSmsReply(SmsReply smsReply) throws DbException {
		
		addSmsReply(smsReply.getMobNo(), smsReply.getDateReceived(), smsReply.getSms());
	}

	/**
	 * @param mob_no
	 * @param dateReceived
	 * @param sms
	 */
	public void addSmsReply(String mob_no, Date dateReceived, String sms) throws DbException {
		
		ContentValues cv = new ContentValues();
		cv.put("mob_no", mob_no);
		// Saves the date as epoch milliseconds in text form. For example, a date 1500 ms after the
		// epoch is stored as "1500". dateReceived must not be null.
		cv.put("date_received",	Long.toString(dateReceived.getTime()));
		cv.put("sms", sms);
		
		try {
			db.getWritableDatabase().insert("sms_replies", null, cv);
		} catch (SQLException e) {
			throw new DbException(DbException.SQL_ERROR, e.getMessage());
		} finally {
			db.close();
		}
	}
	
	/**
	 * 
	 * @return list SMS replies
	 */
	public ArrayList<SmsReply> getAllSmsReplies() throws DbException {
		
		// Null filters select every reply.
		return getSmsReplies(null, null, null);
	}
	
	/**
	 * returns a list of SmsReply with the given parameters
	 * @param mob_no 
	 * @param dateReceived  ignored for now
	 * @param sms  ignored for now
	 */
	public ArrayList<SmsReply> getSmsReplies(String mob_no, Date dateReceived, String sms) throws DbException {
		
		Cursor result = null;
		String where = "";
		String[] columns = null;
		String orderBy = "date_received";
		ArrayList<String> whereList = new ArrayList<String>();

		// Only mob_no filters the query. When no filter is added, the empty clause becomes null,
		// so all replies are returned, ordered by date_received.
		if (mob_no != null) {
			where += (where.equals("") ? "" : " and ") + "mob_no = ?";
			whereList.add(mob_no);
		}

		where = where.equals("") ? null : where;
		String[] whereArray = whereList.toArray(new String[whereList.size()]);
		
		try {
			result = db.getReadableDatabase().query(TABLE_NAME, columns,
					where, whereArray, null, null, orderBy, null);

			// check if sms is null then throw db error
			if (result.getCount() == 0 || !result.moveToFirst()) {
				// No matching reply raises NOT_FOUND rather than returning an empty list.
				throw new DbException(DbException.NOT_FOUND, "Sms reply not found");
			} else {
				ArrayList<SmsReply> smsList = new ArrayList<SmsReply>();
				do {
					smsList.add(getSmsReplyFromCursor(result));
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
	 * Delete the SmsReply object from the db
	 * 
	 * @param smsreply
	 * @throws DbException
	 */
	public void deleteSmsReply(SmsReply smsreply) throws DbException {
		deleteSmsReply(Integer.toString(smsreply.getId()));
	}

	/**
	 * Delete the SmsReply object from the db
	 * 
	 * @param id
	 * @throws DbException
	 */
	public void deleteSmsReply(String id) throws DbException {

		try {
			String[] args = new String[] { id };
			db.getWritableDatabase().delete(TABLE_NAME, "_id=?", args);
		} catch (SQLException e) {
			throw new DbException(DbException.SQL_ERROR, e.getMessage());
		} finally {
			db.close();
		}
	}
	
	/**
	 * @param result
	 * @return SmsReply
	 */
	private SmsReply getSmsReplyFromCursor(Cursor result) {

		// getLong reads back the stored millisecond text, and a stored 0 becomes a null date.
		Date dateReceived = (result.getLong(DATE_RECEIVED) != 0 ? new Date(
				result.getLong(DATE_RECEIVED)) : null);
		return new SmsReply(result.getInt(ID),
				result.getString(MOB_NO), dateReceived, result.getString(SMS));
	}
	
}
