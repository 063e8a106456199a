// Stands in for the phone's SMS store, the content://sms provider: it holds the messages the phone received.
package com.pelnolia.phone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class SmsStore extends ContentProvider {

	private SQLiteDatabase _db;

	@Override
	public boolean onCreate() {
		// An in-memory database: messages last only as long as the provider, unlike the real SMS
		// provider, which keeps them on disk.
		_db = SQLiteDatabase.create(null);
		_db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, address TEXT, "
				+ "person INTEGER, date INTEGER, body TEXT, type INTEGER)");
		return true;
	}

	/** content://sms/inbox is the received messages (type 1); content://sms is every message. */
	private String where(Uri uri, String selection) {
		if(!"inbox".equals(uri.getLastPathSegment())) {
			return selection;
		}
		return selection == null ? "type = 1" : "type = 1 AND (" + selection + ")";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return _db.query("sms", projection, where(uri, selection), selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if("inbox".equals(uri.getLastPathSegment())) {
			values.put("type", 1);
		}
		return ContentUris.withAppendedId(uri, _db.insert("sms", null, values));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return _db.delete("sms", where(uri, selection), selectionArgs);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return _db.update("sms", values, where(uri, selection), selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		// Every URI gives null here, unlike the real SMS provider, which gives a MIME type.
		return null;
	}

	/** The inbox as the phone's messaging app lists it: "NUMBER: TEXT", oldest first. */
	public static List<String> inbox(Context context) {
		List<String> lines = new ArrayList<String>();
		Cursor c = context.getContentResolver().query(Uri.parse("content://sms/inbox"), new String[] { "address", "body" },
				null, null, "date");
		while(c.moveToNext()) {
			lines.add(c.getString(0) + ": " + c.getString(1));
		}
		c.close();
		return lines;
	}
}
