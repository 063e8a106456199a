// Stands in for the phone's contact book: the Android contacts provider (the ContactsContract tables and the legacy
// people URI) and the contacts app's picker that answers ACTION_PICK.
package com.pelnolia.phone;

import android.app.ListActivity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Contacts.People;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;

public class ContactBook extends ContentProvider {

	private SQLiteDatabase _db;

	/** Registers a new, empty contact book under the authorities of both contacts APIs. */
	public static ContactBook install() {
		ContactBook book = Robolectric.setupContentProvider(ContactBook.class, ContactsContract.AUTHORITY);
		ShadowContentResolver.registerProviderInternal(android.provider.Contacts.AUTHORITY, book);
		return book;
	}

	/** True for a pick from the contact book, which the picker answers. */
	public static boolean picks(Intent intent) {
		Uri data = intent.getData();
		return Intent.ACTION_PICK.equals(intent.getAction()) && data != null
				&& (data.getAuthority().equals(ContactsContract.AUTHORITY) || data.getAuthority().equals(android.provider.Contacts.AUTHORITY));
	}

	@Override
	public boolean onCreate() {
		_db = SQLiteDatabase.create(null);
		_db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT)");
		_db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, contact_id INTEGER, account_type TEXT, account_name TEXT)");
		_db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 INTEGER)");
		_db.execSQL("CREATE VIEW phones AS SELECT * FROM data WHERE mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'");
		_db.execSQL("CREATE VIEW emails AS SELECT * FROM data WHERE mimetype = '" + Email.CONTENT_ITEM_TYPE + "'");
		return true;
	}

	/** Adds a contact with a mobile number and an email address, kept on the phone or (with its type) in an account. */
	public void add(String name, String mobile, String email, String accountType) {
		ContentValues values = new ContentValues();
		values.put("display_name", name);
		long id = _db.insert("contacts", null, values);
		values.clear();
		values.put("contact_id", id);
		values.put("account_type", accountType);
		_db.insert("raw_contacts", null, values);
		values.remove("account_type");
		values.put("mimetype", Phone.CONTENT_ITEM_TYPE);
		values.put("data1", mobile);
		values.put("data2", Phone.TYPE_MOBILE);
		_db.insert("data", null, values);
		values.put("mimetype", Email.CONTENT_ITEM_TYPE);
		values.put("data1", email);
		values.put("data2", Email.TYPE_HOME);
		_db.insert("data", null, values);
	}

	/** contacts, raw_contacts, data/phones, data/emails; a trailing id (people/N) picks one row. */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		List<String> path = uri.getPathSegments();
		String table = path.get(path.size() - 1);
		if(table.matches("\\d+")) {
			selection = "_id = ?";
			selectionArgs = new String[] { table };
			table = path.get(path.size() - 2);
		}
		return _db.query(table.equals("people") ? "contacts" : table, projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	/** The contacts app's picker: lists the book by name; a tap returns that contact's URI under the picked one. */
	public static class Picker extends ListActivity {

		private final ArrayList<Long> _ids = new ArrayList<Long>();

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			ArrayList<String> names = new ArrayList<String>();
			Cursor c = getContentResolver().query(People.CONTENT_URI, new String[] { People._ID, People.DISPLAY_NAME }, null, null, People.DISPLAY_NAME);
			while(c.moveToNext()) {
				_ids.add(c.getLong(0));
				names.add(c.getString(1));
			}
			c.close();
			setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
		}

		@Override
		protected void onListItemClick(ListView l, View v, int position, long id) {
			setResult(RESULT_OK, new Intent().setData(ContentUris.withAppendedId(getIntent().getData(), _ids.get(position))));
			finish();
		}
	}
}
