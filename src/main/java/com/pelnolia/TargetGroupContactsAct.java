/*
 * Shows the contacts of one target group received in the "target_object" extra, and lets the user
 * add, edit or remove contacts, mail them as a CSV file, duplicate the group or delete it. Each
 * change is made to the contact list of _targetObj and the adapter is notified. The whole target
 * is then pushed to the server by saveTarget on a background thread, and saveTarget reloads it
 * through loadTarget. Server calls run on plain threads; the UI updates shown are posted back with
 * runOnUiThread. In SELECT_MODE a Done button appears, and onClickDone returns the saved target to
 * the caller.
 */
package com.pelnolia;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.pelnolia.api.ApiException;
import com.pelnolia.api.Contacts;
import com.pelnolia.api.Targets;
import com.pelnolia.core.Contact;
import com.pelnolia.core.Target;
import com.pelnolia.util.MLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/*
 * View contacts in target group
 */
public class TargetGroupContactsAct extends MyListActivity {
	
	/**
	 * Intent extra key whose int value is VIEW_MODE or SELECT_MODE.
	 */
	public static final String ACTIVITY_MODE = "TargetGroupContactsAct_MODE";
	public static final int VIEW_MODE = 1;
	public static final int SELECT_MODE = 2;
	
	/**
	 * The group being shown; all edits change its contact list, and it is the object sent to the
	 * server, saved across recreation and returned in SELECT_MODE.
	 */
	private Target _targetObj;
	
	private ContactsAdapter _contactsAdapter;
	private TextView _targetEmptyMsg = null;
	
	/**
	 * Stays VIEW_MODE when the launching intent has no ACTIVITY_MODE extra.
	 */
	private int _mode = VIEW_MODE;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate (savedInstanceState);
		Bundle data = getIntent().getExtras();
		// With no extras nothing is set up, not even the layout.
		if (data != null){
			setContentView(R.layout.target_member_list);
			if( data.containsKey(ACTIVITY_MODE)){
				_mode = data.getInt(ACTIVITY_MODE);
				// The Done button is made visible only in SELECT_MODE; otherwise it keeps the
				// visibility the layout gives it.
				Button doneBtn = (Button) findViewById(R.id.doneBtn);
				if( doneBtn != null && _mode == SELECT_MODE){
					doneBtn.setVisibility(View.VISIBLE);
				}
			}
			_targetEmptyMsg = (TextView) findViewById(R.id.target_empty_msg);
			// On recreation the copy saved in onSaveInstanceState is used instead of the intent's,
			// and no server reload is started.
			if (savedInstanceState != null) {
				_targetObj = (Target) savedInstanceState
					.getParcelable("target_object");
				_contactsAdapter = new ContactsAdapter(this, R.layout.target_member,
					_targetObj.getContacts());
				setListAdapter(_contactsAdapter);					
			} else {					
				_targetObj = (Target) data.getParcelable("target_object");
				_contactsAdapter = new ContactsAdapter(this, R.layout.target_member, 					
		 				 _targetObj.getContacts());
		  		setListAdapter(_contactsAdapter);
		  		// An empty id means the target is not yet on the server, so only a target with an
		  		// id is fetched; meanwhile the adapter shows the contacts that came with the
		  		// intent.
		  		if (_targetObj != null && !_targetObj.getId().equals("")){
		  			loadTarget();
		  		}
			}
		  	if (_targetObj != null){
		  		TextView title = (TextView) findViewById(R.id.textTitle);
		  		title.setText(_targetObj.getName());
		  	}
 		} // end if
	} // end onCreate		
	
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Save UI state changes to the savedInstanceState.
		// This bundle will be passed to onCreate if the process is
		// killed and restarted.
		savedInstanceState.putParcelable("target_object",_targetObj);				
	}		  

	/**
	 * Dialog labels; their order must match EDIT_ACTION and REMOVE_ACTION, which the clicked item
	 * index is compared with.
	 */
	private static final CharSequence [] _actions = {"Edit", "Remove"};
	private static final int EDIT_ACTION = 0;
	private static final int REMOVE_ACTION = 1;
	
	@Override
	public void onListItemClick(ListView l, View v, final int position, long id) {
	
		// The list position indexes straight into the target's contact list, because the adapter
		// shows that list in order.
		final Contact selectedContact = _targetObj.getContacts().get(position);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Pick an action");
		builder.setItems(_actions, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		    	switch(item){
		    	case EDIT_ACTION:
		    	    Intent intent = new Intent(_context,CreateContactAct.class);
		    	    intent.putExtra("contact_object", selectedContact);
		    	    // onActivityResult reads contact_index back from the result data to put the
		    	    // edited contact at the same position.
		    	    intent.putExtra("contact_index", position);
		    	    startActivityForResult(intent, EDIT_CONTACT_REQUEST);
		    		break;
		    	case REMOVE_ACTION:
		    		// The removal is shown at once and then the whole target is saved;
		    		// saveTarget's thread hides the progress dialog when it ends.
		    		_targetObj.getContacts().remove(selectedContact);
		    		_contactsAdapter.notifyDataSetChanged();
		    		displayProgressDialog(getString(R.string.msg_target_saving), false);
		    		saveTarget(_targetObj); 		
		    		break;
		    	}
		    }
		});
		AlertDialog alert = builder.create();
		alert.show();
	}	
	public void addFromContacts(View btn){
		Intent intent = new Intent(_context,AddPhoneContactsAct.class);
		// An empty Target is sent for the picker to fill; its contacts come back in the
		// GET_PHONE_CONTACTS_REQUEST result.
		intent.putExtra("target_object", new Target());
		startActivityForResult(intent, GET_PHONE_CONTACTS_REQUEST);
	}
	
	public void createNewContact(View btn){
		Intent intent = new Intent(_context,CreateContactAct.class);
		startActivityForResult(intent, CREATE_CONTACT_REQUEST);	
	}
	
	/**
	 * Saves the target and, only if updateTarget returns true, returns it as RESULT_OK and closes;
	 * on false or ApiException the screen stays open, and the dialog is hidden either way.
	 */
	public void onClickDone(View btn){
		displayProgressDialog(getString(R.string.msg_creating_target), false);
		final Targets targetsApi = _context.getTargetsApi();
		Thread bg = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if ( targetsApi.updateTarget(_targetObj) ){
						Intent intent = new Intent();
						intent.putExtra("target_object", _targetObj);
						setResult(RESULT_OK,intent);
						finish();
					}
				} catch (ApiException e) {
					e.printStackTrace();
					_mlog.log(MLog.ERROR, e.getMessage());
				} finally{
					hideProgDialog();
				}		
			}
		});
		bg.start();
	}
	
	/**
	 * Mails the contacts as CSV, with a header row and one row per contact. For example, a contact
	 * Ann Lee with email a@x, mobile 555 and pin 12 gives "Ann, Lee, a@x, 555, 12, " and a
	 * newline. A null field is written as "null" by StringBuilder.
	 */
	public void onClickSendMail(View btn){
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("text/csv");
		emailIntent.putExtra(Intent.EXTRA_SUBJECT,
				 getString(R.string.stl_email_subject));
		
		StringBuilder buffer = new StringBuilder();
		buffer.append("first_name, last_name, email, mobile, pin\n");
		for(Contact contact: _targetObj.getContacts()){
			buffer.append(contact.getFirstName()).append(", ");
			buffer.append(contact.getLastName()).append(", ");
			buffer.append(contact.getEmail()).append(", ");
			buffer.append(contact.getMob_no()).append(", ");
			buffer.append(contact.getPin()).append(", ").append("\n");
		}
		try {
			// If writing fails, a message is shown and the chooser still opens, with no
			// attachment.
			File csvFile = File.createTempFile("list",".csv");
			FileOutputStream fos = new FileOutputStream(csvFile);
			try {
				// getBytes() encodes with the platform default charset.
				fos.write(buffer.toString().getBytes());		
			} finally {
				// Closing in finally releases the stream even if write throws.
				fos.close();
			}
			emailIntent.putExtra(Intent.EXTRA_STREAM,Uri.fromFile(csvFile));
		} catch (FileNotFoundException e) {
			_mlog.log(MLog.ERROR, e.getMessage());
			e.printStackTrace();
			showMessage(getString(R.string.msg_csv_attach_failed));
		} catch (IOException e) {
			e.printStackTrace();
			_mlog.log(MLog.ERROR, e.getMessage());
			showMessage(getString(R.string.msg_csv_attach_failed));
		}
		startActivity(Intent.createChooser(emailIntent, "Send mail..."));		
		
	}
	/**
	 * Asks for a name and creates a copy of the current target under it on the server; this screen
	 * keeps showing the original.
	 */
	public void onClickDuplicateTarget(View btn){
		final Dialog dialog = new Dialog(this, R.style.CustomDialog);
		dialog.setContentView(R.layout.duplicate_target_dialog);
		dialog.setTitle(R.string.lbl_choose_target_name_d);
        final EditText titleField = (EditText)dialog.findViewById(R.id.target_title);
 
        Button saveBtn = (Button)dialog.findViewById(R.id.btn_save);
        if(saveBtn != null){
        	saveBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The clone is taken before the name is checked, so an empty name leaves
					// _targetObj untouched and the dialog stays open for another try.
					Target newTarget = _targetObj.clone();
					if( titleField != null ){
						String newTitle = titleField.getText().toString();
						if( newTitle == null || newTitle.length() == 0){
							showMessage(getString(R.string.msg_target_duplicate_failed));	
						} else{
							newTarget.setName(newTitle);
							dialog.dismiss();
							// The dialog closes before createTarget starts its thread, which shows
							// the confirmation only if the create succeeds.
							createTarget(newTarget);
						}
					} else{
						showMessage(getString(R.string.msg_target_duplicate_failed));	
					}
				}
			});
        }
        
        Button cancelBtn = (Button)dialog.findViewById(R.id.btn_cancel);
        if(cancelBtn != null ){
        	cancelBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
        }
        
        dialog.show();

	}
	
	/**
	 * Request codes that onActivityResult uses to tell the three child screens apart.
	 */
	private static final int CREATE_CONTACT_REQUEST = 1;
	private static final int GET_PHONE_CONTACTS_REQUEST = 2;
	private static final int EDIT_CONTACT_REQUEST = 3;
	
	/**
	 * Each branch acts only on RESULT_OK, so a cancelled child screen leaves the target unchanged.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if ( requestCode == CREATE_CONTACT_REQUEST){ 
			if ( resultCode == RESULT_OK ) {
				// The new contact is added locally, shown, and the whole target is saved.
				Contact cnt = (Contact) data.getParcelableExtra("created_contact");
				_targetObj.addContact(cnt);
				_contactsAdapter.notifyDataSetChanged();
				_mlog.log(MLog.DEBUG, "contact name:"+cnt.getName());
				displayProgressDialog(getString(R.string.msg_creating_target), false);
				saveTarget(_targetObj);
			}
		}else if	( requestCode == GET_PHONE_CONTACTS_REQUEST){
			if ( resultCode == RESULT_OK ){
				Target target = (Target) data.getParcelableExtra("target_object");
				ArrayList<Contact> contacts = target.getContacts();				
				// Set when any imported contact has a mobile number without a country code. All
				// contacts are still added; for example, with three imported and one lacking a
				// code, all three are added and one warning is shown after saving starts.
				boolean countryCodeMissingFlag = false;
				for(int i = 0 ; i < contacts.size() ; i++ ){
					Contact contact = contacts.get(i);
					if (contact.getMob_no() != null && !contact.hasCountryCode()){
						countryCodeMissingFlag = true;
					}
					_targetObj.addContact(contacts.get(i));	
				}
				_contactsAdapter.notifyDataSetChanged();
				displayProgressDialog(getString(R.string.msg_target_saving), false);
				saveTarget(_targetObj); 
				if ( countryCodeMissingFlag ){
					showMessage(getString(R.string.msg_country_code_missing));
				}
				return;
			}		
		}else if	( requestCode == EDIT_CONTACT_REQUEST){
			if (resultCode == RESULT_OK ){
				final Contact cnt = (Contact) data.getParcelableExtra("created_contact");				
				// Without contact_index in the result, the edited contact is not applied.
				if(data.getExtras().containsKey("contact_index")){
		    		final int index = data.getIntExtra("contact_index", -1);
					// A contact with a non-empty id is updated through the contacts API before it
					// replaces the old entry. One with an empty id is replaced only locally, and
					// the target is not saved.
					if(!cnt.getId().equals("")){
						final Contacts api = _context.getContactsApi();
						displayProgressDialog(getString(R.string.msg_updating_contact), false);
						Thread bg = new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									api.updateContact(cnt);
									runOnUiThread(new Runnable() {
										public void run() {
											// The list entry is replaced on the UI thread and only
											// after the server update succeeds; the adapter is
											// notified in finally either way.
											_targetObj.getContacts().set(index, cnt);
										}
									});
								} catch (ApiException e) {
									e.printStackTrace();
									_mlog.log(MLog.ERROR, e.getMessage());
								} finally{
									hideProgDialog();
									runOnUiThread(notifyAdapter);
								}
							}
						});
						bg.start();
					} else{
						_targetObj.getContacts().set(index, cnt);
						_contactsAdapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
	
	/**
	 * Asks for confirmation; on yes the target is deleted on the server and the screen closes only
	 * if that succeeds.
	 */
	public void onClickDelete(View btn){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.msg_delete_confirm))
		       .setCancelable(false)
		       .setPositiveButton(getString(R.string.btn_yes), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
					displayProgressDialog(getString(R.string.msg_deleting_target), false);
					deleteTarget(_targetObj);
		           }
		       })
		       .setNegativeButton(getString(R.string.btn_no), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                // The dialog is not cancelable, so No is the only way to close it without
		                // deleting.
		                dialog.cancel();
		           }
		       });
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Runs on its own thread and is also started from saveTarget's thread, so every save is
	 * followed by a reload. Whether or not the fetch succeeds, it hides the progress dialog and
	 * refreshes the empty-list message.
	 */
	private void loadTarget(){
		Thread bg = new Thread(){
			@Override
			public void run() {
				Targets targetsApi = _context.getTargetsApi();
				try {
					Target serverTarget = targetsApi.getTarget(_targetObj.getId());
					Gson gson = new Gson();
					// Logs the server's copy as JSON at debug level.
					_mlog.log(MLog.DEBUG, gson.toJson(serverTarget));
					
					// The server copy's contacts are copied into the existing _targetObj rather
					// than replacing it. The adapter's list was taken from this object in
					// onCreate, so it is refilled and notified on the UI thread.
					final ArrayList<Contact> contactList = serverTarget.getContacts();
					runOnUiThread(new Runnable() {
						public void run() {
							_targetObj.clearContacts();
							for (Contact contact : contactList) {
								_targetObj.addContact(contact);
							}
							notifyAdapter.run();
						}
					});
				} catch (ApiException e) {
					e.printStackTrace();
					_mlog.log(MLog.ERROR, e.getMessage());
				} finally{
					hideProgDialog();
				    runOnUiThread(updateUi);	
				}
			}
		};
		bg.start();
	}
	/**
	 * Pushes the target, then reloads it, so the list shows the server's version after each local
	 * change. If updateTarget throws, no reload happens and the local change stays on screen.
	 */
	private void saveTarget(final Target target){
		final Targets targetsApi = _context.getTargetsApi();
		Thread bg = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					targetsApi.updateTarget(target);
					loadTarget();
				} catch (ApiException e) {
					e.printStackTrace();
					_mlog.log(MLog.ERROR, e.getMessage());
				} finally{
					hideProgDialog();
				}		
			}
		});
		bg.start();
	}
	
	/**
	 * Used for duplicates only; it does not touch _targetObj or the shown list.
	 */
	private void createTarget(final Target target){
		final Targets targetsApi = _context.getTargetsApi();
		Thread bg = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					targetsApi.createTarget(target);					
					showMessage(getString(R.string.msg_target_created));
				} catch (ApiException e) {
					e.printStackTrace();
					_mlog.log(MLog.ERROR, e.getMessage());
				} finally{
					hideProgDialog();
				}		
			}
		});
		bg.start();
	}	
	
	/**
	 * Finishes the activity only after a successful delete; on failure the error is logged and the
	 * screen stays.
	 */
	private void deleteTarget(final Target targetObj){
		final Targets api = _context.getTargetsApi();
		Thread bg = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					api.deleteTarget(targetObj);
					finish();
				} catch (ApiException e) {
					e.printStackTrace();
					_mlog.log(MLog.ERROR, e.getMessage());
				} finally{
					hideProgDialog();
				}		
			}
		});
		bg.start();
	}			
	/**
	 * Keeps its own reference to the list it was built with and reads rows from it in getView, so
	 * it shows the changes the activity makes to that list.
	 */
	private class ContactsAdapter extends ArrayAdapter<Contact> {
		private ArrayList<Contact> items;

		public ContactsAdapter(Context context, int textViewResourceId,
				ArrayList<Contact> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// A row is inflated only when no recycled view is supplied.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(
						      Context.LAYOUT_INFLATER_SERVICE);
				// Always inflates target_member, whatever layout id was passed to the constructor.
				v = vi.inflate(R.layout.target_member, null);
			}
			Contact item = items.get(position);
			if (item != null) {
				TextView memberName = (TextView) v.findViewById(R.id.member_name);
				TextView memberEmail = (TextView) v.findViewById(R.id.member_email);
				TextView memberMob = (TextView) v.findViewById(R.id.member_mob_no);
				if( memberName != null){
					memberName.setText(item.getName());
				}
				// The email and mobile views show text only when the value is non-null and
				// non-empty; a recycled row's old text is cleared.
				if( memberEmail != null &&
				    item.getEmail() != null && item.getEmail().length() != 0){
					memberEmail.setText(item.getEmail());
					memberEmail.setVisibility(View.VISIBLE);					
				} else if( memberEmail != null){
					memberEmail.setText("");
				}
				if( memberMob != null && 
					item.getMob_no() != null && item.getMob_no().length() != 0){
					memberMob.setText(item.getMob_no());
					memberMob.setVisibility(View.VISIBLE);
				} else if( memberMob != null){
					memberMob.setText("");
				}			
			}
			return v;
		}
	}
	
	/**
	 * Shows the empty message when the target has no contacts and hides it otherwise. It runs only
	 * at the end of loadTarget, so before that the message keeps its layout visibility.
	 */
	private Runnable updateUi = new Runnable() {
		public void run() {
			if (_targetObj.getContacts().size() == 0) {
				if (_targetEmptyMsg != null)
					_targetEmptyMsg.setVisibility(View.VISIBLE);
			} else{
				if (_targetEmptyMsg != null)
					_targetEmptyMsg.setVisibility(View.GONE);
			}
		}
	};	
	
	/**
	 * Posted through runOnUiThread from background threads; the null check covers an onCreate that
	 * got no extras and built no adapter.
	 */
	private Runnable notifyAdapter = new Runnable() {
		public void run() {
			if (_contactsAdapter != null)
				_contactsAdapter.notifyDataSetChanged();
		}
	};
}
