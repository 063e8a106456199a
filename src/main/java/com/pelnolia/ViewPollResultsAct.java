/*
 * Shows a poll event's results as a grid of tiles, each with an option name and its response
 * count. onCreate requires the event parcel under its class-name key and closes the activity
 * otherwise. showContent counts the responses for each option and the pending (empty-answer)
 * responses, then binds the list to the grid through PollAdapter. Tapping a tile opens
 * EventResponseViewAct filtered to that tile's responses.
 */
package com.pelnolia;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.pelnolia.core.Event;

import java.util.ArrayList;

/**
 * Activity to display a statistical information about the event response.
 */
public class ViewPollResultsAct extends MyActivity {

	private Event _eventObj;
	private GridView gridView;
	/**
	 * Holds the tiles in grid order; the click listener indexes it by grid position, so it must
	 * match what PollAdapter shows.
	 */
	private ArrayList<PollOption> pollResult;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Bundle data = getIntent().getExtras();
        if(data!=null){
        	if(data.containsKey("com.pelnolia.core.Event")){
        		this._eventObj = data.getParcelable("com.pelnolia.core.Event");
        		if(this._eventObj!=null){
        			showContent();
        		}else{
        			finish();
        		}
        	}else{
        		finish();
        	}
        }else{
        	finish();
        }
	}
	
	private void showContent(){
        setContentView(R.layout.view_poll_results);

        //populate the grid data
        this.pollResult = new ArrayList<PollOption>();
        
        ArrayList<String> pollOptions = _eventObj.getPoll().getOptions();
        for(int i=0; i<pollOptions.size(); i++){
        	String option = pollOptions.get(i);
        	// Counts the responses whose poll answer matches this option; for example, options A,
        	// B and C with 4, 2 and 0 replies give tiles A=4, B=2 and C=0.
        	int count = _eventObj.getFilteredPollResponses(option).size();
        	this.pollResult.add(new PollOption(option, count));
        }
        
        // add pending poll option to the grid (only if required)
        TextView pendingPoll = (TextView)findViewById(R.id.pendingPollCount);
        // With an odd number of options, the pending count fills the last grid cell, so 3 options
        // plus pending make 4 tiles. With an even number of options, or none, the pending count
        // goes into the separate pending box, which is made visible here.
        if(pollResult.size()>0 && !((pollResult.size()%2)==0)){
        	
			// Pending means responses with an empty answer, counted by passing an empty string.
			PollOption pendingOption = new PollOption(getString(R.string.btn_poll_pending), _eventObj.countPollResponses(""));
	        this.pollResult.add(pendingOption);
		}else{

			View pendingBox = findViewById(R.id.pendingBox);
			if(pendingBox!=null){
				pendingBox.setVisibility(View.VISIBLE);
			}
			if(pendingPoll!=null){
				pendingPoll.setText(Integer.toString(_eventObj.countPollResponses("")));
			}
		}
		
        gridView = (GridView) findViewById(R.id.grid_list);
		if(gridView!=null){
			/* setting the poll result adapter on the grid */
			gridView.setAdapter(new PollAdapter(_context, R.layout.poll_result_option, this.pollResult));

			/* adding event click to the list items in grid */
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					PollOption option = pollResult.get(position);
					Intent intent = new Intent(_context, EventResponseViewAct.class);
					intent.putExtra("event_object", _eventObj);
					
					// The pending tile is identified by its display label and opens the responses
					// filtered by an empty answer; any other tile filters by its option name.
					if(option.name.equals(getString(R.string.btn_poll_pending))){
						intent.putExtra("response_filter", "");
						intent.putExtra("response_title", getString(R.string.lbl_responses_pending));
					}else{
						intent.putExtra("response_filter", option.name);
						intent.putExtra("response_title", getString(R.string.lbl_responses_for) + " " + option.name);
					}
					startActivity(intent);
				}
			});
		}
	}

	/**
	 * Pairs an option label with its response count, one per grid tile.
	 */
	private class PollOption{
		public String name;
		public int value;
		
		public PollOption(String name, int value){
			this.name = name;
			this.value = value;
		}
	}
	
	
	/**
	 * Keeps its own reference to the list so getView can read items by position.
	 */
	private class PollAdapter extends ArrayAdapter<PollOption>{
        private ArrayList<PollOption> items;
        public PollAdapter(Context context, int textViewResourceId, ArrayList<PollOption> items) {
                super(context, textViewResourceId, items);
                this.items = items;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
                View v = convertView;
                // Reuses a recycled tile view when the grid supplies one and inflates a new one
                // only when it does not.
                if (v == null) {
                    LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.poll_result_option, null);
                }
                PollOption item = items.get(position);
                if (item != null) {
                        TextView pollOption = (TextView)v.findViewById(R.id.poll_option_name);
            			if(pollOption!=null){
            				pollOption.setText(item.name);
            			}
            			
            			TextView optionValue = (TextView)v.findViewById(R.id.poll_option_count);
            			if(optionValue!=null){
                				optionValue.setText(Integer.toString(item.value));
            			}
                }
                return v;
	        }
	}

}
