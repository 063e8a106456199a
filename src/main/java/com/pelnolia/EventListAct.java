/*
 * Shows the user's events in a list and marks those with received replies. Each start reloads the
 * data. A background thread fetches the events from the events API and builds a new set of event
 * ids from received-phase messages for the user in the local message store. It then posts
 * updateListView to the UI thread, which copies the events into the adapter. Each row reads the
 * shared outdatedEvents set to show or hide its reply icon, and tapping a row opens EventViewAct
 * with that event's id.
 */
package com.pelnolia;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnolia.api.ApiException;
import com.pelnolia.api.Events;
import com.pelnolia.core.Event;
import com.pelnolia.core.EventMessage;
import com.pelnolia.db.DbException;
import com.pelnolia.db.EventMessages;
import com.pelnolia.util.MLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class EventListAct extends MyListActivity {

	private static final int VIEW_ACTION = 0;
	private static final int DELETE_ACTION = 1;
	private ArrayList<Event> _eventList;
	private EventAdapter _eventAdapter;
	/**
	 * Written by the loader thread and read by getView on the UI thread; volatile makes the newly
	 * assigned set visible to later draws.
	 */
	private volatile Set<String> outdatedEvents = new HashSet<String>();
    protected ProgressDialog _progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.event_list);

		_eventList = new ArrayList<Event>();
		// The adapter keeps the list object created here; later loads point _eventList at the
		// fetched list instead, and updateListView copies from it into the adapter.
		_eventAdapter = new EventAdapter(this,R.layout.event_item,_eventList);
		setListAdapter(_eventAdapter);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Runs on every start, so returning to this screen refetches both the events and the reply
		// marks.
		loadData();
	}

	private void loadData() {
		// The fetched list replaces this reference on the background thread rather than being
		// added into the cleared list.
		_eventList.clear();
		final Events eventsApi = _context.getEventsApi();
		displayProgressDialog(getString(R.string.msg_loading_events),false);

    	Thread bg = new Thread(new Runnable() {
    		public void run() {
        		try {
        			// If getList throws, nothing else in the try runs: the reply set and the rows
        			// keep their previous state, and only the dialog is hidden.
        			_eventList = eventsApi.getList();
        			Set<String> outdated = new HashSet<String>();
    				EventMessages msgsDb = _context.getEventMessagesDb();
			        try {
			        	// A store failure is logged and the loop is skipped, so the new set is
			        	// empty, no row shows the reply icon, and the event list still updates.
			        	List<EventMessage> replyList = msgsDb.getEventMessages(EventMessage.PHASE_RECEIVED, _context.getUserObj().getEmail());
			        	Iterator iter = replyList.iterator();
			        	while(iter.hasNext()) {
			        		EventMessage msg_rec = (EventMessage) iter.next();
			        		outdated.add(msg_rec.getEventId());
			        	}
			        }
			        catch (DbException e) {
			        	e.printStackTrace();
			        	_mlog.log(MLog.ERROR, e.getMessage());
			        }
			        // A whole new set is swapped in, so rows drawn meanwhile read the old one.
			        outdatedEvents = outdated;
        			runOnUiThread(updateListView);
        		}
        		catch (ApiException e) {
        			e.printStackTrace();
        			_mlog.log(MLog.ERROR, e.getMessage());
        			
        		} finally  {
        			// In finally, so the dialog is hidden after success and after an API failure
        			// alike.
        			hideProgDialog();
        		}
        	}
    	});
    	bg.start();

	}

    private Runnable updateListView  = new Runnable() {
        public void run() {

        	// A null result skips the copy, and the adapter keeps whatever it held before. An
        	// empty result empties the adapter.
        	if (_eventList != null) {
	        	// Clearing first makes a reload replace rows instead of appending; for example, 3
	        	// old events and 2 fetched leave 2 rows.
	        	_eventAdapter.clear();
	        	_eventAdapter.notifyDataSetChanged();
		        for (int i=0;i<_eventList.size();i++) {
		        	_eventAdapter.add(_eventList.get(i));
		        }
			}
			
			_eventAdapter.notifyDataSetChanged();
        }
    };
	
	protected void onListItemClick(ListView l, View v, int pos, long id) {
		// Reads the adapter, so the row tapped is the row shown even if _eventList was cleared or
		// reloaded since.
		Event evnt = _eventAdapter.getItem(pos);
		Intent eventViewIntent = new Intent(_context, EventViewAct.class);
		eventViewIntent.putExtra("event_id", evnt.getId());
		startActivity(eventViewIntent);
	}
	
	private class EventAdapter extends ArrayAdapter<Event> {

        private ArrayList<Event> items;

        public EventAdapter(Context context, int textViewResourceId, ArrayList<Event> items) {
	                super(context, textViewResourceId, items);
	                this.items = items;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
                View v = convertView;
                if (v == null) {
                    LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.event_item, null);
                }
                // items is the list given to the constructor, which the adapter's clear and add
                // change, so positions line up with the rows shown.
                Event item = items.get(position);
                
                if (item != null) {
                		TextView listItemTxt = (TextView)v.findViewById(R.id.event_title);
                		ImageView nrIcon = (ImageView) v.findViewById(R.id.new_reply);
                		// Events with a received reply show the icon; the else branch hides it so
                		// that a recycled row does not keep the icon of the event it showed
                		// before.
                		if (outdatedEvents.contains(item.getId())) {
                			if (nrIcon != null) {
                				nrIcon.setVisibility(View.VISIBLE);
                			}
                		}
                		else {
                			if (nrIcon != null) {
                				nrIcon.setVisibility(View.GONE);
                			}
                		}
                        if (listItemTxt != null) {
                                listItemTxt.setText(item.getTitle());
                        }
                        
                        TextView listDateTxt = (TextView)v.findViewById(R.id.event_date_created);
                        if (listDateTxt!= null) {
                        	Date dateCreated = item.getDateCreated();
                        	if (dateCreated != null) {
                        		listDateTxt.setText(item.getDateCreated().toString());
                        	}
                        }
                }
                return v;
        }
	}


}
