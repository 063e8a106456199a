package com.pelnolia;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.gson.Gson;
import com.pelnolia.core.Contact;
import com.pelnolia.util.CountryCodes;
import com.pelnolia.util.MLog;

/**
 * Form for creating a new contact or editing one. The result goes back under "created_contact",
 * plus "contact_index" when one was supplied.
 */
public class CreateContactAct extends MyActivity {
	/**
	 * -1 means the caller gave no index. In that case create() leaves "contact_index" out of the
	 * result.
	 */
	private int contactIndex = -1;
	private Contact _contact;
	private CountryCodes _countryCodes;
	/**
	 * Stays empty until a country is selected, including when the layout has no spinner.
	 */
	private String mobilePrefix = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.create_contact);

	    _countryCodes = _context.getCountryCodes();
	    
	    Spinner spinner = (Spinner) findViewById(R.id.contact_mob_prefix);
	    if(spinner != null){
	    	ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, _countryCodes.getCountryList());
	    	
	    	Gson gson = new Gson();
	    	_mlog.log(MLog.DEBUG, gson.toJson(_countryCodes.getCountryList()));
	    	
	    	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    	spinner.setAdapter(adapter);
	    	// Selecting the first country before the listener is set keeps it from counting as a pick.
	    	spinner.setSelection(0, false);
	    	spinner.setOnItemSelectedListener(new MyOnItemSelectedListener());
	    }
	    
	    Bundle data = getIntent().getExtras();
	    // ContactsListAct sends "contact_object" for an edit. Without it, a blank Contact is used.
	    if(data != null && data.containsKey("contact_object")){
	    	//oh, user already clicked once so this must be an edit
	    	_contact = data.getParcelable("contact_object");
	    	if(data.containsKey("contact_index"))
	    		contactIndex = data.getInt("contact_index");
	    	
	    	restoreUi(_contact);
	    }
	    else{
	    	//this might be because the user is creating a new contact
	    	//or the activity could have been killed because
	    	//it was low on resources. Create a blank object
	    	_contact = new Contact();
	    }	    
	}
	private class MyOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

	    public void onItemSelected(AdapterView<?> parent, View view, 
	            int pos, long id) {
	    	String country = parent.getItemAtPosition(pos).toString();
	    	// Maps the displayed country name back to its code.
	    	mobilePrefix = _countryCodes.getCountryCode(country);
	    }

	    public void onNothingSelected(AdapterView<?> parent) {
	    	// With nothing selected, the spinner falls back to the first country.
	    	parent.setSelection(0);
	    }
	}
	
	/**
	 * A country picked in the spinner gives the code that replaces a leading '0'; else the saved one.
	 */
	@Override
	protected String getCountryCode(){
		return mobilePrefix.length() > 0 ? mobilePrefix : super.getCountryCode();
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState){
		super.onSaveInstanceState(savedInstanceState);
		//grab contents and stick it in _contact object
		Contact contact = createContactFromUi(_contact);
		
		savedInstanceState.putParcelable("contact_object", contact);
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState){
		super.onRestoreInstanceState(savedInstanceState);
		
		// Replaces _contact and refills the fields from the saved copy.
		if(savedInstanceState != null && savedInstanceState.containsKey("contact_object")){
			_contact = savedInstanceState.getParcelable("contact_object");
			restoreUi(_contact);
		}
	}
	
	public void create(View btn){
		//if activity is recreated, gather input into _contact
		Contact contact = createContactFromUi(_contact);
				
		//update mob no
		contact.setMob_no( formatMobno(contact.getMob_no()));
		
		// An invalid contact keeps the activity open with a message; nothing is returned.
		if(contact.isValid()){	
			//all good? return the contact object to the parent activity
	    	Intent data = new Intent();
	    	data.putExtra("created_contact", contact);
	    	if(contactIndex != -1)
	    		data.putExtra("contact_index", contactIndex);
	    	setResult(RESULT_OK, data);
	    	finish();
	    }else{
	    	//tell user to enter all fields
	    	showMessage(getString(R.string.msg_incomplete_contact));
	    }
	}
	
	private void restoreUi(Contact contact){
		EditText contactFirstNameE = (EditText) findViewById(R.id.contact_first_name);
		EditText contactLastNameE = (EditText) findViewById(R.id.contact_last_name);
		EditText contactEmailE = (EditText) findViewById(R.id.contact_email);
        EditText contactPinE = (EditText) findViewById(R.id.contact_pin);
        EditText contactMobE = (EditText) findViewById(R.id.contact_mob_no);

        contactFirstNameE.setText(contact.getFirstName());
        contactLastNameE.setText(contact.getLastName());
        contactEmailE.setText(contact.getEmail());
        contactPinE.setText(contact.getPin());
        contactMobE.setText(contact.getMob_no());
	}
	
	private Contact createContactFromUi(Contact contact){
		EditText contactFirstNameE = (EditText) findViewById(R.id.contact_first_name);
		EditText contactLastNameE = (EditText) findViewById(R.id.contact_last_name);
		EditText contactEmailE = (EditText) findViewById(R.id.contact_email);
        EditText contactPinE = (EditText) findViewById(R.id.contact_pin);
        EditText contactMobE = (EditText) findViewById(R.id.contact_mob_no);
        
        // Given a contact, this method overwrites that object's fields and returns it; only a null
        // argument gets a new Contact.
        if(contact == null)
        	contact = new Contact();
        
        contact.setEmail(contactEmailE.getText().toString());
        contact.setFirstName(contactFirstNameE.getText().toString());
        contact.setLastName(contactLastNameE.getText().toString());
        contact.setPin(contactPinE.getText().toString());
        contact.setMob_no(contactMobE.getText().toString());
        
        return contact;
	}
}
