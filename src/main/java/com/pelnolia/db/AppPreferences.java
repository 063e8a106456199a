/*
 * Holds the SharedPreferences file name and the key strings for saved login details, default
 * country, and SMS queue, batch size and send interval settings.
 */
package com.pelnolia.db;

/**
 * Class for storing SharedPreferences constants
 */
public class AppPreferences {
	/**
	 * Changing any of these strings makes values already stored under the old one unreachable.
	 */
	public static final String PREFS_NAME = "MkLoopPrefsFile";
	public static final String PREF_USER_KEY = "username";
	public static final String PREF_PASSWORD_KEY = "password";
	public static final String PREF_SAVE_DETAILS_KEY = "save_details";
	public static final String DEFAULT_COUNTRY_CODE_KEY = "pelnolia.default_country_code_key";
	public static final String DEFAULT_COUNTRY_NAME_KEY = "pelnolia.default_country_name_key";
	public static final String SMS_QUEUE_ENABLED_KEY = "pelnolia.sms_queue_enabled_key";
	public static final String SMS_BATCH_SIZE_KEY = "pelnolia.sms_batch_size_key";
	public static final String SMS_SEND_INTERVAL_KEY = "pelnolia.sms_send_interval_key";
}
