/*
 * Lists an event's incorrect responses, showing for each one the sender's first name, the SMS
 * reply and whether the response has been allocated. On opening, a background thread marks the
 * responses as viewed and fetches the event again. Tapping a row opens ViewIncorrectResponseAct
 * with the event and the response. When that activity returns RESULT_OK, onActivityResult puts the
 * returned response back into the adapter's items list at the position of the entry with the same
 * id. The adapter works on the list obtained from the incoming event's getIncorrectResponses.
 */
package com.pelnolia;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnolia.api.ApiException;
import com.pelnolia.api.Events;
import com.pelnolia.core.Event;
import com.pelnolia.core.IncorrectResponse;
import com.pelnolia.util.MLog;

import java.util.ArrayList;

import org.json.JSONObject;

public class IncorrectResponsesViewAct extends MyListActivity {

	private Event _eventObj;
	private ResponseAdapter _responseAdapter;
	/**
	 * Request code that onActivityResult uses to recognise the return from
	 * ViewIncorrectResponseAct.
	 */
	private static final int VIEW_INCORRECT_RESPONSE_REQUEST = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.incorrect_response_list);
        
        Bundle data = getIntent().getExtras();
        if(data!=null) {
        	// Without event_object nothing is set up, and _eventObj stays null.
        	if(data.containsKey("event_object")) {
		        _eventObj = (Event)data.getParcelable("event_object");
				_responseAdapter = new ResponseAdapter(this, R.layout.incorrect_response_item,
			    		_eventObj.getIncorrectResponses());
				setListAdapter(_responseAdapter);
				_mlog.log(MLog.DEBUG, "incorrect_responses_count: "+Integer.toString(_eventObj.getIncorrectResponses().size()));
				loadData();
        	}
        }
    }

	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Reads the adapter, the list shown, which onActivityResult keeps up to date. loadData
		// replaces _eventObj with a freshly fetched event but leaves the list shown.
		IncorrectResponse response = _responseAdapter.getItem(position); 
		Intent intent = new Intent(this, ViewIncorrectResponseAct.class);
		intent.putExtra("event_object", _eventObj);
		intent.putExtra("selected_response", response);
		startActivityForResult(intent, VIEW_INCORRECT_RESPONSE_REQUEST);
	}

	/**
	 * items is read and changed directly by onActivityResult, which then calls
	 * notifyDataSetChanged.
	 */
	private class ResponseAdapter extends ArrayAdapter<IncorrectResponse> {

        private ArrayList<IncorrectResponse> items;

        public ResponseAdapter(Context context, int textViewResourceId, ArrayList<IncorrectResponse> items) {
                super(context, textViewResourceId, items);
                this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
                View v = convertView;
                if (v == null) {
                    LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.incorrect_response_item, null);
                }
                IncorrectResponse item = items.get(position);
                if (item != null) {
                        TextView tt;
                        // The view with id incorrect_response_mobno receives the contact's first
                        // name.
                        tt = (TextView) v.findViewById(R.id.incorrect_response_mobno);
                        if (tt != null) {
                              tt.setText(item.getResponse().getContact().getFirstName());
                        }

                        tt = (TextView) v.findViewById(R.id.incorrect_response_smsbody);
                        if (tt != null) {
                                tt.setText(item.getSmsReply());
                        }
                        
                        // An allocation counts as missing when it is null or equals the string
                        // form of JSONObject.NULL. For example, a value of "null" shows the
                        // not-allocated label, while any other value is shown after the
                        // allocated-to label and a space.
                        if(item.getAllocatedValue()!=null && !item.getAllocatedValue().equals(JSONObject.NULL.toString())) {
                            tt = (TextView) v.findViewById(R.id.incorrect_response_allocated_value);
                            if (tt != null) {
                                  tt.setText(getString(R.string.lbl_allocated_to)+" "+item.getAllocatedValue());
                            }
                        }
                        else {
                        	// Both branches set the text, so a recycled row never keeps another
                        	// row's allocation text.
                        	tt = (TextView) v.findViewById(R.id.incorrect_response_allocated_value);
                            if (tt != null) {
                                  tt.setText(getString(R.string.lbl_ir_not_allocated));
                            }
                        }
                }
                return v;
        }
	}

	private void loadData() {
		final Events eventsApi = _context.getEventsApi();
		// Shown on the UI thread and hidden in the thread's finally block, whether the calls
		// succeed or fail.
		displayProgressDialog(getString(R.string.msg_please_wait), false);
		//Mark the incorrect responses as viewed and reload the event.
		Thread bg = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Marks the responses of the event that came with the intent before the event
					// is replaced by the server's copy.
					eventsApi.markIncorrectResponsesViewed(_eventObj.getIncorrectResponses());
					// Assigned from the background thread. If either call fails, _eventObj keeps
					// the event from the intent.
					_eventObj = eventsApi.getEvent(_eventObj.getId());
				} catch (ApiException e) {
					_mlog.log(MLog.ERROR, e.getMessage());
					e.printStackTrace();
				} finally {
					hideProgDialog();
				}
			}
		});
		bg.start();
	}

	public void onClickGoToEvent(View btn) {
		Intent intent = new Intent(this, EventViewAct.class);
		intent.putExtra("event_id", _eventObj.getId());
		startActivity(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {		
		if(requestCode == VIEW_INCORRECT_RESPONSE_REQUEST && resultCode == RESULT_OK) {
			IncorrectResponse response = data.getParcelableExtra("selected_response");
			
			//Update the incorrect response in the list.
			int insertionPoint = 0;
			for(int i=0; i<_responseAdapter.items.size(); i++) {
				IncorrectResponse iresponse = _responseAdapter.items.get(i);
				// Compares ids with equals, so every list entry needs a non-null id.
				if(iresponse.getId().equals(response.getId())) {
					_responseAdapter.items.remove(i);
					insertionPoint = i;
					break;
				}
			}
			_responseAdapter.items.add(insertionPoint, response);
			_responseAdapter.notifyDataSetChanged();
		}
	}
}
