/*
 * Shows the user's contacts in a list and lets each entry be edited or deleted through a "Pick an
 * action" dialog. Each server call (load, update, delete) runs on its own background thread
 * through the Contacts api taken from _context. Update and delete both end by running removeDialog
 * on the UI thread, which dismisses the shared _progressDialog and reloads the list. Edits go to
 * CreateContactAct and come back to onActivityResult as a "created_contact" extra.
 */
package com.pelnolia;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnolia.api.ApiException;
import com.pelnolia.api.Contacts;
import com.pelnolia.core.Contact;
import com.pelnolia.util.MLog;

import java.util.ArrayList;

public class ContactsListAct extends MyListActivity  {
	/**
	 * Item order must match EDIT_ACTION and DELETE_ACTION: the dialog reports the tapped index, so
	 * "Edit" at 0 and "Delete" at 1 are what the switch in onListItemClick tests.
	 */
	private static final CharSequence[] _actions = {"Edit","Delete"};
	
	private static final int EDIT_ACTION = 0;
	private static final int DELETE_ACTION = 1;
	/**
	 * The request code of the edit started in onListItemClick, handled in onActivityResult.
	 */
	private static final int EDIT_CONTACT_REQUEST = 1;
	
	private ContactsAdapter _contactsAdapter;
	/**
	 * This same list object backs the adapter and is only changed on the UI thread, in
	 * loadContacts, so the adapter's count and rows stay in step with it.
	 */
	private ArrayList<Contact> _contactList;
	/**
	 * Holds the most recent progress dialog, shown by the delete or update path and dismissed by
	 * removeDialog.
	 */
	private ProgressDialog _progressDialog;
	
	@Override
	public void onCreate(Bundle onSavedInstance){
		super.onCreate(onSavedInstance);
		
		setContentView(R.layout.contacts_list);

		_contactList = new ArrayList<Contact>();
		this._contactsAdapter = new ContactsAdapter(ContactsListAct.this,
				R.layout.contact_item, _contactList);
			
		setListAdapter(_contactsAdapter);
		
		//load contacts
		loadContacts();
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id){
		
		// position indexes _contactList directly because the adapter shows that list in order. The
		// contact is final so the dialog listener below can capture it.
		final Contact selectedContact = _contactList.get(position);
		
		//get an action
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle("Pick an action");
	    builder.setItems(_actions, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int item) {
	            switch(item){
	        		case EDIT_ACTION:
	        			//make an edit contact request
	        			Intent editContact = new Intent(_context, CreateContactAct.class);
	        			// CreateContactAct reads "contact_object" and treats its presence as an
	        			// edit, filling its fields from this contact.
	        			editContact.putExtra("contact_object", selectedContact);
	        			startActivityForResult(editContact, EDIT_CONTACT_REQUEST);
	        			break;
	        			
	        		case DELETE_ACTION:
	        			//show progress dialog
	        			_progressDialog = ProgressDialog.show(ContactsListAct.this, "", 
	        		                "Deleting contact. Please wait...", false);
	        			// The progress dialog is shown before the thread starts, so it is already
	        			// in place when removeDialog dismisses it.
	        			deleteContact(selectedContact);
	        			break;
	            }
	        }
	    });
	    AlertDialog alert = builder.create();
	    alert.show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		switch (requestCode){
			case EDIT_CONTACT_REQUEST:
				// Any result other than RESULT_OK, such as a cancelled edit, leaves the list and
				// server untouched.
				if(resultCode == RESULT_OK){
					final Contact contact = data.getParcelableExtra("created_contact");
					//show progress dialog
					_progressDialog = ProgressDialog.show(this, "", 
			                "Updating contact. Please wait...", false);
					Thread bg = new Thread(new Runnable() {
						
						@Override
						public void run() {
							Contacts api = _context.getContactsApi();
							// Whether the update succeeds or throws ApiException, finally posts
							// removeDialog, so the dialog never stays up and the list is refetched
							// either way.
							try {
								api.updateContact(contact);
							} catch (ApiException e) {
								e.printStackTrace();
								_mlog.log(MLog.ERROR, e.getMessage());
							}finally{
								//remove dialog and update view
								runOnUiThread(removeDialog);
							}
						}
					});
					
					bg.start();
				}
				break;
		}
	}
	
	/**
	 * Same pattern as the update path: the delete runs off the UI thread, and finally always posts
	 * removeDialog, even when the delete fails.
	 */
	private void deleteContact(final Contact contact){
		final Contacts api = _context.getContactsApi();
		Thread bg = new Thread(new Runnable(){
			public void run(){
				try {
					api.deleteContact(contact);
				} catch (ApiException e) {
					e.printStackTrace();
					_mlog.log(MLog.ERROR, e.getMessage());
				}finally{
					//remove dialog and update view
					runOnUiThread(removeDialog);
				}
			
			}
		});
		bg.start();
	}

	/**
	 * Called from onCreate and again after every update or delete via removeDialog. Each call
	 * starts a new thread.
	 */
	private void loadContacts(){
		final Contacts api = _context.getContactsApi();
		Thread bg = new Thread(new Runnable(){
			public void run(){
				try {
					// The contacts are read into a new list here. The adapter holds _contactList, so
					// that is refilled on the UI thread. If getContacts throws, the list is kept.
					final ArrayList<Contact> contacts = new ArrayList<Contact>();
					api.getContacts(contacts);
					
					runOnUiThread(new Runnable(){
						public void run(){
							_contactList.clear();
							_contactList.addAll(contacts);
							updateList.run();
						}
					});
				} catch (ApiException e) {
					e.printStackTrace();
					_mlog.log(MLog.ERROR, e.getMessage());
				}
			
			}
		});
		bg.start();		
	}
	
	/**
	 * The null check covers the case where no progress dialog has been shown yet. Reloading here
	 * means every update or delete ends with a fresh fetch from the server.
	 */
	private Runnable removeDialog = new Runnable(){
		public void run(){
			if(_progressDialog != null)
				_progressDialog.dismiss();

			//reload contacts
			loadContacts();
		}
	};
	
	/**
	 * notifyDataSetChanged must run on the UI thread, which is why loadContacts posts this after
	 * refilling the list.
	 */
	private Runnable updateList = new Runnable(){
		public void run(){
			_contactsAdapter.notifyDataSetChanged();
		}
	};
	
	// an adapter to render contact items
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
			// Recycled rows are reused as they are. New rows are inflated from
			// R.layout.target_member, and the null checks below let a row that lacks any of the
			// three ids still show the others.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.target_member, null);
			}
			
			Contact item = items.get(position);
			if(item != null){
				TextView memberName = (TextView) v.findViewById(R.id.member_name);
				TextView memberEmail = (TextView) v.findViewById(R.id.member_email);
				TextView memberMob = (TextView) v.findViewById(R.id.member_mob_no);
				
				if(memberName != null)
					memberName.setText(item.getName());
				
				if(memberEmail != null)
					memberEmail.setText(item.getEmail());
				
				if(memberMob != null)
					memberMob.setText(item.getMob_no());
			}
			
			return v;
		}
	}
}
