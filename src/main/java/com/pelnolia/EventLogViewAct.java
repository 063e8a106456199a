/*
 * Shows the activity log of one event and flags changed and incorrect responses that have not been
 * viewed yet. The event arrives as a parcelable extra. Each start runs a thread that refetches the
 * event by id, fetches its logs, marks them viewed, and fetches its changed responses, recording
 * whether any is unviewed. The logs are copied into the adapter on the UI thread, and updateUi
 * then sets the changed-response and incorrect-response marks. viewChangedResponses marks the
 * stored changed responses viewed on another thread and then opens EventChangedResponsesAct with
 * them.
 */
package com.pelnolia;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.google.gson.Gson;
import com.pelnolia.api.ApiException;
import com.pelnolia.api.EventLogs;
import com.pelnolia.api.Events;
import com.pelnolia.core.Event;
import com.pelnolia.core.EventLog;
import com.pelnolia.core.ResponseLog;
import com.pelnolia.util.MLog;

import java.util.ArrayList;
import java.util.Iterator;

public class EventLogViewAct extends MyListActivity {

	private Event _eventObj;
	private EventLogAdapter _listAdapter;
	/**
	 * Set on the loader thread and read by updateUi on the UI thread; true when at least one
	 * fetched changed response is unviewed.
	 */
	private boolean newChangedResponsesFlag = false;
	/**
	 * Filled by loadData and handed on by viewChangedResponses. It becomes an empty list when the
	 * changed-response fetch fails, and keeps its earlier value, null on the first load, if an
	 * earlier call throws.
	 */
	private ArrayList<ResponseLog> _responseLogList;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.event_log_list);
		
		Bundle b = getIntent().getExtras();
		
		// loadData and checkIR both dereference _eventObj, so this screen needs the event_object
		// extra to work.
		if(b.containsKey("event_object")) {
			_eventObj = (Event) b.getParcelable("event_object");
		}
		_listAdapter = new EventLogAdapter(this, R.layout.event_log_item, new ArrayList<EventLog>());
		// With notify-on-change off, the clear and add calls in loadData do not refresh the list;
		// the caller notifies once after the refill.
		_listAdapter.setNotifyOnChange(false);
		setListAdapter(_listAdapter);
	}

	public void goBackBtn(View btn) {
		finish();
	}
	
	public void finish() {
		super.finish();
	}
	
	/**
	 * Shows the incorrect-response mark when the event reports any incorrect response to view, and
	 * otherwise hides it as INVISIBLE, which keeps its space. It runs at the end of updateUi,
	 * after the event has been refetched.
	 */
	public void checkIR() {
		
		final View newResponsesMark = findViewById(R.id.new_incorrectReply);
		if (newResponsesMark != null) {
			if (_eventObj.anyIRtoView()) {
				_mlog.log(MLog.DEBUG, "New incorrect responses");
				_mlog.log(MLog.DEBUG, "New reply view not found"); 
				newResponsesMark.setVisibility(View.VISIBLE);
			}
			else {
				newResponsesMark.setVisibility(View.INVISIBLE);
				_mlog.log(MLog.DEBUG, "no new incorrect responses");
			}
		}
		
	}

	public void onStart() {
		super.onStart();
		loadData();
	}

	//Check for any changed responses which are not viewed or read..
	private boolean checkForNewChangedResponses(ArrayList<ResponseLog> responseLogList) {
		// Returns at the first unviewed entry. A null list, an empty list, or one whose entries
		// are all viewed gives false; for example, viewed flags true, false, true return true at
		// the second entry.
		if (responseLogList != null) {
			Iterator<ResponseLog> iterator = responseLogList.iterator();
			ResponseLog rlog;
			while (iterator.hasNext()) {
				rlog = iterator.next();
				if (!rlog.isViewed()) {
					return true;
				}
			}
		}
		return false;
	}
	
	private void loadData() {
		final EventLogs api = _context.getEventLogsApi();
		final Events eventsApi = _context.getEventsApi();
		displayProgressDialog(getString(R.string.msg_loading_eventlogs),false);
		Thread bg = new Thread(new Runnable() {
			public void run() {
				try {
					// Swaps the passed event for the server's current copy before the logs are
					// fetched; an ApiException here skips straight to finally.
					_eventObj = eventsApi.getEvent(_eventObj.getId()); //get updated event
					final ArrayList<EventLog> logList = api.getEventLogs(_eventObj.getId());
					Gson gson = new Gson();
					_mlog.log(MLog.DEBUG, gson.toJson(logList));
					
					// The logs are marked viewed on the server before they reach the adapter.
					api.markLogsViewed(logList);
					
					try{
						// A failure here is caught on its own, so the logs still load; the list
						// becomes empty and the flag keeps its previous value.
						_responseLogList = eventsApi.getChangedResponses(_eventObj.getId());
					
						if (checkForNewChangedResponses(_responseLogList)) {
							newChangedResponsesFlag = true;
						}
						else {
							newChangedResponsesFlag = false;
						}
					} catch (ApiException ex) {
						_mlog.log(MLog.ERROR, ex.getMessage());
						_responseLogList = new ArrayList<ResponseLog>();
					}
					
					EventLogViewAct.this.runOnUiThread(new Runnable() {
						public void run() {
							// This fills the adapter's list in place, on the UI thread, and announces
							// the change at once.
							_listAdapter.loadData(logList);
							_listAdapter.notifyDataSetChanged();
						}
					});
				} catch (ApiException e) {
					_mlog.log(MLog.ERROR, e.getMessage());
        		} finally {
        			hideProgDialog();
        			// Posted from finally, so the marks refresh even when a fetch fails; it is
        			// queued after the list refill posted in the try block.
        			EventLogViewAct.this.runOnUiThread(updateUi);
        		}
			}
		});
		bg.start();
	}
	
    private Runnable updateUi  = new Runnable() {
        public void run() {
        	
			// The changed-response mark is hidden as INVISIBLE rather than GONE, so its space
			// stays in the layout.
			if (newChangedResponsesFlag) {
				final View newCRView = EventLogViewAct.this.findViewById(R.id.new_changedReply);
				if (newCRView != null) {
					newCRView.setVisibility(View.VISIBLE);
				}
			}
			else {
				final View newCRView = EventLogViewAct.this.findViewById(R.id.new_changedReply);
				if (newCRView != null) {
					newCRView.setVisibility(View.INVISIBLE);
				}
			}
			
			checkIR();
        }
    };

	private class EventLogAdapter extends ArrayAdapter<EventLog> {
		private ArrayList<EventLog> items;
		
        public EventLogAdapter(Context context, int textViewResourceId, ArrayList<EventLog> eventLogList) {
                super(context, textViewResourceId, eventLogList);
                items = eventLogList;
                setNotifyOnChange(false);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
                View v = convertView;
                if (v == null) {
                    LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.event_log_item, null);
                }
                // items is the constructor's list, which loadData refills in place, so it matches
                // the adapter's count.
                EventLog item = items.get(position);
                if (item != null) {
                        TextView listItemTxt = (TextView) v.findViewById(R.id.event_log_title);
                        if (listItemTxt != null) {
                            	listItemTxt.setText(item.getDate().toString());
                        }  
                        TextView listDataTxt = (TextView) v.findViewById(R.id.event_log_data);
                        if (listDataTxt != null) {
                        	// The literal text "null" is not shown. In that case the row's text is
                        	// cleared.
                        	if (!item.getData().equals("null")) {
                        		listDataTxt.setText(item.getData());
                        	}
                        	else {
                        		listDataTxt.setText("");
                        	}
                        }  
                        TextView listTypeTxt = (TextView) v.findViewById(R.id.event_log_type);
                        if (listTypeTxt != null) {
                        	// Every entry whose type is not event_send is labelled as an incorrect
                        	// response.
                        	if(item.getType().equals("event_send")) {
                        		// Send types other than FIRST_SEND and RESEND get an empty label.
                        		switch(item.getSendType()){
                        		case EventLog.FIRST_SEND:
                        			listTypeTxt.setText(getString(R.string.lbl_event_first_send));
                        			break;
                        		case EventLog.RESEND:
                        			listTypeTxt.setText(getString(R.string.lbl_event_resend));
                        			break;
                        		default:
                        			listTypeTxt.setText("");
                        		}
                        	}
                        	else
                        		listTypeTxt.setText(getString(R.string.lbl_incorrect_response));
                        }  
                }
                return v;
        }
        
        /**
         * Refills the same backing list rather than replacing it, so the ArrayAdapter and getView
         * keep reading one list.
         */
        public void loadData(ArrayList<EventLog> eventLogList) {
        	items.clear();
        	for (EventLog item : eventLogList) {
        		items.add(item);
        	}
        }
	}
	
	public void viewIncorrectResponses(View btn) {
		final Intent intent = new Intent(EventLogViewAct.this, IncorrectResponsesViewAct.class);
		intent.putExtra("event_object", _eventObj);
		startActivity (intent);
	}
	
	/**
	 * Opens the changed-responses screen after marking the stored responses viewed on a background
	 * thread.
	 */
	public void viewChangedResponses(View btn) {
    	displayProgressDialog(getString(R.string.msg_please_wait),false);
			
		final Events eventsApi = _context.getEventsApi();
    	Thread bg = new Thread(new Runnable() {
    		public void run() {
        		try {
        			eventsApi.markResponsesViewed(_responseLogList);
        			
        		} catch (ApiException e) {
        			e.printStackTrace();
        			_mlog.log(MLog.ERROR, e.getMessage());
        			
        		} finally  {
        			// Built in finally, so the next screen opens even if marking fails; it gets
        			// _responseLogList as loadData last left it.
        			Intent intent = new Intent(_context, EventChangedResponsesAct.class);
        	        intent.putExtra("event_object", _eventObj);
        	        intent.putParcelableArrayListExtra("changed_responses", _responseLogList);
        			hideProgDialog();
        			startActivity(intent);
        		}
        	}
    	});
    	bg.start();

	}
}
