/*
 * Lets the user edit one automated response of an event, picked by a key, and saves the event to
 * the server. onCreate reads the event and the key from the intent extras, shows the key as the
 * title and prefills any stored value, finishing at once if the extras, the event or the key are
 * missing. The save handler rejects an empty value, puts the value into the event's response map,
 * then updates the event on a background thread and returns it with RESULT_OK.
 */
package com.pelnolia;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pelnolia.api.ApiException;
import com.pelnolia.api.Events;
import com.pelnolia.core.Event;
import com.pelnolia.util.MLog;

import java.util.HashMap;
import java.util.Map;

public class EditAutomatedResponsesAct extends MyActivity {

    private EditText _automatedResponseView;

    private Event _eventObj;

    /**
     * Names the entry of the response map that this screen edits; also shown as the title.
     */
    private String _automatedResponseKey;

    /**
     * Holds the event's own map, or a new empty map when the event has none, so the save handler
     * always has a map to write into.
     */
    private Map<String, String> _automatedResponses = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set content view.
        setContentView(R.layout.edit_automated_responses);

        Bundle data = getIntent().getExtras();
        this._automatedResponseView = (EditText) findViewById(R.id.automatedResponseValue);

        TextView titleValue = (TextView) findViewById(R.id.title_val);

        if (data != null) {
            if (data.containsKey("event_object")) {
                this._eventObj = data.getParcelable("event_object");
                this._automatedResponses = this._eventObj.getAutomatedResponses();

                if (data.containsKey("automated_response_key")) {
                    this._automatedResponseKey = data.getString("automated_response_key");

                    // Set the Automated Response value key value.
                    if (titleValue != null) {
                        titleValue.setText(this._automatedResponseKey);
                    }

                    // Set the value
                    if (this._automatedResponses != null) {

                        // Set the value for the key.
                        if (this._automatedResponses.get(this._automatedResponseKey) != null) {
                            // Prefill only when the key already has a value; otherwise the field
                            // keeps its layout text.
                            this._automatedResponseView.setText(this._automatedResponses
                                    .get(this._automatedResponseKey));
                        }
                    }
                    else {
                        this._automatedResponses = new HashMap<String, String>();
                    }
                }
                else {
                    finish();
                }
            }
            else {
                finish();
            }
        }
        else {
            finish();
        }
    }

    public void onClickSaveAutomatedResponses(View btn) {

        // Get the value of automated response to be set.
        String automatedResponseValue = _automatedResponseView.getText().toString();

        // An empty field shows a message and saves nothing; the activity stays open.
        if (automatedResponseValue == null || automatedResponseValue.length() == 0) {
            showMessage(getString(R.string.msg_automated_response_field_empty));
        }
        else {
            // Set the value.
            _automatedResponses.put(this._automatedResponseKey, automatedResponseValue);

            // Setting the map back matters when onCreate created a new map the event does not yet
            // hold.
            this._eventObj.setAutomatedResponses(_automatedResponses);

            // References to the events API.
            final Events eventsApi = this._context.getEventsApi();

            // Open progress dialog
            displayProgressDialog(getString(R.string.msg_saving_event), false);

            // Start a background process to save the event.
            Thread bg = new Thread(new Runnable() {
                public void run() {
                    try {
                        // Runs off the UI thread; on success the event goes back under
                        // "event_object", the same key the activity read it from.
                        eventsApi.updateEvent(_eventObj);
                        Intent data = new Intent();
                        data.putExtra("event_object", _eventObj);
                        setResult(RESULT_OK, data);

                        finish();
                    }
                    catch (ApiException e) {
                        // On failure the activity stays open with the typed value, which the map
                        // already holds.
                        showMessage(getString(R.string.msg_event_save_failed));
                        _mlog.log(MLog.ERROR, e.getMessage());
                        e.printStackTrace();
                    }
                    finally {
                        // Hides the progress dialog whether the update succeeded or threw.
                        hideProgDialog();
                    }
                }
            });

            // Start the thread.
            bg.start();
        }
    }
}
