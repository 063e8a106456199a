/*
 * Holds app-wide state: the API key, the logged-in user, the chosen locale and one shared HTTP
 * client. It builds the databases and API clients on first request and caches them for later
 * calls. The constructor creates the HTTP client from a raw-resource key store. onCreate then
 * loads the country and language lists, runs init for logging, SMS utilities and the v1 API
 * address, and reapplies any saved locale. Most clients take the API key or user at build time, so
 * clearSession and low memory drop them and the getters rebuild them with current values.
 */
package com.pelnolia;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.google.gson.Gson;
import com.pelnolia.api.Contacts;
import com.pelnolia.api.EventLogs;
import com.pelnolia.api.Events;
import com.pelnolia.api.Targets;
import com.pelnolia.apiv2.AccountApi;
import com.pelnolia.apiv2.Auth;
import com.pelnolia.apiv2.MkHttpClient;
import com.pelnolia.core.User;
import com.pelnolia.db.DbAdapter;
import com.pelnolia.db.EventMessages;
import com.pelnolia.db.SmsQueueDb;
import com.pelnolia.db.SmsReplyDb;
import com.pelnolia.util.AbstractContactAccessor;
import com.pelnolia.util.ContactAccessor;
import com.pelnolia.util.CountryCodes;
import com.pelnolia.util.LanguageLocaleList;
import com.pelnolia.util.MLog;
import com.pelnolia.util.SmsInbox;
import com.pelnolia.util.SmsUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

import org.apache.http.client.HttpClient;

public class MkLoopApp extends Application {
    // set in the constructor
    private static MkLoopApp instance;

    private ContactAccessor contactAccessor = null;
    /**
     * Null until init runs; the database getters pass this field to what they build.
     */
    private MLog mlog = null;
    private Gson gson = null;
    private SmsInbox smsInbox = null;
    private DbAdapter dbAdapter = null;
    private SmsReplyDb smsReplyDb = null;
    private SmsQueueDb smsQueueDb = null;
    private EventMessages eventMessagesDb = null;

    private AccountApi accountApi = null;
    private AccountApi registerApi = null;
    private EventLogs eventLogsApi = null;
    private Events eventsApi = null;
    private Contacts contactsApi = null;
    private Targets targetsApi = null;

    /**
     * Address and query arguments for the v1 clients; both are filled in by init.
     */
    private String apiV1Url;
    private String apiV1Args;
    private LanguageLocaleList _languageLocaleList;

    /**
     * Raw resource holding the key store the HTTP client loads, opened with the password below.
     */
    private static final int SSL_KEY_STORE = R.raw.pelnolia_store;
    private static final String KEYSTORE_PASSWORD = "KEYSTORE_PASSWORD_PLACEHOLDER";

    private static final String API_URL = "https://api.service.example/apiv2";
    private static final String API_ARGS = "format=json";
    public static final String ADMOB_USER_KEY = "ADMOB_USER_KEY_PLACEHOLDER";

    public static final String DEFAULT_COUNTRY_CODE = "0";
    public static final String DEFAULT_LOCALE_KEY = "default_locale";
    
    //use this for registering new user 
    private static final String REGISTER_API_KEY = "REGISTER_API_KEY_PLACEHOLDER";
    
    public static final int SMS_RETRY_DELAY = 10 * 60;
    public static final int SMS_MAX_ATTEMPTS = 10;

    public static final String TOTAL_SMS_COUNT_TAG = "{#total_sms_count}";
    public static final String SMS_PER_COUNT_TAG = "{#sms_per_count}";
    public static final int DEFAULT_SMS_BATCH_SIZE = 5;
    public static final int DEFAULT_SMS_SEND_INTERVAL = 10;

    public static final int TARGET_LIMIT_MESSAGE_TRIGGER = 30;
    public static final int EVENT_SEND_LIMIT_MESSAGE_TRIGGER = 4;

    public static final int DEFAULT_SMS_LIMIT = 3;

    /**
     * Null after clearSession; AccountApi and the v1 clients receive it when they are built.
     */
    private String _apiKey;
    private String localeString;
    private User _userObj;
    private CountryCodes _countryCodes;

    /**
     * Created once in the constructor and passed to every API client.
     */
    private HttpClient httpClient;

    // The setting pelnolia.apiv2 points the v2 API at another server; without it API_URL is used.
    private final String apiUrl = System.getProperty("pelnolia.apiv2", API_URL);

    private Auth authApi;

    /**
     * Runs before onCreate, so the HTTP client exists before anything can ask for it.
     */
    public MkLoopApp() {
        instance = this;
        httpClient = new MkHttpClient (this, SSL_KEY_STORE, KEYSTORE_PASSWORD);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        
        // readRawTextFile returns null on a read error, and that null is what these constructors
        // would receive.
        _countryCodes = new CountryCodes(readRawTextFile(R.raw.country_list));
        _languageLocaleList = new LanguageLocaleList((readRawTextFile(R.raw.language_list)));
        init();

        // restore the current locale
        localeString = loadDefaultLocale();
        // Only a locale stored earlier by setDefaultLocale is restored; with none stored the
        // system locale stays.
        if(localeString != null) {
            MLog.getInstance().log(MLog.DEBUG, "Restoring: " + localeString);
            changeLocale(localeString);
        } else {
            MLog.getInstance().log(MLog.DEBUG, "no locale saved");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The chosen locale is applied again after every configuration change, so the change's own
        // locale does not stay in force.
        super.onConfigurationChanged(newConfig);

        MLog.getInstance().log(MLog.DEBUG, "Configuration changed!");

        if(localeString != null) {
            changeLocale(localeString);
        }

    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        MLog.getInstance().log(MLog.DEBUG, "Running low on memory. Resetting api clients");
        // Cached API clients are dropped and rebuilt by their getters on next use; the databases
        // and the HTTP client are kept.
        resetApiClients();
    }

    public void setApiKey(String apiKey) {
        this._apiKey = apiKey;
        // Only an AccountApi that already exists is updated in place; the other cached clients
        // keep the key they were built with until resetApiClients drops them.
        if(accountApi != null) {
            accountApi.setApiKey(apiKey);
        }
    }

    public String getApiKey() {
        return _apiKey;
    }

    public String getUserEmail() {
        // Returns an empty string rather than null when no user is set.
        String email = "";
        if( this._userObj != null) {
            email = _userObj.getEmail();
        }
        return email;
    }

    public CountryCodes getCountryCodes() {
        return _countryCodes;
    }

    public void setDefaultLocale(String localeString) {
        this.localeString = localeString;
        // The locale is applied at once and stored so onCreate restores it at the next start;
        // commit writes it synchronously.
        changeLocale(localeString);

        SharedPreferences settings = getSharedPreferences("MkLoopPrefsFile", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(MkLoopApp.DEFAULT_LOCALE_KEY, localeString);

        editor.commit();
    }

    public LanguageLocaleList getLanguageLocaleList() {
        return _languageLocaleList;
    }

    public String getLocaleString() {
        return localeString;
    }

    public void setUserObj(User userObj) {
        this._userObj = userObj;
    }

    public User getUserObj() {
        return this._userObj;
    }

    public HttpClient getHttpClient() {
        return httpClient;
    }

    // picks the contact accessor implementation that fits the SDK level
    public ContactAccessor getContactAccessor() {
        if(contactAccessor == null) {
            String className;
            // Build.VERSION.SDK is the API level as a string. Levels below ECLAIR (5) load the
            // Sdk3 accessor and the rest load Sdk5; level 4 gives Sdk3, level 7 gives Sdk5.
            if((Integer.parseInt(Build.VERSION.SDK)) < Build.VERSION_CODES.ECLAIR) {
                className = "com.pelnolia.util.ContactAccessorSdk3";
            } else {
                className = "com.pelnolia.util.ContactAccessorSdk5";
            }

            MLog.getInstance().log(MLog.DEBUG, "Loading " + className);

            try {
                // Loading by name means only the chosen class is loaded; failing to find, cast,
                // create or init it ends in an IllegalStateException.
                Class<? extends AbstractContactAccessor> accessorClass = Class.forName(className).asSubclass(AbstractContactAccessor.class);
                contactAccessor = accessorClass.newInstance();
                contactAccessor.init(this);
            } catch(Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return contactAccessor;
    }

    public boolean isFacebookContactsSupported() {
        // Uses the same API level test as getContactAccessor.
        return (Integer.parseInt(Build.VERSION.SDK)) >= Build.VERSION_CODES.ECLAIR;
    }

    public boolean isSmsQueueEnabled() {
        SharedPreferences settings = getSharedPreferences("MkLoopPrefsFile", MODE_PRIVATE);
        // Returns false when the key has never been written.
        return settings.getBoolean("pelnolia.sms_queue_enabled_key", false);
    }

    public Gson getGson() {
        if(gson == null) {
            gson = new Gson();
        }
        return gson;
    }

    public SmsInbox getSmsInbox() {
        if(smsInbox == null) {
            smsInbox = new SmsInbox(getContentResolver(), MLog.getInstance());
        }
        return smsInbox;
    }

    /**
     * The database getters all lock this application object, so threads such as cleanInbox's share
     * one instance of each; the others call this under the same lock.
     */
    public synchronized DbAdapter getDbAdapter() {
        if(dbAdapter == null) {
            dbAdapter = new DbAdapter(this, MLog.getInstance());
        }
        return dbAdapter;
    }

    public synchronized SmsReplyDb getSmsReplyDb() {
        if(smsReplyDb == null) {
            smsReplyDb = new SmsReplyDb(getDbAdapter(), mlog);
        }
        return smsReplyDb;
    }

    public synchronized SmsQueueDb getSmsQueueDb() {
        if(smsQueueDb == null) {
            smsQueueDb = new SmsQueueDb(getDbAdapter(), mlog);
        }
        return smsQueueDb;
    }

    public synchronized EventMessages getEventMessagesDb() {
        if(eventMessagesDb == null) {
            eventMessagesDb = new EventMessages(getDbAdapter(), mlog, getString(R.string.date_range));
        }
        return eventMessagesDb;
    }

    public Auth getAuthApi() {
        if(authApi == null) {
            // Built against apiUrl, which the pelnolia.apiv2 setting may replace.
            authApi = new Auth(apiUrl, API_ARGS);
            authApi.setClient(getHttpClient());
        }
        return authApi;
    }

    public AccountApi getAccountApi() {
        if(accountApi == null) {
            accountApi = new AccountApi(apiUrl, API_ARGS, _apiKey);
            accountApi.setClient(getHttpClient());
        }
        return accountApi;
    }
    
    
    public	AccountApi getRegisterApi() {
    	if(registerApi == null) {
    		// Built with REGISTER_API_KEY rather than the session key; resetApiClients does not
    		// drop it, so it outlives clearSession.
    		registerApi = new AccountApi(apiUrl, API_ARGS, REGISTER_API_KEY);
    		registerApi.setClient(getHttpClient());
        }
    	
    	return registerApi;
    	
    }

    public EventLogs getEventLogsApi() {
       if(eventLogsApi == null) {
           eventLogsApi = new EventLogs(apiV1Url, apiV1Args, getHttpClient(), _apiKey, mlog);
       }
       return eventLogsApi;
    }

    public Events getEventsApi() {
        if(eventsApi == null) {
            // The user's email, or an empty string without a user, is fixed at build time and kept
            // until the client is reset.
            String userName = (_userObj != null) ? _userObj.getEmail() : "";
            eventsApi = new Events(apiV1Url,
                    apiV1Args,
                    getHttpClient(),
                    _apiKey, userName,
                    getEventMessagesDb(),
                    this);
        }
        return eventsApi;
    }

    public Contacts getContactsApi() {
        if(contactsApi == null) {
            contactsApi = new Contacts(apiV1Url, apiV1Args, getHttpClient(), _apiKey);
        }
        return contactsApi;
    }

    public Targets getTargetsApi() {
        if(targetsApi == null) {
            targetsApi = new Targets(apiV1Url, apiV1Args, getHttpClient(), _apiKey);
        }
        return targetsApi;
    }


    /*
     * Convenience method.
     */
    public void clearSession() {
        _userObj = null;
        // setApiKey(null) also clears the key inside an existing AccountApi before resetApiClients
        // drops it.
        this.setApiKey(null);
        resetApiClients();
    }


    private void resetApiClients() {
        this.authApi = null;
        this.accountApi = null;
        this.eventLogsApi = null;
        this.eventsApi = null;
        this.contactsApi = null;
        this.targetsApi = null;
    }

    private void init() {
        MLog.init(this);
        // mlog must be set before getSmsQueueDb below, which hands this field to the new
        // SmsQueueDb.
        this.mlog = MLog.getInstance();

        SmsUtil.initialize(getString(R.string.long_sms_signature), getString(R.string.short_sms_signature),
                this.getSmsQueueDb(),
                this);
        // The setting pelnolia.api points the v1 API at another server.
        this.apiV1Url = System.getProperty("pelnolia.api", getString(R.string.api_url));
        this.apiV1Args = getString(R.string.api_url_args);

        TelephonyManager tManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // Both country codes are only logged here.
        String countryIso = tManager.getNetworkCountryIso();
        String simCountryIso = tManager.getSimCountryIso();
        mlog.log(MLog.DEBUG, "country iso: " + countryIso + " sim country iso: " + simCountryIso);

    }

    private String loadDefaultLocale() {
        SharedPreferences settings = getSharedPreferences("MkLoopPrefsFile", MODE_PRIVATE);
        return settings.getString(MkLoopApp.DEFAULT_LOCALE_KEY, null);
    }

    private void changeLocale(String localeStr) {
        // The whole string becomes the language code; it is set as the JVM default and pushed into
        // the base context's resources.
        Locale locale = new Locale(localeStr);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, null);
    }

    private String readRawTextFile(int fileId) {
        InputStream inputStream = getResources().openRawResource(fileId);
        BufferedReader bReader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder strBuilder = new StringBuilder();
        String line = null;
        String result = null;
        try {
            // Every line gets a trailing '\n', so a file with lines "a" and "b" returns "a\nb\n".
            while((line = bReader.readLine()) != null) {
                strBuilder.append(line).append('\n');
            }
            result = strBuilder.toString();
        } catch (IOException ignore) {
            // on a read error null is returned
        } finally {
            // Closing the reader also closes the raw stream, on success and on error.
            try {
                bReader.close();
            } catch (IOException ignore) {
            }
        }

        return result;
    }

}
