/*
 * Reads contacts through ContactsContract. For each contact row, sorted by display name, a second
 * query on RawContacts copies the first raw contact's account type and name. getContactListByType
 * walks all contacts this way and keeps only those whose account type ContactTypes maps to the
 * requested label. Details take the first mobile number and first non-empty email, and counts
 * reuse the display-name filter.
 */
package com.pelnolia.util;

import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.RawContacts;

import com.pelnolia.core.Contact;
import com.pelnolia.core.LocalContact;

import java.util.ArrayList;
import java.util.List;

public class ContactAccessorSdk5 extends AbstractContactAccessor {
	
	@Override
	public List<LocalContact> getContactList() {		
		return getContactList(null);		
	}

	@Override
	public List<LocalContact> getContactList(String filter) {

		String sqlFilter = null;

		// A null filter selects every contact.
		if(filter == null) {
			sqlFilter = null;
		} else {
			sqlFilter = buildSqlFilter(filter);
		}
		
		List<LocalContact> contactList = new ArrayList<LocalContact>();				           
	
        Uri lookupUri = ContactsContract.Contacts.CONTENT_URI; 
        
		// This resolver comes from the same context that init stored, so it matches cr.
		Cursor c = context.getContentResolver().query(lookupUri, new String[] {
				Contacts.DISPLAY_NAME, Contacts._ID }, sqlFilter, null, Contacts.DISPLAY_NAME);
				
		try {			
			while (c.moveToNext()) {
			
				LocalContact tempContact = new LocalContact();

				String display_name = c.getString(c.getColumnIndex(Contacts.DISPLAY_NAME));
				tempContact.setDisplayName(display_name);

				String id = c.getString(c.getColumnIndex(Contacts._ID));
				tempContact.setId(id);

				// now get the account type and name

				Cursor cur = context.getContentResolver().query(
						ContactsContract.RawContacts.CONTENT_URI,
						new String[] {RawContacts.ACCOUNT_TYPE,
								RawContacts.ACCOUNT_NAME,
								RawContacts.CONTACT_ID }, "contact_id=?",
						new String[] { id }, null);

				// A contact can have several raw contacts; only the first row's account is
				// recorded, and a contact with none keeps null account fields but is still listed.
				if (cur.getCount() > 0) {
					cur.moveToFirst();

					String accountType = cur.getString(cur
							.getColumnIndex(RawContacts.ACCOUNT_TYPE));
					tempContact.setAccountType(accountType);

					String accountName = cur.getString(cur
							.getColumnIndex(RawContacts.ACCOUNT_NAME));
					tempContact.setAccountName(accountName);
				}

				contactList.add(tempContact);

				cur.close();
			}
		} finally {
			c.close();
		}
		
		return contactList;

	}

	@Override
	public List<LocalContact> getContactListByType(String type) {
		List<LocalContact> contactList = new ArrayList<LocalContact>();				           
	
        Uri lookupUri = ContactsContract.Contacts.CONTENT_URI; 
        
		Cursor c = context.getContentResolver().query(lookupUri, new String[] {
				Contacts.DISPLAY_NAME, Contacts._ID }, null, null, Contacts.DISPLAY_NAME);
				
		try {			
			while (c.moveToNext()) {
			
				LocalContact tempContact = new LocalContact();

				String display_name = c.getString(c.getColumnIndex(Contacts.DISPLAY_NAME));
				tempContact.setDisplayName(display_name);

				String id = c.getString(c.getColumnIndex(Contacts._ID));
				tempContact.setId(id);

				// now get the account type and name

				Cursor cur = context.getContentResolver().query(
						ContactsContract.RawContacts.CONTENT_URI,
						new String[] {RawContacts.ACCOUNT_TYPE,
								RawContacts.ACCOUNT_NAME,
								RawContacts.CONTACT_ID }, "contact_id=?",
						new String[] { id }, null);

				// accountType stays null when no raw contact row exists, and the null check below
				// then leaves that contact out.
				String accountType = null;
				
				if (cur.getCount() > 0) {
					cur.moveToFirst();

					accountType = cur.getString(cur
							.getColumnIndex(RawContacts.ACCOUNT_TYPE));
					tempContact.setAccountType(accountType);

					String accountName = cur.getString(cur
							.getColumnIndex(RawContacts.ACCOUNT_NAME));
					tempContact.setAccountName(accountName);
				} 
				
				MLog.getInstance().log(MLog.DEBUG, "account type: " + accountType);
				
				// The comparison ignores case, so for example an account type ending in
				// ".facebook" maps to "Facebook" and is kept when type is "facebook".
				if(accountType != null && ContactTypes.getContactType(accountType).equalsIgnoreCase(type)) {					
					contactList.add(tempContact);
				}				

				cur.close();
			}
		} finally {
			c.close();
		}
		
		return contactList;
		
	}
	
	@Override
	public Contact getContactDetails(LocalContact contact) {

		Contact temp = new Contact();

		temp.setName(contact.getDisplayName());		

		// Phone rows are matched by CONTACT_ID; the loop stops at the first TYPE_MOBILE row, so
		// other numbers are ignored and a contact without a mobile gets none.
		Cursor pCur = cr.query(Phone.CONTENT_URI, null, Phone.CONTACT_ID + " = ?",
				new String[] { contact.getId() }, null);

		// we only retrieve a phone for each person for the purposes of this
		// application
		// developers can cycle through the cursor if they need more than one
		// phone number

		while (pCur.moveToNext()) {

			int phoneType = pCur.getInt(pCur.getColumnIndex(Phone.TYPE));

			if (phoneType == Phone.TYPE_MOBILE) {
				String phone_no = pCur.getString(pCur.getColumnIndex(Phone.NUMBER));
				temp.setMob_no(phone_no);
				break;
			}
		}
		
		pCur.close();
		
		Cursor eCur = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
				ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
				new String[] { contact.getId()}, null);		
		
		while (eCur.moveToNext()) {
			
			String email = eCur.getString(eCur.getColumnIndex(Email.DATA));
			// Empty addresses are skipped, so the first non-empty email wins.
			if(email.length() > 0) {
				
				temp.setEmail(email);				
				break; //just get the first email
				
			}
			
		}
		
		eCur.close();
		
		return temp;

	}
	
	/**
	 * Each character becomes a LIKE prefix joined with OR, with single quotes doubled: "a'" gives
	 * name LIKE 'a%' OR name LIKE '''%'. An empty filter returns the empty string.
	 */
	private String buildSqlFilter(String filter) {
		String sqlFilter = "";
		
		for(int i=0;i < filter.length(); i++) {
			
			// quotes are doubled so the character stays inside the SQL literal
			String prefix = String.valueOf(filter.charAt(i)).replace("'", "''");
			
			if(i == 0) {
				sqlFilter = Contacts.DISPLAY_NAME + " LIKE '" + prefix + "%'";				
			} else {
				sqlFilter += " OR " + Contacts.DISPLAY_NAME + " LIKE '" + prefix + "%'";			
			}
		}
				
		return sqlFilter;
	}

	@Override
	public int getContactCount(String filter) {

		String sqlFilter = null;
		
		if(filter == null) {
			sqlFilter = null;
		} else {
			sqlFilter = buildSqlFilter(filter);
		}
		
        Uri lookupUri = ContactsContract.Contacts.CONTENT_URI; 
        
		Cursor c = context.getContentResolver().query(lookupUri, new String[] {
				Contacts.DISPLAY_NAME, Contacts._ID }, sqlFilter, null, Contacts.DISPLAY_NAME);
		
		int count = 0;		
		
		try {			
			// The count is read inside try so the cursor closes even if getCount throws.
			count = c.getCount();		
		} finally {
			c.close();
		}
		
		return count;

	}

}
