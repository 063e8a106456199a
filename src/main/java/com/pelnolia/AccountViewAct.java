/*
 * Shows the user's account details and links to related screens. Each onStart calls loadData,
 * which fetches the details from the account API on a background thread and then, from finally,
 * posts updateView to the UI thread. updateView fills the detail fields and enables the edit
 * button only when a User has been loaded. The edit button passes that User to AccountEditAct, and
 * onClickSendGuide asks the API to send a user guide behind a progress dialog.
 */
package com.pelnolia;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pelnolia.apiv2.AccountApi;
import com.pelnolia.apiv2.ApiException;
import com.pelnolia.core.User;
import com.pelnolia.util.MLog;

/**
 * This activity lists the options of actions that the user can 
 * invoke on his/her account
 * 
 *
 */
public class AccountViewAct extends MyActivity {
	
	/**
	 * Request code for AccountEditAct; fresh details come from loadData in onStart once this
	 * activity is back in the foreground.
	 */
	private static final int EDIT_REQUEST = 1;
	private static final String RECOMMEND_URL_PLACEHOLDER = "{#url}";
	
	private User _userObj;
	private TextView _statusView;
	private String _statusMessage;
	private MkLoopApp _context;
	
	@Override
  public void onCreate(Bundle onSavedInstanceState) {
    super.onCreate(onSavedInstanceState);
    _context = (MkLoopApp)getApplicationContext();
    setContentView(R.layout.account_view);
    _statusView = (TextView)findViewById(R.id.account_view_status);
}

	@Override
	public void onStart(){
		super.onStart();
		loadData();
	}
	
	
  public void onClickEdit(View btn){
  	Intent intent = new Intent(_context, AccountEditAct.class);
  	// updateView enables the edit button only after _userObj has been loaded, and this User is the
  	// object AccountEditAct edits.
  	intent.putExtra("user_object", _userObj);
  	startActivityForResult(intent, EDIT_REQUEST);
  }
  
  public void onClickEditLocation(View btn){
  	Intent intent = new Intent(this, EditLocationAct.class);
  	startActivity(intent);
  }
  
  public void onClickSendGuide(View btn){
  	// The application's account client, as the other account calls use.
  	final AccountApi api = _context.getAccountApi();
		displayProgressDialog(getString(R.string.msg_requesting_userguide), false);
  	Thread bg = new Thread(new Runnable() {
			public void run() {
				try {
						api.sendUserGuide();
						// Both success and failure end in showMessage, and finally hides the
						// progress dialog in either case.
						showMessage(getString(R.string.msg_userguide_sent));
				} catch (ApiException e) {
					_mlog.log(MLog.ERROR, e.getMessage());
					e.printStackTrace();
					showMessage(e.getMessage());
					return;
				} finally {
					hideProgDialog();
				}
			}
		});
  	bg.start();
  }
  
  public void onClickRecommendApp(View btn){
  	Intent intent = new Intent(_context, RecommendUserAct.class);
  	startActivity(intent);
  }
  
  public void onClickUpgrade(View btn){
  	Intent intent = new Intent(this, UpgradeAccountAct.class);
  	startActivity(intent);
  }
  
  public void onClickSmsSettings(View btn){
  	Intent intent = new Intent(this, SmsQueueSettingsAct.class);
  	startActivity(intent);
  }
  
  @Override
  public void gotoMainDash(View btn) {
  	gotoMainDash();
  }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
	
  private void loadData(){
  	final AccountApi api = _context.getAccountApi();
  	_statusView.setText("Loading..");
  	Thread bg = new Thread(new Runnable() { 
			public void run() {
				try {
					// On failure _userObj keeps its previous value, so updateView still shows the
					// last loaded details, or none if no load has succeeded yet.
					_userObj = api.getDetails();
					_statusMessage = "";
				} catch (ApiException e) {
					e.printStackTrace();
					// UNAUTHORIZED sends the user to login, and RESPONSE_PARSE_ERROR shows a fixed
					// invalid-response message. Any other code shows the exception's own message.
					if(e.getErrorCode() == ApiException.UNAUTHORIZED){
						redirectToLogin();
						return;
					} else if(e.getErrorCode() == ApiException.RESPONSE_PARSE_ERROR){
						showMessage(getString(R.string.msg_server_returned_invalid_response));
						return;
					}
					showMessage(e.getMessage());
					return;
				} finally {
					// This also runs after the early returns, so updateView runs on the redirect
					// and error paths too.
					runOnUiThread(updateView);
				}
			}
		}); 
		bg.start();
  }
  
  private Runnable updateView = new Runnable(){
  	
  	public void run(){
  		// Before any successful fetch only the status line is updated and the edit button is left
  		// as it is.
  		if(_userObj != null){
	  		TextView email = (TextView)findViewById(R.id.account_view_email);
	  		email.setText(_userObj.getEmail());
	  		TextView fullName = (TextView)findViewById(R.id.account_view_fullname);
	  		fullName.setText(_userObj.getFullName());
	  		TextView orgName = (TextView)findViewById(R.id.account_view_orgname);
	  		orgName.setText(_userObj.getOrgName());
	  		TextView accountType = (TextView)findViewById(R.id.account_type_value);
	  		// The account-type view is optional in the layout, so it is set only where it exists.
	  		if(accountType != null){
	  			accountType.setText(_userObj.getAccountTypeStr());
	  		}
	  		findViewById(R.id.account_view_edit).setEnabled(true);
  		}
  		_statusView.setText(_statusMessage);
  	}
  };
}
