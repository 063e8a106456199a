/*
 * Edits the signed-in user's email, full name and organisation. The fields are filled from a User
 * passed in the launching intent, and onClickSave writes them back and sends the object to the
 * account API on a background thread. On success the object is stored in the application, local
 * event messages are moved to the new email, and the activity finishes with RESULT_OK. In every
 * case updateView then shows the status and re-enables the save button.
 */
package com.pelnolia;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pelnolia.apiv2.AccountApi;
import com.pelnolia.apiv2.ApiException;
import com.pelnolia.core.User;
import com.pelnolia.db.EventMessages;

/**
 * Activity implement saving account details
 * 
 *
 */
public class AccountEditAct extends MyActivity {
	
	private User _userObj;
	private TextView _statusView;
	private EditText _userName;
	private EditText _fullName;
	private EditText _orgName;
	private MkLoopApp _context;
	private String _statusMessage = "";
	
	@Override
  public void onCreate(Bundle onSavedInstanceState) {
  	super.onCreate(onSavedInstanceState);
  	_context = (MkLoopApp)getApplicationContext();
  	// The intent must carry extras with a User under "user_object", as AccountViewAct.onClickEdit
  	// supplies; every field below is filled from it.
  	_userObj = (User)getIntent().getExtras().getParcelable("user_object");
  	setContentView(R.layout.account_edit);
  	_statusView = (TextView)findViewById(R.id.account_edit_status);
  	_userName = (EditText)findViewById(R.id.account_edit_username);
  	if(_userName != null){
  		_userName.setText(_userObj.getEmail());
  	}
  	_fullName = (EditText)findViewById(R.id.account_edit_fullname);
  	_fullName.setText(_userObj.getFullName());
  	_orgName = (EditText)findViewById(R.id.account_edit_orgname);
  	_orgName.setText(_userObj.getOrgName());
  }

  @Override
  public void onStart(){
  	super.onStart();
  }
  
  
  public void onClickSave(View btn){
  	// The button stays disabled until updateView runs after the background call, so a second tap
  	// cannot start a second save.
  	btn.setEnabled(false);
		// The old email is read from the stored user, which only a successful save replaces, so the
		// local message store can be re-keyed from the old name to the new one after a successful save.
		final String oldUserName = _context.getUserEmail();
	  final AccountApi api = _context.getAccountApi();
	  _statusView.setText("Saving..");
	  // The edits are applied to _userObj before the call, so after a failed save this object
	  // holds the unsaved values while the application's stored user does not.
	  _userObj.setEmail(_userName.getText().toString());
	  _userObj.setFullName(_fullName.getText().toString());
	  _userObj.setOrgName(_orgName.getText().toString());
  	Thread bg = new Thread(new Runnable(){
  		public void run() {
				try {
					api.updateDetails(_userObj);
					// If saving succeeds, save user object locally
					_statusMessage = "";
					_context.setUserObj(_userObj);
					EventMessages db = _context.getEventMessagesDb();
					db.changeUsername(oldUserName, _userObj.getEmail());
					setResult(RESULT_OK, new Intent());
					finish();
				} catch (ApiException e) {
					// _statusMessage is written on the background thread and read by updateView on
					// the UI thread; success clears it, so the status line empties.
					_statusMessage = e.getMessage();
					e.printStackTrace();
					return;
				} finally {
					// Because this is in finally, updateView runs after success and after an
					// ApiException alike.
					runOnUiThread(updateView);
				}
  		}
  	});
  	bg.start();
  }
  
  private Runnable updateView = new Runnable(){
  	public void run(){
  		_statusView.setText(_statusMessage);
  		((Button)findViewById(R.id.account_edit_save)).setEnabled(true);
  	}
  };
}
