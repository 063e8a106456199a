/*
 * Dashboard for contacts: one button opens ContactsListAct, and the other starts CreateContactAct
 * for a result. When that returns RESULT_OK, the contact it built is sent to the contacts API on a
 * background thread while a progress dialog is shown. removeDialog dismisses the dialog on the UI
 * thread afterwards.
 */
package com.pelnolia;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.pelnolia.api.ApiException;
import com.pelnolia.api.Contacts;
import com.pelnolia.core.Contact;
import com.pelnolia.util.MLog;

/**
 * Main activity for contacts
 *
 */
public class ContactsAct extends MyActivity {
  /**
   * Matched in onActivityResult to recognise the result of the create flow.
   */
  private static final int CREATE_CONTACT_REQUEST = 1;

	private ProgressDialog _progressDialog = null;
	
	@Override
  public void onCreate(Bundle onSavedInstance) {
    super.onCreate(onSavedInstance);
    setContentView(R.layout.contacts_dash);
	}

  /**
   * On click listener for create contacts button
   */
  public void onClickCreateContact(View btn) {
    Intent intent = new Intent(_context, CreateContactAct.class);
    startActivityForResult(intent, CREATE_CONTACT_REQUEST);
  }

  /**
   * On click listener for contact list button
   */
  public void onClickContactList(View btn) {
    Intent intent = new Intent(_context, ContactsListAct.class);
    startActivity(intent);
  }

  /**
   * On activity result
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == CREATE_CONTACT_REQUEST) {
      if (resultCode == RESULT_OK) {

        // CreateContactAct is expected to return the new contact under "created_contact".
        final Contact contact =
          (Contact)data.getParcelableExtra("created_contact");
        // Start contact creation in background thread
        _progressDialog = ProgressDialog.show(this, "",
          "Creating contact. Please wait...", false);
        Thread bg = new Thread(new Runnable() {
          public void run() {
            Contacts api = _context.getContactsApi();
            try {
              api.createContact(contact);
            } catch (ApiException e) {
              _mlog.log(MLog.ERROR, e.getMessage());
              e.printStackTrace();
              // A failed create is logged and shown to the user.
              showMessage(getString(R.string.msg_client_error));
              return;
            }
            finally {
              // Placed in finally, so the dialog is dismissed after both success and failure,
              // including the early return.
              runOnUiThread(removeDialog);
            }

          }

        });
        bg.start();
      }
    }
  }
	
  /**
   * Progress dialog related
   */
	private Runnable removeDialog = new Runnable() {
		public void run() {
			// Guards the case where no dialog has been shown yet.
			if(_progressDialog != null) {
				_progressDialog.dismiss();
			}
		}
	};
}
