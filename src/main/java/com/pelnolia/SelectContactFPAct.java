/*
 * Lets the user tick phone contacts to add to a Target passed in the launching intent, then
 * returns that Target holding the chosen contacts. loadData fetches contacts on a background
 * thread, filtered by name or by account type according to the intent extras or the filter box,
 * and copies them into the list shared with the adapter. onClickDone turns each checked row into
 * full contact details, keeps only valid ones, reports the names of invalid ones in one message,
 * and sets the result. The list view runs in multiple choice mode, and getView and onListItemClick
 * copy its checked state onto each row's check box.
 */
package com.pelnolia;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnolia.core.Contact;
import com.pelnolia.core.LocalContact;
import com.pelnolia.core.Target;
import com.pelnolia.util.ContactAccessor;
import com.pelnolia.util.ContactTypes;
import com.pelnolia.util.MLog;

import java.util.ArrayList;
import java.util.List;

public class SelectContactFPAct extends MyListActivity {

	/**
	 * Backing list shared with _lcAdapter; loadData clears and refills it in place, so the adapter
	 * keeps the same reference.
	 */
	private ArrayList<LocalContact> list;
	private Target _target;
	private ContentResolver _cr;
	private LocalContactsAdapter _lcAdapter;
	private EditText _filterBox;
	
	public static final String FILTER_STRING = "filter_string";
	public static final String FILTER_TYPE = "filter_type";
	public static final String GOOGLE_CONTACT_TYPE = "com.google";
	public static final int NAME_FILTER_TYPE = 1;
	public static final int ACCOUNT_TYPE_FILTER = 2;
	
	private String _filterStr;
	/**
	 * Defaults to name filtering; a FILTER_TYPE extra can switch to account-type filtering, and
	 * any other value loads all contacts unfiltered.
	 */
	private int _filterType = NAME_FILTER_TYPE;
	
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		list = new ArrayList<LocalContact>();
		Bundle rawData = getIntent().getExtras();
		// Without extras no layout, adapter or target is set up.
		if (rawData != null) {
			_target = rawData.getParcelable("target_object");
			setContentView(R.layout.phone_contacts);
			_filterBox = (EditText) findViewById(android.R.id.edit);
			_cr = getContentResolver();
			_lcAdapter = new LocalContactsAdapter(this,
					R.layout.phone_contacts_item, list);

			setListAdapter(_lcAdapter);
			// Multiple choice lets several rows stay checked at once; onClickDone reads those
			// marks back through getCheckedItemPositions.
			getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			getListView().setItemsCanFocus(false);
			if ( rawData.containsKey(FILTER_STRING)){
				_filterStr = rawData.getString(FILTER_STRING);
			}
			if(rawData.containsKey(FILTER_TYPE)){
				_filterType = rawData.getInt(FILTER_TYPE);
			}
		}

	}

	@Override
	public void onStart() {

		super.onStart();
		displayProgressDialog(getString(R.string.msg_loading_phone_contacts), false);
		// Each time the activity starts it reloads with the filter from the intent, not with the
		// text in the filter box.
		loadData(_filterStr);
	}

	public void onClickDone(View btn) {
		// Contacts already on the target are removed first, so the result holds only the rows
		// checked now.
		_target.clearContacts();
		ContactAccessor contactAccessor = _context.getContactAccessor();
		SparseBooleanArray checked = getListView().getCheckedItemPositions();
		List<LocalContact> invalidContacts = new ArrayList<LocalContact>();
		for (int i = 0; i < list.size(); i++) {
			// Checked positions index into list; a position that was never set reads as false.
			if (checked.get(i)) {
				LocalContact lContact = list.get(i);
				Contact contact = contactAccessor.getContactDetails(lContact);
				if (contact != null && contact.isValid() ) {
					contact.setMob_no(formatMobno(contact.getMob_no()));
					_target.getContacts().add(contact);
				} else {
					invalidContacts.add(lContact);
				}
			}
		}
		// With two invalid contacts named A and B, the message is the invalid-contacts text, a
		// space, then "A, B".
		if (invalidContacts.size() > 0) {
			StringBuilder strBuffer = new StringBuilder();
			strBuffer.append(getString(R.string.msg_invalid_contacts_pc))
					.append(" ");
			boolean firstItem = true;
			for (LocalContact item : invalidContacts) {
				if (!firstItem) {
					strBuffer.append(", ");
				} else {
					firstItem = false;
				}
				strBuffer.append(item.getDisplayName());
			}
			showMessage(strBuffer.toString());
		}
		Intent intent = new Intent();
		// The same Target, now holding the chosen contacts, is returned under the key it arrived
		// with.
		intent.putExtra("target_object", _target);
		setResult(RESULT_OK, intent);
		finish();
	}

	public void onClickFilter(View btn){
		String filterStr = _filterBox.getText().toString();
		displayProgressDialog(getString(R.string.msg_loading_phone_contacts), false);
		loadData(filterStr);
	}

	private void loadData(final String filter) {
		Thread bg = new Thread(new Runnable(){
			public void run(){
				_mlog.log(MLog.DEBUG, "Query started");
				ContactAccessor conAcc = _context.getContactAccessor();
				final List<LocalContact> contactList;
				if( _filterType == NAME_FILTER_TYPE){
					contactList  = conAcc.getContactList(filter);	
				} else if ( _filterType == ACCOUNT_TYPE_FILTER){
					contactList = conAcc.getContactListByType(filter);
				} else {
					contactList = conAcc.getContactList();
				}
			
				_mlog.log(MLog.DEBUG, "Loading finished");
				// The adapter's list is refilled and notified on the UI thread.
				runOnUiThread(new Runnable(){
					public void run(){
						list.clear();
						list.addAll(contactList);
						_lcAdapter.notifyDataSetChanged();
					}
				});
				hideProgDialog();
			}
		});
		bg.start();
	}


	/**
	 * Adapter over the shared list: the check box shows the display name, and the text view below
	 * it describes the contact's account.
	 */
	private class LocalContactsAdapter extends ArrayAdapter<LocalContact> {

		private ArrayList<LocalContact> items;

		public LocalContactsAdapter(Context context, int textViewResourceId,
				ArrayList<LocalContact> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// A recycled row view is reused; a new one is inflated only when none is given.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.phone_contacts_item, null);
			}
			LocalContact item = items.get(position);
			if (item != null) {
				CheckedTextView checkBox = (CheckedTextView) v
						.findViewById(R.id.pc_item_check);
				TextView textView = (TextView) v.findViewById(R.id.myTextView);

				if (checkBox != null) {
					// The mark is set from the list view every time, because a recycled row could
					// still show the mark of the row it displayed before.
					if(((ListView) parent).isItemChecked(position)){
						checkBox.setChecked(true);
					} else {
						checkBox.setChecked(false);
					}
					// Example: account type "com.google" with account name "x" gives a newline,
					// the Google label, then ": x". Any other non-empty type gives its mapped name
					// and the contact label, plus the account name unless the type maps to
					// "Phone". An empty type gives the phone-contact label, and a null type leaves
					// the second line empty.
					if (!item.getDisplayName().equals("")) {
						StringBuilder buffer = new StringBuilder();
						String accountType = item.getAccountType();

						if (null != accountType) {
							if (accountType.equals(GOOGLE_CONTACT_TYPE)) {
								buffer.append("\n").append(
										getString(R.string.lbl_google_contact_type));
								if (item.getAccountName() != null
										&& item.getAccountName().length() > 0) {
									buffer.append(": ").append(
											item.getAccountName());
								}
							} else {
								if (accountType.length() > 0) {
									buffer.append("\n")
											.append(ContactTypes
													.getContactType(accountType)).append(" ")
											.append(getString(R.string.lbl_contact));

									if ( ! ContactTypes.getContactType(accountType).equals("Phone") ){
										if (item.getAccountName() != null
												&& item.getAccountName().length() > 0) {
											buffer.append(": ").append(
													item.getAccountName());
										}
									}

								} else {
									buffer.append(getString(R.string.lbl_phone_contact));
								}
							}
						}

						checkBox.setText(item.getDisplayName());

						textView.setText(buffer.toString());
					} else {
						// The second line is cleared here so that a recycled row does not keep
						// text from the row it showed before.
						checkBox.setText(getString(R.string.lbl_unknown_contact));
						textView.setText("");
					}

				}

			}

			return v;
		}
	}

        @Override
        protected void onListItemClick(ListView l, View v, int position, long id) {
                CheckedTextView checkBox = (CheckedTextView) v
				.findViewById(R.id.pc_item_check);
                if ( checkBox != null ){
                        // In multiple choice mode the list view has already toggled this row's
                        // checked state, so the check box copies that state.
                        if ( getListView().isItemChecked(position)){
                                checkBox.setChecked(true);
                        } else {
                                checkBox.setChecked(false);
                        }
                }

        }

}
