/*
 * Lets the user assign one of an event's valid answers to an SMS reply that was not recognised.
 * onCreate reads the event and the selected incorrect response from the intent extras, shows the
 * sender's mobile number and raw reply, and fills the list with yes/no for question events or the
 * poll's options for poll events. Tapping an option asks for confirmation and writes the choice
 * onto the response. A background thread then pushes the updates through the events API, sends any
 * matching automated SMS reply, and returns the updated response to the caller.
 */
package com.pelnolia;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnolia.api.ApiException;
import com.pelnolia.api.Events;
import com.pelnolia.core.Event;
import com.pelnolia.core.EventResponse;
import com.pelnolia.core.IncorrectResponse;
import com.pelnolia.util.MLog;
import com.pelnolia.util.SmsUtil;

import java.util.ArrayList;
import java.util.Map;

public class ViewIncorrectResponseAct extends MyListActivity {

	private Event _eventObj;
	private IncorrectResponse _selectedResponse;
	private ArrayAdapter<String> _adapter;
	/**
	 * Backs _adapter and is filled once in onCreate; onListItemClick indexes it by list position,
	 * so its order must match the order shown on screen.
	 */
	private ArrayList<String> _options = new ArrayList<String>();
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Bundle data = getIntent().getExtras();
        setContentView(R.layout.view_incorrect_response);
        
        if(data!=null){
        	if(data.containsKey("event_object")){
        		this._eventObj = data.getParcelable("event_object");
        	}
        	if(data.containsKey("selected_response")){
        		this._selectedResponse = data.getParcelable("selected_response");
        		
        		TextView irContactName = (TextView)findViewById(R.id.incorrectResponseContactName);
        		if(irContactName!=null){
        			irContactName.setText(_selectedResponse.getResponse().getContact().getMob_no());
        		}

        		TextView irValue = (TextView)findViewById(R.id.incorrectResponse);
        		if(irValue!=null){
        			irValue.setText(_selectedResponse.getSmsReply());
        		}
        	}
        }

        // Both extras are required; if either is missing the activity closes straight away and no
        // list is set up.
        if(_eventObj!=null && _selectedResponse!=null){
            this._adapter = new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1,_options);
            setListAdapter(this._adapter);

            // Any other event type leaves the list empty, so nothing can be allocated.
            if(_eventObj.getType().equals("question_type")){
            	_options.add("yes");
            	_options.add("no");
            }else{
            	if(_eventObj.getType().equals("poll_type")){
            		_options.addAll(_eventObj.getPoll().getOptions());
            	}
            }
            
            // Needed because the options were added after the adapter was attached to the list.
            this._adapter.notifyDataSetChanged();
        }else{
        	finish();
        }
    }
	
	public void onClickGoToEvent(View btn){
		Intent intent = new Intent(this, EventViewAct.class);
		intent.putExtra("event_id", this._eventObj.getId());
		startActivity(intent);
	}
	
    @Override
    protected void onListItemClick(ListView parent, View v, final int pos, long id) {
    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	// Nothing changes until the user confirms; pos is final so the dialog listener can still
    	// read the tapped option when it runs.
    	builder.setMessage(getString(R.string.msg_allocate_option))
    	.setCancelable(false)
    	.setPositiveButton(getString(R.string.btn_yes), new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int id) {
    			displayProgressDialog(getString(R.string.msg_updating_response), false);
    			
    			// Question events store the choice as the plain response and poll events as the
    			// poll response; sendAutomatedResponse reads back the matching field by the same
    			// type check.
    			if(_eventObj.getType().equals("question_type")){
    				_selectedResponse.getResponse().setResponse(_options.get(pos));
    			}else{
    				if(_eventObj.getType().equals("poll_type")){
    					_selectedResponse.getResponse().setPollResponse(_options.get(pos));
    				}
    			}
    			// Marks the incorrect response as resolved and records the chosen option before it
    			// is sent to the server.
    			_selectedResponse.setAllocated(true);
    			_selectedResponse.setAllocatedValue(_options.get(pos));
    			
    			updateEventResponse(_selectedResponse.getResponse());
    		}
    	})
    	.setNegativeButton(getString(R.string.btn_no), new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int id) {
    			dialog.cancel();
    		}
    	});
    	AlertDialog alert = builder.create();
    	alert.show();
    }
    
    /**
     * Runs the network calls off the UI thread. The recipient update goes first, then the
     * incorrect response. If either throws ApiException, an error message is shown, no SMS is sent
     * and the activity stays open. The progress dialog is hidden in every case.
     */
    private void updateEventResponse(final EventResponse eventResponse){
    	final Events eventsApi = this._context.getEventsApi();
    	Thread bg = new Thread(new Runnable(){
    		public void run(){
    			try{
    				eventsApi.updateEventRecipient(eventResponse);
    				
    				eventsApi.updateIncorrectResponse(_selectedResponse);
    				
    				// send the automated response
    				sendAutomatedResponse(_eventObj, eventResponse);
    				
    				Intent data = new Intent();
    				data.putExtra("selected_response", _selectedResponse);
        			// On success the caller receives the updated incorrect response under the same
        			// key it was passed in, and then this screen closes.
        			ViewIncorrectResponseAct.this.setResult(RESULT_OK, data);
        			ViewIncorrectResponseAct.this.finish();
    			}catch (ApiException e) {
    				showMessage(getString(R.string.msg_event_update_failed));
    				_mlog.log(MLog.ERROR, e.getMessage());
    				e.printStackTrace();
    			}finally{
    				hideProgDialog();
    			}
    		}
    	});
    	bg.start();
    }
    
	/**
	 * Looks up the reply text for the allocated answer in the event's automated responses, keyed
	 * case-insensitively: an answer of " Yes " is trimmed and lowercased to "yes" before the
	 * lookup. Nothing is sent when the answer, the mobile number or the map entry is null or
	 * empty.
	 */
	private void sendAutomatedResponse(Event eventObj, EventResponse eventResponse){

		String response;
		if(eventObj.getType().equals("question_type")){
			response = eventResponse.getResponse();
		}else{
			response = eventResponse.getPollResponse();
		}
    	
		String mobileNo = eventResponse.getContact().getMob_no();
		if(response!=null && !(response.length()==0) && mobileNo!=null && !(mobileNo.length()==0)){
			
			Map<String, String> automatedResponses = eventObj.getAutomatedResponsesLowerCaseKey();
			if(automatedResponses!=null && automatedResponses.get(response.trim().toLowerCase())!=null){
	    		SmsUtil smsUtil = SmsUtil.getInstance();
	    		// The SMS length limit is stored as a string resource and parsed to an integer
	    		// here.
	    		smsUtil.sendSms(mobileNo, automatedResponses.get(response.trim().toLowerCase()), null, Integer.parseInt(getString(R.string.sms_limit)));
			}
		}
	}

}
