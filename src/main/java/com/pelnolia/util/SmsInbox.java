package com.pelnolia.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.Date;

public class SmsInbox 
{
	private Context _context;
	private ContentResolver _cr;
	private static final long MAX_DIFF = 50000; //50 seconds
	private MLog _mlog;
	
	public SmsInbox(ContentResolver cr, MLog mlog)
	{
		_cr = cr;
		_mlog = mlog;
	}
	
	/**
	 * Deletes the first inbox row whose address and body match exactly and whose date falls within
	 * MAX_DIFF of received_date; returns true only when a row was deleted.
	 */
	public boolean deleteMessage(String sender, Date received_date, String message)
	{
		// Delete message from SMS inbox (history)
		
		boolean deleted = false;
		Uri uriSms = Uri.parse("content://sms/inbox");
		// Address and body are filtered by the provider; the time window is checked per row below.
		Cursor cursor = _cr.query(uriSms, new String[] { "_id","thread_id","address","person","date","body" },"address = ? AND body = ?", new String[]{ sender, message },null);

		if (cursor != null) 
		{
			try 
			{
				_mlog.log(MLog.DEBUG, "SmsInbox count: " + Integer.toString(cursor.getCount()));
				
				if (cursor.getCount() > 0) 
				{
					while (cursor.moveToNext()) 
					{
						String body = cursor.getString(cursor.getColumnIndex("body"));
						String date = cursor.getString(cursor.getColumnIndex("date"));
						Date sms_timestamp = new Date(cursor.getLong(cursor.getColumnIndex("date")));
						_mlog.log(MLog.DEBUG, "sms_timestamp:" + Long.toString(received_date.getTime()));
						// The window is open on both sides: with received_date at t, a row at
						// t+49999 ms matches, but one at t+50000 ms does not.
						if (Math.abs(sms_timestamp.getTime() - received_date.getTime()) < MAX_DIFF)
						{
							String id = cursor.getString(cursor.getColumnIndex("_id"));
							_cr.delete(Uri.parse("content://sms"), "_id = ?", new String[] {id});
							_mlog.log(MLog.DEBUG, "SmsInbox deleted: " + id);
							// Stops at the first match, so any later duplicate stays in the inbox;
							// the finally block still closes the cursor.
							return true;
						}
						else
						{
							_mlog.log(MLog.DEBUG, "SmsInbox body:" + body);
							_mlog.log(MLog.DEBUG, "SmsInbox date: " + date);
						}
					}
				}
			}
			finally
			{
				cursor.close();
			}
		}		
		
		return deleted;
	}
	
}
