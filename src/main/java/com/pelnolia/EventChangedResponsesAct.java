package com.pelnolia;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pelnolia.core.Contact;
import com.pelnolia.core.Event;
import com.pelnolia.core.EventResponse;
import com.pelnolia.core.ResponseLog;

import java.util.ArrayList;

/**
 * EventChangedResponsesAct class.
 * <p>
 * 
 * This class displays the list of contacts for whom the response was changed from a yes/no type of
 * response.
 * 
 * 
 */

public class EventChangedResponsesAct extends MyListActivity {

    // The event for which the changed responses are shown.
    private Event _eventObj;

    ArrayList<EventResponse> _eventResponses;

    // Changed responses list.
    ArrayList<ResponseLog> _responseLogList;

    // The changed responses list adapter.
    private ResponseAdapter _responseAdapter;

    /**
     * The intent must carry the event under "event_object"; it is read unconditionally.
     * "changed_responses" is optional.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Call the parent's on create method.
        super.onCreate(savedInstanceState);

        // Set the content view.
        setContentView(R.layout.changed_responses);

        // Retrieve data from intent.
        Bundle data = getIntent().getExtras();

        // Get reference to the event.
        this._eventObj = data.getParcelable("event_object");

        if (data.containsKey("changed_responses")) {
            // Get the changed responses list from the bundle.
            this._responseLogList = data.getParcelableArrayList("changed_responses");
        }

        // Without the changed-responses list, no adapter is set and the list shows nothing.
        if (this._responseLogList != null) {

            // set up source for and create the list adapter.
            this._responseAdapter = new ResponseAdapter(this, R.layout.changed_response,
                    this._responseLogList);
            // Use our adapter.
            this.setListAdapter(this._responseAdapter);
        }
    }

    /**
     * onClickGoToEvent event handler. Shows the Event View Activity.
     */
    public void onClickGoToEvent(View btn) {
        // Only the event id is passed, under "event_id", not the event parcel itself.
        Intent intent = new Intent(this, EventViewAct.class);

        // Put extra data in the intent for the EventViewAct class.
        intent.putExtra("event_id", _eventObj.getId());

        // Start the EventViewAct activity.
        startActivity(intent);
    }

    /**
     * ResponseLog adapter. Our adapter used to manage and show the list of changed responses.
     * 
     */
    private class ResponseAdapter extends ArrayAdapter<ResponseLog> {

        // Changed responses to be displayed.
        private ArrayList<ResponseLog> items;

        /**
         * Constructor to create a new instance of the ResponseAdapter class.
         * 
         * @param context the application context.
         * @param textViewResourceId the text view resource.
         * @param items array list of changed responses to be displayed in the list.
         */
        public ResponseAdapter(Context context, int textViewResourceId, ArrayList<ResponseLog> items) {

            // Call the ArrayAdapter's constructor.
            super(context, textViewResourceId, items);

            // Save a reference to the list.
            this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A recycled row is reused as given. A new row is inflated only when none is offered.
            View itemView = convertView;

            // Create the row view for the current item.
            if (convertView == null) {
                // Get references to the layout inflater.
                LayoutInflater layoutInflator = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                // Inflate the view.
                itemView = layoutInflator.inflate(R.layout.changed_response, null);
            }

            // Get the changed response at the current position.
            ResponseLog item = items.get(position);

            // A null entry returns the row without filling in any of its fields.
            if (item != null) {
                // Get references to the view elements.
                TextView memberName = (TextView) itemView.findViewById(R.id.member_name);
                TextView memberEmail = (TextView) itemView.findViewById(R.id.member_email);
                TextView memberMobNo = (TextView) itemView.findViewById(R.id.member_mob_no);
                TextView previousResponse = (TextView) itemView
                        .findViewById(R.id.previous_response);
                TextView newResponse = (TextView) itemView.findViewById(R.id.new_response);

                // Set the contact details in the view.
                Contact contact = item.getContact();

                // Set the contact name.
                if (memberName != null) {
                    // Each ResponseLog must carry a non-null contact. Its getters are called here
                    // and below without a check.
                    memberName.setText(contact.getName());
                }

                // Show the email id of the contact, if any.
                if (memberEmail != null && contact.getEmail() != null
                        && contact.getEmail().length() != 0) {
                    memberEmail.setText(contact.getEmail());
                    memberEmail.setVisibility(View.VISIBLE);
                }
                else if (memberEmail != null) {
                    memberEmail.setVisibility(View.GONE);
                }

                // Set the mobile number of the contact.
                if (memberMobNo != null) {
                    memberMobNo.setText(contact.getMob_no());
                }

                // Set the old response value.
                if (previousResponse != null) {
                    // The old and new responses are displayed as returned by the log.
                    previousResponse.setText(item.getOldResponse());
                }

                // Set the new response value.
                if (newResponse != null) {
                    newResponse.setText(item.getNewResponse());
                }
            }

            return itemView;
        }
    }
}
