/*
 * Reads contacts through the legacy Contacts provider tables People, Phones and ContactMethods.
 * List and count queries share the display-name filter from buildSqlFilter, sorted by display
 * name. Details take a person's first mobile number and first non-empty email. Type lookups are
 * unsupported here and return an empty list.
 */
package com.pelnolia.util;

import android.database.Cursor;
import android.provider.Contacts.ContactMethods;
import android.provider.Contacts.People;
import android.provider.Contacts.Phones;

import com.pelnolia.core.Contact;
import com.pelnolia.core.LocalContact;

import java.util.ArrayList;
import java.util.List;

public class ContactAccessorSdk3 extends AbstractContactAccessor {
	
	@Override
	public List<LocalContact> getContactList() {		
		return getContactList(null);		
	}
	
	@Override
	public List<LocalContact> getContactList(String filter) {
		
		String sqlFilter = null;
		
		// A null filter means no selection, so every person is returned.
		if(filter == null) {
			sqlFilter = null;
		} else {
			sqlFilter = buildSqlFilter(filter);
		}

		List<LocalContact> contactList = new ArrayList<LocalContact>();		
		
		Cursor cur = cr.query(People.CONTENT_URI, new String[] {
				People._ID, People.DISPLAY_NAME }, sqlFilter, null, People.DISPLAY_NAME);
		
		while (cur.moveToNext()) {			
			
			String id = cur.getString(cur.getColumnIndex(People._ID));					
			String name = cur.getString(cur.getColumnIndex(People.DISPLAY_NAME));						
			
			LocalContact temp = new LocalContact();
			temp.setDisplayName(name); //display name
			temp.setId(id); //id			
			
			contactList.add(temp);
		}
		
		cur.close();
				
		return contactList;

	}
	
	@Override
	public Contact getContactDetails(LocalContact contact) {
		
		Contact tempContact = new Contact();
		
		tempContact.setName(contact.getDisplayName());
		
		// Phone rows are matched on PERSON_ID with the LocalContact id; only a TYPE_MOBILE row is
		// kept, so a person with only other number types gets no mobile number.
		Cursor pCur = cr.query(Phones.CONTENT_URI, null, Phones.PERSON_ID + " = ?", new String[] {contact.getId()}, null);
		
		//we only retrieve a phone for each person for the purposes of this application
		//developers can cycle through the cursor if they need more than one phone number
		

        while (pCur.moveToNext())  {
        	
        	int phoneType = pCur.getInt(pCur.getColumnIndex(Phones.TYPE));
        	
        	if(phoneType == Phones.TYPE_MOBILE) {    
        		String phone_no = pCur.getString(pCur.getColumnIndex(Phones.NUMBER));
				tempContact.setMob_no(phone_no);
				break;
        	}

        	
        }
        
        pCur.close();
		
		Cursor emailCur = cr.query(
				ContactMethods.CONTENT_EMAIL_URI,               
				null,
				ContactMethods.PERSON_ID + " = ?", 
				new String[] {contact.getId()}, 
				null);		
		
		while (emailCur.moveToNext()) {

			// Empty strings are skipped, so the first non-empty address is kept.
			String email = emailCur.getString(emailCur.getColumnIndex(ContactMethods.DATA));
				
			if(!email.equals("")) {
				tempContact.setEmail(email);		
				break;
			}		   			
		  		
		}
		
		emailCur.close();
		
		return tempContact;
	}
		
	@Override
	public int getContactCount(String filter) {
		String sqlFilter = null;
		
		if(filter == null) {
			sqlFilter = null;
		} else {
			sqlFilter = buildSqlFilter(filter);
		}		
		
		Cursor cur = cr.query(People.CONTENT_URI, new String[] {
				People._ID, People.DISPLAY_NAME }, sqlFilter, null, People.DISPLAY_NAME);
		
		int c = 0;
		
		try {
			// getCount is read inside try so the cursor is closed even if it throws.
			c = cur.getCount();
		} finally {			
			cur.close();
		}
		
		return c;
	}
	
	/**
	 * Each character of the filter becomes its own LIKE prefix, joined with OR: "ab" gives name
	 * LIKE 'a%' OR name LIKE 'b%'. An empty filter returns the empty string.
	 */
	private String buildSqlFilter(String filter) {
		String sqlFilter = "";
		
		for(int i=0;i < filter.length(); i++) {
			
			// quotes are doubled so the character stays inside the SQL literal
			String prefix = String.valueOf(filter.charAt(i)).replace("'", "''");
			
			if(i == 0) {
				sqlFilter = People.DISPLAY_NAME + " LIKE '" + prefix + "%'";				
			} else {
				sqlFilter += " OR " + People.DISPLAY_NAME + " LIKE '" + prefix + "%'";			
			}
		}
				
		return sqlFilter;
	}

	@Override
	public List<LocalContact> getContactListByType(String type) {
		//no support for phone/account type on SDK 3
		return new ArrayList<LocalContact>();
	}

}
