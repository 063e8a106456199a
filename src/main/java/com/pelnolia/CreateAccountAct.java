/*
 * Registers a new account. onClickRegister checks that email, both passwords and the full name are
 * filled in and that the passwords match, then sends a User to AccountApi.createAccount on a
 * background thread. On success the activity returns RESULT_OK and finishes; on failure it shows a
 * message. The progress dialog is hidden once the request ends, whatever its outcome.
 */
package com.pelnolia;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pelnolia.apiv2.AccountApi;
import com.pelnolia.apiv2.ApiException;
import com.pelnolia.core.User;
import com.pelnolia.util.MLog;

public class CreateAccountAct extends MyActivity {
	
	private TextView _statusView;
	private String _statusMessage;
	
	@Override
	public void onCreate(Bundle state){
		super.onCreate(state); 
        setContentView(R.layout.create_account); 
		_statusView = (TextView) findViewById(R.id.account_create_status);
	}
	
	/**
	 * Empty override, so this screen performs none of the base class's redirect to login.
	 */
	@Override 
    protected void redirectToLogin(){
    }
	
	public void onClickRegister(View btn){
		
		//extract and validate all fields
		EditText emailView = (EditText) findViewById(R.id.account_create_email);
		EditText passwordView = (EditText) findViewById(R.id.account_create_password);
		EditText confirmPasswordView = (EditText) findViewById(R.id.account_create_confirmpw);
		EditText fullNameView = (EditText) findViewById(R.id.account_create_fullname);
		EditText orgNameView = (EditText) findViewById(R.id.account_create_orgname);
		
		String email = emailView.getText().toString();
		String password = passwordView.getText().toString();
		String confirmPassword = confirmPasswordView.getText().toString();
		String fullName = fullNameView.getText().toString();
		String orgName = orgNameView.getText().toString();
		
		//perform basic validations
		if(email.equals("") || password.equals("") || confirmPassword.equals("") ||
				fullName.equals("")){
			showAlert("Missing data please try again.");
			btn.setEnabled(true);
			return;
		}
		//check for a match of password
		if(!password.equals(confirmPassword)){
			showAlert("Passwords dont match");
			btn.setEnabled(true);
			return;
		}

		//all set. Now just call the server to create account
		displayProgressDialog(getString(R.string.msg_creating_account), false);
				
		final User userObj = new User();
		userObj.setEmail(email);
		userObj.setPassword(password);
		userObj.setFullName(fullName);
		userObj.setOrgName(orgName);
		TelephonyManager tManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// The device id from TelephonyManager is sent along with the account details.
		userObj.setDeviceId(tManager.getDeviceId());
		
		_mlog.log(MLog.DEBUG, "device id: "+ tManager.getDeviceId());
		
		final AccountApi api = _context.getRegisterApi();
		new Thread(new Runnable(){
			public void run(){
				try{
					// The success message, RESULT_OK and finish are reached only when
					// createAccount returns without throwing; any ApiException skips them.
					api.createAccount(userObj);
					showMessage(getString(R.string.msg_created_account));
					
					//mark successful creation
					setResult(RESULT_OK, new Intent());
					//finish this activity. Now do not allow user to go back to this activity
					finish();
				}catch(ApiException e){
					e.printStackTrace();
					_mlog.log(MLog.ERROR, e.getMessage());
					// NO_ACCOUNT_CREATION_PERMISSION gets a fixed message from resources. Any other
					// error shows the exception's message.
					if(e.getErrorCode() == ApiException.NO_ACCOUNT_CREATION_PERMISSION)
						showMessage(getString(R.string.msg_cannot_create_account));
					else
						showMessage(e.getMessage());
				}finally{
					// Runs after success and failure alike, so the dialog shown before the thread
					// started is always removed.
					hideProgDialog();
				}
			}
		}).start();
	}
	
	/**
	 * Copies _statusMessage into the status view. It touches a view, so it must run on the UI
	 * thread.
	 */
	private Runnable updateView = new Runnable(){
    	public void run(){
    		_statusView.setText(_statusMessage);
    	}
    };
}
