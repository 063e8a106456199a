/*
 * Receives an Event passed as a Parcelable in the starting intent and writes a readable dump of it
 * to the debug log. The dump covers its text fields, the email and SMS flags, each target's
 * contacts and, when present, the poll with its options.
 */
package com.pelnolia;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.pelnolia.core.Contact;
import com.pelnolia.core.Event;
import com.pelnolia.core.Poll;
import com.pelnolia.core.Target;

import java.util.ArrayList;

public class ParcelTestDestAct extends Activity {
	
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.parcel_test);
	    // Expects the starting intent to carry an Event under the key "com.pelnolia.core.event".
	    Event eventObj = (Event)getIntent().getExtras().getParcelable("com.pelnolia.core.event");
	    writeToLog(eventObj);
	}
	
	/**
	 * Builds one string: scalar fields first, then for each target i a header and one
	 * colon-separated line per contact, then the poll; a missing poll adds nothing.
	 */
	public void writeToLog(Event event){
		String data="";
		data += "Event id: " + event.getId() + "\n";
		data += "Event title: " + event.getTitle() + "\n";
		data += "Event message: " + event.getMessage() + "\n";
		data += "Event question: " + event.getQuestion() + "\n";
		data += "Event sms message: " + event.getSms_message() + "\n";
		data += "Event send email: " + (event.isSendEmail()?"y":"n") + "\n";
		data += "Event send sms: " + (event.isSendSms()?"y":"n") + "\n";
		ArrayList<Target> list = event.getTargetList();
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
			// Every option is followed by ", ", the last one included.
			for(int i=0; i<pollOptions.size(); i++)
				data += pollOptions.get(i) + ", ";
			data += "\n";
		}
		// Logged under the source activity's tag, so output from both ends of the transfer appears
		// under one tag.
		Log.d("ParcelTestSrcAct",data);
	}

}
