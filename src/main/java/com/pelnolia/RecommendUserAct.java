/*
 * Lets the user send an email address as a recommendation through the account API on a background
 * thread. Blank input is rejected at once; success closes the activity, and an API failure shows
 * and logs its message.
 */
package com.pelnolia;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.pelnolia.apiv2.AccountApi;
import com.pelnolia.apiv2.ApiException;
import com.pelnolia.util.MLog;

public class RecommendUserAct extends MyActivity {

	@Override
	public void onCreate(Bundle onSavedInstanceState) {
		super.onCreate(onSavedInstanceState);
		// _context is cast to MkLoopApp here; onClickRecommend reads the account API from it.
		_context = (MkLoopApp) getApplicationContext();
		setContentView(R.layout.recommend_user);
	}

	public void onClickRecommend(View btn) {
		
		final AccountApi api = _context.getAccountApi();
		displayProgressDialog(getString(R.string.msg_please_wait), false);
		EditText emailField = (EditText)findViewById(R.id.recommend_email_address);
		if ( emailField != null){
			final String email = emailField.getText().toString();
			// An address made only of whitespace counts as empty, so the dialog shown above is
			// hidden again at once, because no background work starts.
			if ( email.trim().length() == 0 ){
				hideProgDialog();
				showMessage(getString(R.string.msg_email_empty));
			} else {
				Thread bg = new Thread(new Runnable(){

					@Override
					public void run() {
						try {
							api.recommendUser(email);
							showMessage(getString(R.string.msg_recommendation_email_sent));
							finish();
						} catch (ApiException e) {
							showMessage(e.getMessage());
							_mlog.log(MLog.ERROR, e.getMessage());
						} finally {
							// Runs on both success and failure, so the progress dialog never stays
							// open after the request ends.
							hideProgDialog();
						}
					}
					
				});
				bg.start();
			}
		}
		
	}
}
