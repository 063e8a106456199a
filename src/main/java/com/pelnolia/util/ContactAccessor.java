package com.pelnolia.util;

import android.content.Context;

import com.pelnolia.core.Contact;
import com.pelnolia.core.LocalContact;

import java.util.List;

/**
 * Implemented over both the legacy Contacts provider and ContactsContract. init must be called
 * before any other method.
 */
public interface ContactAccessor {
			
	void init(Context context); 
	List<LocalContact> getContactList();	
	List<LocalContact> getContactList(String filter);
	List<LocalContact> getContactListByType(String accountType);
	Contact getContactDetails(LocalContact contact);	
	int getContactCount(String filter); //return number of contacts - use build-in sql functions like LIKE

}
