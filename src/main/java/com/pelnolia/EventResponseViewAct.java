/*
 * Lists the contacts who gave one response to an event, using the filter string and title from the
 * extras. onCreate picks the matching responses from the event, by question or poll type, and the
 * adapter shows each contact's name, email and mobile number. From this list the user can build a
 * target from all listed contacts, email the contact names, or edit the automated response for the
 * filter. Results from those screens come back through onActivityResult.
 */
package com.pelnolia;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.pelnolia.core.Contact;
import com.pelnolia.core.Event;
import com.pelnolia.core.EventResponse;
import com.pelnolia.core.Target;

import java.util.ArrayList;
import java.util.Iterator;

public class EventResponseViewAct extends MyListActivity {
	
	private Event _eventObj;
	private String _responseFilter;
	private String _responseTitle;
	private ArrayList<EventResponse> _eventResponses;
	private ResponseAdapter _responseAdapter;
	private static final int CREATE_TARGET_REQUEST = 1;
	private static final int EDIT_ARESPONSES_REQUEST = 2;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_response);
		
		Bundle data = getIntent().getExtras();
		// The extras must carry the event, since its type is read below to pick the responses.
		_eventObj = (Event) data.getParcelable("event_object");
		_responseFilter = data.getString("response_filter");
		_responseTitle = data.getString("response_title");
		
		TextView title = (TextView) findViewById(R.id.responseTitle);
		if (title != null) {
			title.setText(_responseTitle);
		}
		
		Button addArButton = (Button) findViewById (R.id.addAutomatedResponse);
		if (addArButton != null) {
			// A null, empty or literal "null" filter counts as no filter, the same test
			// onClickSendMail uses.
			if(_responseFilter == null || _responseFilter.equals("") || _responseFilter.equals("null")) {
				addArButton.setVisibility(View.GONE);
			}
		}
		
		// Only question and poll types build the list; for any other type no adapter is set.
		if (_eventObj.getType().equals("question_type")) {
			_eventResponses = _eventObj.getFilteredResponses(_responseFilter);
			_responseAdapter = new ResponseAdapter(this, R.layout.target_member, _eventResponses);
			setListAdapter(_responseAdapter);
		} else if (_eventObj.getType().equals("poll_type")) {
			_eventResponses = _eventObj.getFilteredPollResponses(_responseFilter);
			_responseAdapter = new ResponseAdapter(this, R.layout.target_member, _eventResponses);
			setListAdapter(_responseAdapter);
		}
	}

	public void onClickCreateTarget(View btn) {
		// Each listed response's contact goes into one new target, in list order; an empty list
		// shows a message instead of opening the editor.
		if(!_eventResponses.isEmpty()) {
			Target targetObj = new Target();
			
			Iterator iter = _eventResponses.iterator();
			while (iter.hasNext()) {
				EventResponse eresp = (EventResponse) iter.next();
				targetObj.addContact(eresp.getContact());
			}
			
			Intent intent = new Intent(_context, CreateTargetFullAct.class);
    		intent.putExtra("target_object", targetObj);
    		startActivityForResult(intent, CREATE_TARGET_REQUEST);
		}
		else {
			showMessage(getString(R.string.msg_no_event_responses));
		}
	}
	
	public void onClickAddAutomatedResponse(View btn) {
		Intent intent = new Intent(_context, EditAutomatedResponsesAct.class);
  		intent.putExtra("event_object", _eventObj);
  		// The filter string is passed on as the key of the automated response to edit.
  		intent.putExtra("automated_response_key", _responseFilter);
  		startActivityForResult(intent, EDIT_ARESPONSES_REQUEST);
	}
	
	public void onClickSendMail(View btn) {
		if(!_eventResponses.isEmpty()) {
			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.setType("plain/text");
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.srl_email_subject));
			StringBuilder buffer = new StringBuilder();
			// With a filter, the body starts with the pre-message, a space and the filter;
			// otherwise it starts with the alternate pre-message. One contact name per line
			// follows; for example, filter Yes with contacts A and B gives the pre-message, "
			// Yes", then A and B each on its own line.
			if (_responseFilter != null && !_responseFilter.equals("") && !_responseFilter.equals("null")) {
				buffer.append(getString(R.string.srl_email_pre_msg)).append(" ");
				buffer.append(_responseFilter + "\n");
			}
			else {
				buffer.append(getString(R.string.srl_email_pre_msg_alt1)).append("\n");
			}
			for(EventResponse response: _eventResponses) {
				buffer.append(response.getContact().getName());
				buffer.append("\n");
			}
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, buffer.toString());
			// The chooser lets the user pick which app sends the mail.
			startActivity(Intent.createChooser(emailIntent, "Send mail..."));
		}
		else {
			showMessage(getString(R.string.msg_no_event_responses));
		}
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case CREATE_TARGET_REQUEST:
        	if (resultCode == RESULT_OK) {
        		showAlert("Target created from responses!");
        	} 
        	break;
        	
        case EDIT_ARESPONSES_REQUEST:
        	if (resultCode == RESULT_OK) {
        		// Only the stored event is replaced; the response list and adapter keep what
        		// onCreate built.
        		if (data.hasExtra("event_object")) {
	        		_eventObj = (Event) data.getParcelableExtra("event_object");
        		}
        	}
        	break;
        }
    }
	
	private class ResponseAdapter extends ArrayAdapter<EventResponse> {

        private ArrayList<EventResponse> items;

        public ResponseAdapter(Context context, int textViewResourceId, ArrayList<EventResponse> items) {
	                super(context, textViewResourceId, items);
	                this.items = items;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
                View v = convertView;
                if (v == null) {
                    LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.target_member, null);
                }
                // items is the filtered list from onCreate, the same list the adapter was built
                // on.
                EventResponse item = items.get(position);
                if (item != null) {
                        TextView memberName = (TextView) v.findViewById(R.id.member_name);
                        TextView memberEmail = (TextView) v.findViewById(R.id.member_email);
                        TextView memberMob = (TextView) v.findViewById(R.id.member_mob_no);
                        
                        // The contact's name, email and mobile number each fill their own field
                        // when the layout has it.
                        Contact contact = item.getContact();
                        if (memberName != null) {
                        	memberName.setText(contact.getName());
                        }
                        if (memberEmail != null) {
                                 memberEmail.setText(contact.getEmail());
                        }
                        if (memberMob != null) {
                             	memberMob.setText(contact.getMob_no());
                        }
                }
                return v;
        }
	}

}
