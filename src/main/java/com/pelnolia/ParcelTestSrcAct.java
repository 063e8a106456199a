/*
 * Test screen built on MyActivity that dumps an Event to the debug log in two forms: the same
 * field-by-field text as ParcelTestDestAct, then the Gson JSON serialization of the whole object.
 * onCreate only sets the test_ad layout. The login redirect is overridden with an empty body, so
 * the screen stays open without an API key.
 */
package com.pelnolia;

import android.os.Bundle;
import android.util.Log;

import com.google.gson.Gson;
import com.pelnolia.core.Contact;
import com.pelnolia.core.Event;
import com.pelnolia.core.Poll;
import com.pelnolia.core.Target;

import java.util.ArrayList;

public class ParcelTestSrcAct extends MyActivity {
	
	private MkLoopApp _context;
	
	
	/**
	 * The layout is set before the base onCreate runs; the base onStart later looks up the ad
	 * banner layout in it.
	 */
	public void onCreate(Bundle savedInstanceState) {
        // Setup the window
        setContentView(R.layout.test_ad);

        super.onCreate(savedInstanceState);
    }
	
	public void writeToLog(Event event){
		ArrayList<Target> list;
		
		String data="";
		data += "Event id: " + event.getId() + "\n";
		data += "Event title: " + event.getTitle() + "\n";
		data += "Event message: " + event.getMessage() + "\n";
		data += "Event question: " + event.getQuestion() + "\n";
		data += "Event sms message: " + event.getSms_message() + "\n";
		data += "Event send email: " + (event.isSendEmail()?"y":"n") + "\n";
		data += "Event send sms: " + (event.isSendSms()?"y":"n") + "\n";
		list = event.getTargetList();
		for(int i=0; i<list.size() ; i++) {
			data += "Event target_"+i+":\n";
			ArrayList<Contact> contactList = list.get(i).getContacts();
			for(int j=0; j<contactList.size(); j++) {
				Contact temp = contactList.get(j);
				data += "Contact"+j+": " + temp.getId() + ":" + temp.getName() + ":" + temp.getEmail() + ":" + temp.getPin() + ":" + temp.getMob_no() + "\n";
			}
		}
		Poll poll = event.getPoll();
		if(poll!=null) {
			data += "Event poll: " + poll.getId() + ":" + poll.getQuestion() + "\n";
			ArrayList<String> pollOptions = poll.getOptions();
			data += "Poll options: ";
			for(int i=0; i<pollOptions.size(); i++)
				data += pollOptions.get(i) + ", ";
			data += "\n";
		}
		Log.d("ParcelTestSrcAct",data);
		// Gson serializes the Event's fields by reflection, giving a second view to compare with
		// the hand-built text above.
		Gson gson = new Gson();
		String gsonData = gson.toJson(event);
		Log.d("ParcelTestSrcAct",gsonData);
	}
	
	/**
	 * Empty override: MyActivity.onStart calls this when no API key is stored, so this screen is
	 * never redirected.
	 */
	public void redirectToLogin(){
		
	}
	
}
