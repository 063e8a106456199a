/*
 * Builds up a Target's contact list from the phone's contacts. The Target arrives in the launching
 * intent, and its own contact list backs the ContactsAdapter, so adding to the Target and calling
 * notifyDataSetChanged refreshes the rows. Contacts are added either in batches chosen in
 * SelectContactFPAct or one at a time through the system contact picker. SelectContactFPAct
 * filters either by a letter group or by the facebook account type. onClickDone returns the
 * updated Target to the caller.
 */
package com.pelnolia;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Contacts;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.pelnolia.core.Contact;
import com.pelnolia.core.LocalContact;
import com.pelnolia.core.Target;
import com.pelnolia.util.ContactAccessor;

import java.util.ArrayList;

/**
 * Activity to select and add phone contacts to target list
 * either manually or in chunks
 * 
 *
 */
public class AddPhoneContactsAct extends MyListActivity {
	
	private static final int SELECT_PHONE_CONTACTS_REQUEST = 1;
	private static final int PICK_CONTACT_REQUEST = 2;
	
	private Target _target;
	private ContactsAdapter _contactsAdapter;
	
	@Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Bundle data = getIntent().getExtras();
    // Without extras no layout or adapter is set, and _target and _contactsAdapter stay null.
    if(data != null) {
    	_target = (Target)data.getParcelable("target_object");
    	setContentView(R.layout.contact_chunks);
      _contactsAdapter = new ContactsAdapter(this, R.layout.target_member, _target.getContacts());
      setListAdapter(_contactsAdapter);
    }
    Button fcBtn = (Button) findViewById(R.id 
    		.chooseFacebookContacts);
    // The Facebook button is shown only when the application reports Facebook contacts as
    // supported; a layout without the button is tolerated.
    if(_context.isFacebookContactsSupported()) {
      if(fcBtn != null) {
        fcBtn.setVisibility(Button.VISIBLE);
      }
    }else {
      if(fcBtn != null) {
        fcBtn.setVisibility(Button.INVISIBLE);        
      }
    }
	}
    
  public void onClickChunk(View btn){
  	Intent intent = new Intent(_context, SelectContactFPAct.class);
  	intent.putExtra("target_object", _target);
  	intent.putExtra("filter_type", SelectContactFPAct.NAME_FILTER_TYPE);
	  // Each chunk button sends its letter group as the filter string for a name filter; a button
	  // id that matches no case sends no filter string at all.
	  switch(btn.getId()){
	  case R.id.firstSet:
	  	intent.putExtra("filter_string", "ABCD");
	  	break;
	  case R.id.secondSet:
	  	intent.putExtra("filter_string", "EFGH");
	  	break;
	  case R.id.thirdSet:
	  	intent.putExtra("filter_string", "IJKL");
	  	break;
	  case R.id.fourthSet:
	  	intent.putExtra("filter_string", "MNOP");
	  	break;
	  case R.id.fifthSet:
	  	intent.putExtra("filter_string", "QSRT");
	  	break;
	  case R.id.sixthSet:
	  	intent.putExtra("filter_string", "UVWXYZ");
	  	break;
	  }
  			startActivityForResult(intent, SELECT_PHONE_CONTACTS_REQUEST);
  }
  
  public void onClickChooseContact(View btn){
  	Intent intent = new Intent(Intent.ACTION_PICK, 
  			Contacts.People.CONTENT_URI);
  	startActivityForResult(intent, PICK_CONTACT_REQUEST);
  }
  
  public void onClickChooseFc(View btn) {
    Intent intent = new Intent(_context, SelectContactFPAct.class);
    intent.putExtra("target_object", _target);
    intent.putExtra("filter_type", SelectContactFPAct.ACCOUNT_TYPE_FILTER);
    // Filters by account type rather than by name, with "facebook" as the account type to match.
    intent.putExtra("filter_string", "facebook");
    startActivityForResult(intent, SELECT_PHONE_CONTACTS_REQUEST);
  }
  
	public void onClickDone(View btn){
  	Intent intent = new Intent();
  	// The Target, with everything added here, goes back under the same "target_object" key it
  	// arrived in.
  	intent.putExtra("target_object", _target);
  	setResult(RESULT_OK, intent);
  	finish();
	}
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if(requestCode == SELECT_PHONE_CONTACTS_REQUEST){
      if(resultCode == RESULT_OK){
        // Every contact of the returned Target is passed to _target.addContact in order; any
        // handling of contacts already present is left to addContact.
        Target target = (Target)data.getParcelableExtra("target_object");
        ArrayList<Contact> contacts = target.getContacts();
        for(int i = 0; i < contacts .size(); i++){
          _target.addContact(contacts.get(i));
        }
        _contactsAdapter.notifyDataSetChanged();
      }
    } else if(requestCode == PICK_CONTACT_REQUEST) {
      if(resultCode == RESULT_OK) {
        Uri contactData = data.getData();
        // managedQuery ties the cursor to this activity's lifecycle, so it is not closed here.
        Cursor c = managedQuery(contactData, null, null, null, null);
        if (c.moveToFirst()) {
          String id =
            c.getString(c.getColumnIndex(Contacts.People._ID));
          String name =
            c.getString(c.getColumnIndex(Contacts.People.DISPLAY_NAME));
          // Only the id and the display name are read from the picker's row; ContactAccessor looks
          // up the remaining details from this partial contact.
          LocalContact lContact = new LocalContact();
          lContact.setDisplayName(name);
          lContact.setId(id);
          ContactAccessor contactAccessor = _context.getContactAccessor();
          Contact contact = contactAccessor.getContactDetails(lContact);
          // An invalid contact is not added, and the user is told it is incomplete.
          if(contact.isValid()){
            if(contact.getMob_no() != null){
              // The mobile number is reformatted through formatMobno before the contact is stored;
              // a null number is left as is.
              contact.setMob_no(formatMobno(contact.getMob_no()));
            }
            _target.addContact(contact);
            _contactsAdapter.notifyDataSetChanged();
          }else{
            showMessage(getString(R.string.msg_contact_incomplete_pc));
          }
        }
      }
    }
  }
  
  private class ContactsAdapter extends ArrayAdapter<Contact> {
		
  	/**
  	 * This is the same list object as the Target's contacts, so getView sees additions without any
  	 * copying.
  	 */
  	private ArrayList<Contact> items;
  	
  	public ContactsAdapter(Context context, int textViewResourceId, ArrayList<Contact> items){
  		super(context, textViewResourceId, items);
  		this.items = items;
  	}

  	@Override
  	public View getView(int position, View convertView, ViewGroup parent ){
  		View v = convertView;
  		// A row is inflated only when no recycled view is offered.
  		if(v == null){
  			LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  			v = vi.inflate(R.layout.target_member, null);
  		}
  		Contact item = items.get(position);
  		if(item != null){
  			TextView memberName = (TextView)v.findViewById(R.id.member_name);
  			TextView memberEmail = (TextView)v.findViewById(R.id.member_email);
  			TextView memberMob = (TextView)v.findViewById(R.id.member_mob_no);
  			
  			if(memberName != null){
  				memberName.setText(item.getName());
  			}
  			// Email and mobile lines show text only when they are non-empty; a recycled row's
  			// old text is cleared. The name is set whenever its view exists.
  			if(memberEmail != null && item.getEmail() != null && item.getEmail().length() != 0){
  				memberEmail.setText(item.getEmail());
  				memberEmail.setVisibility(TextView.VISIBLE);
  			} else if(memberEmail != null){
  				memberEmail.setText("");
  			}
  			if(memberMob != null && item.getMob_no() != null && item.getMob_no().length() != 0){
  				memberMob.setText(item.getMob_no());
  				memberMob.setVisibility(TextView.VISIBLE);
  			} else if(memberMob != null){
  				memberMob.setText("");
  			}
  		}
  		return v;
  	}
  }
}
