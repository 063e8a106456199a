/*
 * Lists pending event messages that conflict with an event about to be sent, and lets the user
 * send it now or later. Both the event and the conflicting messages come in the launching intent.
 * onStart loads the event list from the events API in the background and pairs each message's
 * mobile number with the title of its event for display. Sending now syncs event recipients,
 * deletes all local messages of each conflicting event, then sends the event and finishes with
 * RESULT_OK.
 */
package com.pelnolia;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pelnolia.api.ApiException;
import com.pelnolia.api.Events;
import com.pelnolia.core.Event;
import com.pelnolia.core.EventMessage;
import com.pelnolia.db.DbException;
import com.pelnolia.db.EventMessages;
import com.pelnolia.util.MLog;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Activity to list event messages that conflict
 * 
 *
 */
public class ConflictViewAct extends MyListActivity {
	
	private ArrayList<Conflict> _conflictList = new ArrayList<Conflict>();
	private ConflictAdapter _conflictAdapter;
	private ArrayList<EventMessage> _conflictMsgs;
	private Event _eventObj;
	 
	@Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.contactinuse_yesno);
    Bundle data = getIntent().getExtras();
    if(data != null){
    	if(data.containsKey("event_obj")){
    		_eventObj = data.getParcelable("event_obj");
    	}
    	if(data.containsKey("conflict_msgs")){
    		_conflictMsgs = data.getParcelableArrayList("conflict_msgs");
    		// The adapter is backed by _conflictList, which loadList refills on the UI thread
    		// after each background load.
    		_conflictAdapter = new ConflictAdapter(this, R.layout.conflict_item, _conflictList);
    		setListAdapter(_conflictAdapter);
    	}
    }
	}

	@Override
	public void onStart(){
		super.onStart();
		// Without conflict messages there is nothing to show, so the activity closes at once.
		if(_conflictMsgs != null){
			loadList();
		}else{
			finish();
		}
	}
	
	public void onClickSendLater(View btn){
		// Finishes without setting a result, so the caller receives the default cancelled result.
		finish();
	}
	
	public void onClickSendNow(View btn){
		displayProgressDialog(getString(R.string.msg_sending_event), false);
		final Events eventsApi = _context.getEventsApi();
		Thread bg = new Thread(new Runnable(){
			public void run() {
				try{
					// A failed sync stops here before anything is deleted; the dialog is hidden in
					// this branch because the finally below does not cover it.
					eventsApi.updateEventRecipients();
				}catch(ApiException e){
					_mlog.log(MLog.ERROR, e.getMessage());
					showMessage(getString(R.string.msg_sync_failed));
					hideProgDialog();
					return;
				}
				EventMessages eventMsgs = _context.getEventMessagesDb();
				// The set collapses messages of the same event, so each event's messages are
				// deleted once; for example, three messages from two events give two delete calls.
				HashSet<String> eventIdSet = new HashSet<String>();
				for(final EventMessage msg : _conflictMsgs){
					eventIdSet.add(msg.getEventId());
				}
				try{
					for(final String eventId : eventIdSet ){
						eventMsgs.deleteEventMessagesByEventId(eventId);
					}
					// The event is sent only after every delete succeeds; a DbException skips the
					// send and shows a failure message.
					eventsApi.sendEvent(_eventObj);
					setResult(RESULT_OK);
					finish();
				}catch(DbException e){
					_mlog.log(MLog.ERROR, e.getMessage());
					showMessage(getString(R.string.msg_conf_event_disable_failed));
				}catch(ApiException e){
					_mlog.log(MLog.ERROR, e.getMessage());
					e.printStackTrace();
					showMessage(getString(R.string.msg_event_send_failed));
				}
				finally{
					hideProgDialog();
				}
			}
		});
		bg.start();
		
	}

	private void loadList(){
		displayProgressDialog(getString(R.string.msg_loading_list), false);
		final Events eventsApi = _context.getEventsApi();
		Thread bg = new Thread (new Runnable(){
			public void run() {
				ArrayList<Event> eventList;
				try {
					eventList = eventsApi.getList();
					// The rows are built here and replace the list's contents on the UI thread, so
					// reloading on every onStart does not duplicate rows.
					final ArrayList<Conflict> conflictList = new ArrayList<Conflict>();
					for(final EventMessage msg : _conflictMsgs){
						final Event event = getEventFromList(msg.getEventId(), eventList);
						// A message whose event is missing from the fetched list gets no row.
						if(event != null){
							Conflict conflict = new Conflict(msg.getMobNo(), event.getTitle());
							conflictList.add(conflict);
						}
					}
					runOnUiThread(new Runnable(){
						public void run() {
							_conflictList.clear();
							_conflictList.addAll(conflictList);
							_conflictAdapter.notifyDataSetChanged();
						}
					});
				} catch (ApiException e) {
					_mlog.log(MLog.ERROR, e.getMessage());
					e.printStackTrace();
					showMessage(getString(R.string.msg_sync_failed));
					return;
				}finally {
					// Hidden in every outcome, including after the UI-thread update has been
					// posted.
					hideProgDialog();
				}
			}
		});
		bg.start();
	}
	
	private Event getEventFromList(String eventId, ArrayList<Event> eventList){
		// Linear search by id: the first match wins, and null is returned when nothing matches.
		for(final Event event : eventList){
			if(event.getId().equals(eventId)){
				return event;
			}
		}
		return null;
	}
	
	private class ConflictAdapter extends ArrayAdapter<Conflict> {
		
  	private ArrayList<Conflict> items;
  	
  	public ConflictAdapter(Context context, int textViewResourceId, ArrayList<Conflict> items){
  		super(context, textViewResourceId, items);
  		this.items = items;
  	}

  	@Override
  	public View getView(int position, View convertView, ViewGroup parent ){
  		View v = convertView;
  		if(v == null){
  			LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  			v = vi.inflate(R.layout.conflict_item, null);
  		}
  		Conflict item = items.get(position);
  		if(item != null){
  			TextView mobileNumber = (TextView)v.findViewById(R.id.conflict_mobno);
  			TextView eventName = (TextView)v.findViewById(R.id.conflict_event_name);
	  			
	  			if(mobileNumber != null){
	  				mobileNumber.setText(item.getMobNo());
	  			}
	  			if(eventName != null){
	  				eventName.setText(item.getEventName());
	  			}
	  		}
	  		return v;
	  	}
	  }
	
	/**
	 * Holds a mobile number and an event title for one list row.
	 */
	private class Conflict {
		
		private String _mobNo;
		private String _eventName;
		
		public Conflict(String mobNo, String eventName){
			setMobNo(mobNo);
			setEventName(eventName);
		}
		
		public void setMobNo(String mobNo){
			_mobNo = mobNo;
		}
		
		public String getMobNo(){
			return _mobNo;
		}
		
		public void setEventName(String eventName){
			_eventName = eventName;
		}
		
		public String getEventName(){
			return _eventName;
		}
		
	}
}
