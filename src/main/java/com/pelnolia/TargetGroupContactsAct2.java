/*
 * Lets the user view and change one contact group and, when opened in select mode, attach it to an
 * event. The group comes from a saved-state bundle or from the launching intent. It is fetched
 * again from the server when it comes from the intent. Each edit first changes the local contact
 * list and refreshes the adapter. saveTarget then pushes the whole group and calls loadTarget,
 * which refills the list from the server. Network calls run on background threads, and list
 * changes are posted back to the UI thread.
 */
package com.pelnolia;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnolia.api.ApiException;
import com.pelnolia.api.Contacts;
import com.pelnolia.api.Events;
import com.pelnolia.api.Targets;
import com.pelnolia.core.Contact;
import com.pelnolia.core.Event;
import com.pelnolia.core.Target;
import com.pelnolia.util.MLog;

import java.util.ArrayList;
import java.util.Iterator;

public class TargetGroupContactsAct2 extends MyListActivity 
{	
	/**
	 * The group being shown. The adapter wraps the list its getContacts returns. It is written to
	 * the saved-state bundle, so it outlives a configuration change.
	 */
	private Target _targetObj;
	/**
	 * Set only when the launching intent carries "event_object". onClickDone reads it to attach
	 * this group to that event.
	 */
	private Event _eventObj;
	
	private TextView _targetEmptyMsg = null;
	private ContactsAdapter _contactsAdapter;
	
	/**
	 * Stays VIEW_MODE unless the intent passes ACTIVITY_MODE. Only SELECT_MODE shows the done
	 * button.
	 */
	private int _mode = VIEW_MODE;
	
	public static final int VIEW_MODE = 1;
	public static final int SELECT_MODE = 2;
	public static final String ACTIVITY_MODE = "TargetGroupContactsAct_MODE";
	
	private static final int CREATE_CONTACT_REQUEST = 1;
	private static final int GET_PHONE_CONTACTS_REQUEST = 2;
	private static final int EDIT_CONTACT_REQUEST = 3;
	
	
	/**
	 * The order must match EDIT_ACTION (0) and REMOVE_ACTION (1), because the dialog reports the
	 * tapped row's index.
	 */
	private static final CharSequence[] _actions = {"Edit", "Remove"};
	private static final int EDIT_ACTION = 0;
	private static final int REMOVE_ACTION = 1;
	
	@Override
	public void onCreate(Bundle bundle)
	{		
		super.onCreate(bundle);
	    Bundle extras = getIntent().getExtras();	    

		
	    // With no extras, no layout, adapter or title is set up, so the screen stays blank.
	    if(extras != null)
	    {
	    	setContentView(R.layout.ce_target_member_list);
	    	if (extras.containsKey(ACTIVITY_MODE))
	    	{
	    		_mode = extras.getInt(ACTIVITY_MODE);
	    		
	    		Button doneBtn = (Button)findViewById(R.id.doneBtn);
	    		
	    		if (doneBtn != null && _mode == SELECT_MODE)
	    		{
	    			doneBtn.setVisibility(View.VISIBLE);
	    		}
	    	}
	    	
	    	if (extras.containsKey("event_object"))
	    	{
	    		_eventObj = extras.getParcelable("event_object");
	    	}
		
			_targetEmptyMsg = (TextView)findViewById(R.id.target_empty_msg);
			
			// A restored bundle already holds the group as last seen, so it is not fetched again.
			// Only a fresh launch from the intent reloads it.
			if (bundle != null)
			{
				_targetObj = bundle.getParcelable("target_object");
				_contactsAdapter = new ContactsAdapter(this,
						R.layout.target_member, _targetObj.getContacts());
				
				setListAdapter(_contactsAdapter);
			}
			else
			{
				_targetObj = extras.getParcelable("target_object");
				
				_contactsAdapter = new ContactsAdapter(this,
						R.layout.target_member, _targetObj.getContacts());
				
				setListAdapter(_contactsAdapter);
				
				// Only a group with a non-empty id is fetched from the server. Otherwise the
				// contacts passed in the intent are shown as they are.
				if (_targetObj != null && !_targetObj.getId().equals(""))
				{
					loadTarget();
				}
			}
			
			if (_targetObj != null)
			{
				TextView title = (TextView)findViewById(R.id.textTitle);
				title.setText(_targetObj.getName());
			}
	    }
	}
	
	@Override
	public void onSaveInstanceState(Bundle bundle)
	{
		super.onSaveInstanceState(bundle);
		bundle.putParcelable("target_object", _targetObj);
	}
	
	@Override
	public void onListItemClick(ListView l, View v, final int position, long id)
	{
		// The row position indexes the same list the adapter shows, so it picks the tapped
		// contact.
		final Contact cnt = _targetObj.getContacts().get(position);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Pick an action");
		builder.setItems(_actions, new DialogInterface.OnClickListener()
		{
		    @Override
		    public void onClick(DialogInterface dialog, int item)
		    {
		    	switch (item)
		    	{
		    	case EDIT_ACTION:
		    		Intent intent = new Intent(_context, CreateContactAct.class);
		    		intent.putExtra("contact_object", cnt);
		    		// The index goes with the contact so the edited result can replace the same
		    		// slot in onActivityResult.
		    		intent.putExtra("contact_index", position);
		    		
		    		TargetGroupContactsAct2.this.startActivityForResult(intent,
		    				EDIT_CONTACT_REQUEST);
		    		break;
		    		
		    	case REMOVE_ACTION:
		    		// The contact is removed locally and shown at once. saveTarget then stores the
		    		// whole group and reloads it from the server.
		    		_targetObj.getContacts().remove(cnt);
		    		_contactsAdapter.notifyDataSetChanged();
		    		
		    		displayProgressDialog(getString(R.string.msg_target_saving), false);
		    		saveTarget(_targetObj);
		    		break;
		    		
		    	default:
		    		break;
		    	}
		    }
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	public void addFromContacts(View btn)
	{
		Intent intent = new Intent(_context, AddPhoneContactsAct.class);
		// The picker gets an empty group. Whatever contacts it returns are appended to this group
		// in onActivityResult.
		intent.putExtra("target_object", new Target());
		
		startActivityForResult(intent, GET_PHONE_CONTACTS_REQUEST);
	}
	
	public void createNewContact(View btn)
	{
		Intent intent = new Intent(_context, CreateContactAct.class);
		startActivityForResult(intent, CREATE_CONTACT_REQUEST);
	}
	
	public void onClickDone(View btn)
	{
		displayProgressDialog(getString(R.string.msg_creating_target), false);
		
		final Targets targetsApi = _context.getTargetsApi();
		final Events eventsApi = _context.getEventsApi();
		
		Thread bg = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// The event is changed only if the group update reports success. On false,
					// nothing launches and only the dialog is hidden.
					if (targetsApi.updateTarget(_targetObj)) 
					{
						ArrayList<Target> targetList = new ArrayList<Target>();
						targetList.add(_targetObj);
						
						// The event's target list is replaced with this one group before
						// addTargets sends it.
						_eventObj.setTargetList(targetList);
						eventsApi.addTargets(_eventObj);
						// Reloaded so the launch screen counts the recipients just added.
						_eventObj = eventsApi.getEvent(_eventObj.getId());
						
						Intent launch = new Intent(_context, LaunchSiteAct.class);
						// CLEAR_TOP drops any activities above an existing LaunchSiteAct, so back
						// does not return to this picker flow.
						launch.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						launch.putExtra("event_object", _eventObj);
						startActivity(launch);
					}
				}
				catch (ApiException e)
				{
					// On failure the error is only logged. The user stays on this screen once the
					// dialog is hidden.
					e.printStackTrace();
					_mlog.log(MLog.ERROR, e.getMessage());
				}
				finally
				{
					hideProgDialog();
				}
			}
		});
		bg.start();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Each request code matches the one startActivityForResult used. A result other than
		// RESULT_OK leaves the group unchanged.
		if (requestCode == CREATE_CONTACT_REQUEST)
		{
			if (resultCode == RESULT_OK)
			{
				Contact cnt = data.getParcelableExtra("created_contact");
				_targetObj.addContact(cnt);
				_contactsAdapter.notifyDataSetChanged();
				
				_mlog.log(MLog.DEBUG, "contact name:" + cnt.getName());
				
				displayProgressDialog(getString(R.string.msg_creating_target), false);
				saveTarget(_targetObj);
			}
		}
		else if (requestCode == GET_PHONE_CONTACTS_REQUEST)
		{
			if (resultCode == RESULT_OK)
			{
				Target target = 
						data.getParcelableExtra("target_object");
				// Picked contacts are appended in their returned order, after the existing ones.
				// The group is then saved once for the whole batch.
				ArrayList<Contact> contacts = target.getContacts();
	    		
				for (int i=0; i < contacts.size(); i++)
				{
					_targetObj.addContact(contacts.get(i));
				}
				_contactsAdapter.notifyDataSetChanged();
	    		
	    		displayProgressDialog(getString(R.string.msg_target_saving), false);
	    		saveTarget(_targetObj);
			}
		}
		else if (requestCode == EDIT_CONTACT_REQUEST)
		{
			if (resultCode == RESULT_OK)
			{
				final Contact cnt = data.getParcelableExtra("created_contact");
				
				if (data.getExtras().containsKey("contact_index"))
				{
		    		// The -1 default is never used, because the key was checked first. The index
		    		// is the one onListItemClick sent out.
		    		final int index = data.getIntExtra("contact_index", -1);
		    		
		    		// A contact with an id is updated on the server before the local slot is
		    		// replaced. One without an id is replaced only locally and is not saved here.
		    		if (!cnt.getId().equals(""))
		    		{
		    			final Contacts api = _context.getContactsApi();
		    			displayProgressDialog(getString(R.string.msg_updating_contact),
		    					false);
		    			
		    			Thread bg = new Thread(new Runnable()
		    			{
		    				@Override
		    				public void run()
		    				{
		    					try
		    					{
		    						api.updateContact(cnt);
		    						// The list is replaced on the UI thread because the adapter
		    						// reads it there. If updateContact throws, this never runs and
		    						// the old contact stays.
		    						runOnUiThread(new Runnable()
		    						{
		    							@Override
		    							public void run()
		    							{
		    								_targetObj.getContacts().set(index, cnt);
		    							}
		    						});
		    					}	 
		    					catch (ApiException e)
		    					{
		    						e.printStackTrace();
		    						_mlog.log(MLog.ERROR, e.getMessage());
		    					}
		    					finally
		    					{
		    						hideProgDialog();
		    						// This runnable is posted after the replacement runnable, so
		    						// on success the adapter refreshes with the new contact. It
		    						// also runs on failure.
		    						runOnUiThread(notifyAdapter);
		    					}
		    				}
		    			});
		    			bg.start();
		    		}
		    		else
		    		{
		    			_targetObj.getContacts().set(index, cnt);
		    			_contactsAdapter.notifyDataSetChanged();
		    		}
		    	}
			}
		}
	}
	
	public void onClickDelete(View btn)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Not cancelable, so only Yes or No closes the dialog. Yes starts the delete, and No
		// dismisses it.
		builder.setMessage(getString(R.string.msg_delete_confirm))
		.setCancelable(false).setPositiveButton(getString(R.string.btn_yes), 
				new DialogInterface.OnClickListener()
		{
            @Override
            public void onClick(DialogInterface dialog, int id)
            {
            	displayProgressDialog(
            			getString(R.string.msg_deleting_target), false);
            	deleteTarget(_targetObj);
            }
        })
        .setNegativeButton(getString(R.string.btn_no), new DialogInterface.OnClickListener()
		{
            @Override
            public void onClick(DialogInterface dialog, int id)
            {
            	dialog.cancel();
            }
        });
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Shows the empty-group message when the list has no contacts and hides it otherwise. Only
	 * loadTarget posts it, once each reload ends.
	 */
	private Runnable updateUi = new Runnable()
	{
		@Override
		public void run()
		{
			if (_targetObj.getContacts().size() == 0)
			{
				if (_targetEmptyMsg != null)
				{
					_targetEmptyMsg.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (_targetEmptyMsg != null)
				{
					_targetEmptyMsg.setVisibility(View.GONE);
				}
			}
		}
	};
	
	private void loadTarget()
	{
		Thread bg = new Thread()
		{
			@Override
			public void run()
			{
				Targets targetsApi = _context.getTargetsApi();
				
				try
				{
					// The fetch runs off the UI thread. If it throws, the local list keeps its
					// current contacts.
					final Target temp = targetsApi.getTarget(_targetObj.getId());
					// The list is cleared and refilled rather than replaced, so the adapter stays
					// bound to the same list instance. The list view reads it, so this runs on
					// the UI thread.
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							_targetObj.clearContacts();
							
							ArrayList<Contact> contactList = temp.getContacts();
							for (Iterator<Contact> i = contactList.iterator();
									i.hasNext();)
							{
								_targetObj.addContact(i.next());
							}
							notifyAdapter.run();
						}
					});
				}
				catch (ApiException e)
				{
					e.printStackTrace();
					_mlog.log(MLog.ERROR, e.getMessage());
				}
				finally
				{
					hideProgDialog();
					
					// Posted after the refill runnable, so the empty-message check sees the
					// reloaded count.
					runOnUiThread(updateUi);
				}
			}
		};
		bg.start();
	}
	
	private Runnable notifyAdapter = new Runnable()
	{
		@Override
		public void run()
		{
			// The null check lets this run even if the adapter has not been created.
			if (_contactsAdapter != null)
			{
				_contactsAdapter.notifyDataSetChanged();
			}
		}
	};
	
	/**
	 * Each save ends with loadTarget, on success or failure, so the list always settles on the
	 * server's copy. loadTarget starts its own thread, so this finally can hide the dialog before
	 * the reload ends.
	 */
	private void saveTarget(final Target target)
	{
		final Targets targetsApi = _context.getTargetsApi();
		
		Thread bg = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					targetsApi.updateTarget(target);
					loadTarget();
				}
				catch (ApiException e)
				{
					e.printStackTrace();
					_mlog.log(MLog.ERROR, e.getMessage());
					// The server's message is shown, then the group is reloaded. That undoes the
					// local change the failed save carried.
					showMessage(e.getMessage());
					loadTarget();
				}
				finally
				{
					hideProgDialog();
				}
			}
		});
		bg.start();
	}
	
	private void deleteTarget(final Target targetObj)
	{
		final Targets api = _context.getTargetsApi();
		
		Thread bg = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					api.deleteTarget(targetObj);
					// The screen closes only after a successful delete. On failure it stays open
					// with the group unchanged.
					finish();
				}
				catch (ApiException e)
				{
					e.printStackTrace();
					_mlog.log(MLog.ERROR, e.getMessage());
				}
				finally
				{
					hideProgDialog();
				}
			}
		});
		bg.start();
	}
	
	/**
	 * Binds each contact's name, email and mobile number into a target_member row.
	 */
	private class ContactsAdapter extends ArrayAdapter<Contact>
    {
        private ArrayList<Contact> items;
        
        public ContactsAdapter(Context context, int textViewResourceId,
        		ArrayList<Contact> items)
        {
        	super(context, textViewResourceId, items);
        	this.items = items;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
        	View v = convertView;
            // Recycled row views are reused. A new one is inflated only when the list has none to
            // offer.
            if (v == null)
            {
                LayoutInflater vi = (LayoutInflater)
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.target_member, null);
            }
            Contact item = items.get(position);

            // A null entry leaves the row's previous text in place.
            if (item != null)
            {
            	TextView memberName = (TextView)
            	v.findViewById(R.id.member_name);
            	
            	TextView memberEmail = (TextView)
            	v.findViewById(R.id.member_email);
            	
            	TextView memberMob = (TextView)
            	v.findViewById(R.id.member_mob_no);
            	
            	if (memberName != null)
            	{
            		memberName.setText(item.getName());
            	}
            	
            	if (memberEmail != null)
            	{
            		memberEmail.setText(item.getEmail());
            	}

            	if (memberMob != null)
            	{
            		memberMob.setText(item.getMob_no());
            	}
            }
            return v;
        }
    }
}
