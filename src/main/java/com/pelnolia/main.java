/*
 * Login screen that also lets the user choose the app language. onCreate clears the stored event
 * messages, restores saved credentials from private preferences, and fills a language spinner with
 * the current locale preselected. onClickSubmit saves or blanks the credentials according to the
 * checkbox, then logs in on a background thread. The returned API key replaces the session, user
 * details are fetched, and the main dashboard starts; afterwards the submit button is re-enabled
 * on the UI thread. Choosing another language sets the new default locale and restarts this
 * screen.
 */
package com.pelnolia;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelnolia.apiv2.AccountApi;
import com.pelnolia.apiv2.ApiException;
import com.pelnolia.apiv2.Auth;
import com.pelnolia.core.User;
import com.pelnolia.db.DbException;
import com.pelnolia.db.EventMessages;
import com.pelnolia.util.LanguageLocaleList;
import com.pelnolia.util.MLog;

import java.util.List;

public class main extends MyActivity {
	/**
	 * Request code used when starting the account creation screen.
	 */
	private static final int REGISTER_REQUEST = 1;
	private TextView loginStatus;
	private EditText emailFld;
	private EditText passwordFld;
	private CheckBox saveLogin;
	private SharedPreferences preferences; 
	private LanguageLocaleList _languageMap;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Set screen layout
		setContentView(R.layout.login);

		loginStatus = (TextView)findViewById(R.id.login_status);
		
		// reset the event messages database
		EventMessages db = _context.getEventMessagesDb();
		// A failed clean is only logged, and the login screen still loads.
		try{
			db.clean();
		}catch(DbException e){
			_mlog.log(MLog.ERROR, e.getMessage());
		}
		
        // Get controls
        emailFld = (EditText)findViewById(R.id.login_email);
        passwordFld = (EditText)findViewById(R.id.login_password);
        saveLogin = (CheckBox)findViewById(R.id.save_login_chkbx);

        // Retrieve username and password
        preferences = getPreferences(MODE_PRIVATE);
        // The empty-string defaults leave the fields blank when nothing has been saved.
        String userName = preferences.getString("username", "");  
        String password = preferences.getString("password", "");
        boolean saveDetailsFlag = preferences.getBoolean("save_details", false);
        if (emailFld!=null) emailFld.setText(userName);
        if (passwordFld!=null) passwordFld.setText(password);
        if (saveLogin!=null) saveLogin.setChecked(saveDetailsFlag);
        
        // map languages objects
        _languageMap = _context.getLanguageLocaleList();
        Spinner spinner = (Spinner)findViewById(R.id.spn_default_language);
        
        if(spinner!=null){
	        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
	                android.R.layout.simple_spinner_item, _languageMap.getLanguageList());
	        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	        spinner.setAdapter(adapter);
	        
	        // set default language
	        String defaultLanguage = _languageMap.getLanguageString(_context.getLocaleString());
	        List<String> languageList = _languageMap.getLanguageList();
	        // Selects the entry whose name matches the current locale's language; if none matches,
	        // the spinner keeps its first entry. The listener is attached afterwards and reloads
	        // only when the chosen locale differs from the current one.
	        for(int i=0; i<languageList.size(); i++){
	        	if(languageList.get(i).equals(defaultLanguage)){
	        		spinner.setSelection(i);
	        	}
	        }
	        spinner.setOnItemSelectedListener(new MyOnItemSelectedListener());
        }
        
    }   
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.login_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		boolean retValue;
		
		// Only the debug item is handled here; every other item goes to the base class.
		switch(item.getItemId()){
			case R.id.debug_menu:
				Intent intent = new Intent(this, DebugAct.class);
				startActivity(intent);
				retValue = true;
				break;
			default:
				retValue = super.onOptionsItemSelected(item);
		}
		return retValue;
	}

    public void onClickSubmit(View btn){
    	
    	Button loginBtn = (Button) btn;
        // Disabled to stop repeat submissions; updateUi enables it again when the login thread
        // ends.
        loginBtn.setEnabled(false);
    	
    	final String user = emailFld.getText().toString();
    	final String password = passwordFld.getText().toString();
        
        // Save username and password in preferences
        SharedPreferences.Editor editor = preferences.edit();
        // Unchecking the box overwrites any stored credentials with empty strings, so they are not
        // restored next time.
        if(saveLogin.isChecked()){
            editor.putString("username", user);
            editor.putString("password", password);
            editor.putBoolean("save_details", true);
        }else{
            editor.putString("username", "");
            editor.putString("password", "");
            editor.putBoolean("save_details", false);
        }
        editor.commit();
    	
	    loginStatus.setText("Loading....");
    	final Auth apiAuth = _context.getAuthApi();
    	Thread bg = new Thread(new Runnable() {
			public void run() {
				try{
					// Throws ApiException when login fails, which skips the session change and the
					// dashboard and shows the exception's message instead.
					String apiKey = apiAuth.login(user, password);

					// clear session to clear stored key
					_context.clearSession();
					_context.setApiKey(apiKey);
					
					// get user details
					AccountApi api = _context.getAccountApi();
					// A failure to fetch user details is only logged, and the dashboard still
					// opens without a user object from this call.
					try{
						User user = api.getDetails();
						_context.setUserObj(user);
					}catch(ApiException ex){
						_mlog.log(MLog.ERROR, ex.getMessage());
					}
					
					Intent mainDash = new Intent(main.this, MainDashAct.class);
					// CLEAR_TOP removes any activities above an existing dashboard instance in the
					// back stack.
					mainDash.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(mainDash);
				}catch(ApiException e){
					e.printStackTrace();
					_mlog.log(MLog.ERROR, e.getMessage());
					
					showMessage(e.getMessage());
				}finally{
					// Placed in the finally block so the button is re-enabled after both success
					// and failure; the view changes are posted because they must happen on the UI
					// thread.
					runOnUiThread(updateUi);
				}
			}
		});
		bg.start();
    }
    
	private Runnable updateUi = new Runnable(){
		public void run(){
			 // Shows _statusMsg in place of the Loading text set in onClickSubmit.
			 loginStatus.setText(_statusMsg);
			 ((Button) findViewById(R.id.login_submit)).setEnabled(true);
		 }
	};
	private String _statusMsg;
	
	
	public void onClickRegister(View btn){
		Intent intent = new Intent(_context, CreateAccountAct.class);
		startActivityForResult(intent, REGISTER_REQUEST);
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
		
	}
	
	private class MyOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

	    public void onItemSelected(AdapterView parent, View view, int pos, long id) {
	    	_mlog.log(MLog.DEBUG, "onItemSelected");
			String choosenLanguage = parent.getItemAtPosition(pos).toString();
			String locale = _languageMap.getLocaleString(choosenLanguage);
			_mlog.log(MLog.DEBUG, "new locale: "+locale);
			// A null locale, or one equal to the current locale, does nothing, so the initial
			// selection made in onCreate does not restart the screen.
			if(locale!=null && !locale.equals(_context.getLocaleString())){
				_mlog.log(MLog.DEBUG, "Reloading page "+_context.getLocaleString());
				_context.setDefaultLocale(locale);
				
				// Starting this activity again with CLEAR_TOP rebuilds the login screen so its
				// text uses the new locale.
				Intent intent = new Intent(_context, main.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
			
	    }

	    public void onNothingSelected(AdapterView parent) {
	    	// Do nothing.
	    }
	}


}
