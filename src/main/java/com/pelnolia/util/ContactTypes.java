/*
 * Maps a raw account type to one of three labels: Google, Facebook or Phone. Exact account types
 * are checked first, then a last dotted segment of "facebook"; everything else falls back to
 * Phone.
 */
package com.pelnolia.util;

public class ContactTypes {
	
	public static String getContactType(String accountType) {		
		
		String type_text = extractLastPart(accountType);
		
		
		if(accountType.equals("com.google")) {
			return "Google";			
		} else if(accountType.equals("com.htc.android.pcsc")) { 			
			return "Phone";
		} else if(accountType.equals("com.sec.android.app.snsaccountfacebook.account_type")) {
			return "Facebook";
		} else if(type_text.equals("facebook")) {
			return "Facebook";
		} else {
			return "Phone";
		}							
		
	}
	
	public static boolean isPhoneContact(String accountType) {
		return accountType.equals("com.htc.android.pcsc");
	}
	
	 /**
	  * Returns the text after the last dot; with no dot, or a dot only at index 0, the whole
	  * string comes back. Example: "org.facebook" gives "facebook".
	  */
	 private static String extractLastPart(String accountType) {
	     int index = accountType.lastIndexOf('.');
	     return index > 0 ? accountType.substring(index + 1) : accountType;
	 }

}
