package com.pelnolia;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnolia.api.ApiException;
import com.pelnolia.api.Events;
import com.pelnolia.core.Event;
import com.pelnolia.core.Poll;
import com.pelnolia.util.MLog;

import java.util.ArrayList;

/**
 * EditPollOptionsAct class.
 * <p>
 * 
 * This class is used to edit the options of a poll Event.
 * 
 * 
 */
public class EditPollOptionsAct extends MyActivity {

    // The poll options limit
    private static final int POLL_OPTIONS_LIMIT = 8;

    /**
     * Every child of this container must be an EditText, because addPollOptions and loadOptions
     * cast each child.
     */
    private LinearLayout pollOptions;

    private LayoutInflater layoutInflater;

    private Event _eventObj;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set content view.
        setContentView(R.layout.ce_poll_options);
        layoutInflater = getLayoutInflater();
        Bundle data = getIntent().getExtras();

        // The event arrives under the "com.pelnolia.core.Event" key. Without extras the activity
        // finishes.
        if (data != null) {
            this._eventObj = data.getParcelable("com.pelnolia.core.Event");
            pollOptions = (LinearLayout) findViewById(R.id.ce_poll_options);

            // Option fields are filled only when the event already has a poll.
            if (_eventObj.getPoll() != null) {
                loadOptions(_eventObj.getPoll());
            }
        }
        else {
            finish();
        }
    }

    /**
     * Event handler to edit poll options.
     * 
     * @param btn the save button which was clicked.
     */
    public void addPollOptions(View btn) {
        // The existing options are cleared first, so the saved list is exactly the non-empty
        // fields in on-screen order. If every field is empty, the in-memory list stays cleared and
        // nothing is sent.
        boolean optionsFlag = false;

        // Clear the poll options set earlier. An event without a poll gets one to hold them.
        if (_eventObj.getPoll() == null) {
            _eventObj.setPoll(new Poll());
        }
        _eventObj.getPoll().getOptions().clear();

        for (int i = 0; i < pollOptions.getChildCount(); i++) {

            EditText option = ((EditText) pollOptions.getChildAt(i));

            if (!option.getText().toString().equals("")) {
                optionsFlag = true;
                // The text is trimmed only when stored. The emptiness test above uses the
                // untrimmed text.
                _eventObj.getPoll().addOption(option.getText().toString().trim());
            }
        }

        if (optionsFlag) {
            this.saveEvent(_eventObj);
        }
        else {
            Toast.makeText(this._context, "Add atleast one option", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Event handler to add additional poll options.
     * 
     * @param btn add poll option button which was clicked.
     */
    public void addAnotherOption(View btn) {
        // A field is added only when at least one exists and fewer than POLL_OPTIONS_LIMIT (8) are
        // shown. At 8 fields the limit toast appears instead.
        if (pollOptions.getChildCount() > 0) {
            if (pollOptions.getChildCount() < POLL_OPTIONS_LIMIT) {
                layoutInflater.inflate(R.layout.poll_option, pollOptions, true);
            }
            else {
                // get handle to the LayoutInflater
                LayoutInflater inflater = getLayoutInflater();

                // Inflate the layout.
                View layout = inflater.inflate(R.layout.custom_toast_layout,
                        (ViewGroup) findViewById(R.id.toast_layout_root));

                // set a message.
                TextView text = (TextView) layout.findViewById(R.id.toast_text);
                text.setText(getString(R.string.msg_poll_limit_reached));

                // Toast...
                final Toast toast = new Toast(getApplicationContext());
                toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                toast.setDuration(Toast.LENGTH_LONG);
                toast.setView(layout);

                // Set up a timer task to re-display the long toast.
                new CountDownTimer(6000, 1000) {
                    // Over a 6000 ms countdown ticking every 1000 ms, the same toast is shown
                    // again on each tick and once more in onFinish. This keeps the message up
                    // longer than a single LENGTH_LONG.
                    public void onTick(long millisUntilFinished) {
                        toast.show();
                    }

                    public void onFinish() {
                        toast.show();
                    }

                }.start();
            }
        }
    }

    /**
     * Loads the poll options.
     * 
     * @param poll the poll object containing the options.
     */
    private void loadOptions(Poll poll) {
        // Load the options
        if (!poll.getOptions().isEmpty()) {

            // Get the poll options array list
            ArrayList<String> options = poll.getOptions();

            // Fetch the child count and check against poll options size.
            int optionFieldCount = pollOptions.getChildCount();

            // Fields are added until there is one per stored option. For example, 5 options and 2
            // fields in the layout means 3 fields are inflated. If there are more fields than
            // options, the extra fields stay empty.
            if (optionFieldCount < options.size()) {
                // Calculate additional fields that need to be displayed
                int fieldsToAdd = options.size() - optionFieldCount;

                // Create a template edittext.
                EditText childAt = (EditText) pollOptions.getChildAt(0);

                for (int i = 0; i < fieldsToAdd; i++) {
                    layoutInflater.inflate(R.layout.poll_option, pollOptions, true);
                }
            }

            // Bounded by both counts, so neither the list nor the container is indexed past its
            // end.
            for (int j = 0; j < options.size() && j < pollOptions.getChildCount(); j++) {
                // Get the option field.
                EditText option = (EditText) pollOptions.getChildAt(j);
                if (option != null) {
                    option.setText(options.get(j));
                }
            }
        }
    }

    /**
     * Method that persists event info being edited by the user. Implemented asynchronously.
     * 
     * @param eventObj the event being edited.
     */

    private void saveEvent(final Event eventObj) {

        // Meassage to indicate event saving has started.
        this.displayProgressDialog(this.getString(R.string.msg_please_wait), false);

        // Get reference to the Events API.
        final Events eventsApi = this._context.getEventsApi();

        // Start a background task to update the event.
        Thread bg = new Thread(new Runnable() {
            public void run() {
                try {
                    // Update the event on the server.
                    eventsApi.updateEvent(_eventObj);

                    // Set intent data.
                    Intent data = new Intent();
                    // The result uses the same "com.pelnolia.core.Event" key as the input extra.
                    data.putExtra("com.pelnolia.core.Event", _eventObj);
                    setResult(RESULT_OK, data);
                    finish();
                }
                catch (ApiException e) {
                    // On failure the screen stays open with the edits.
                    showMessage(getString(R.string.msg_event_save_failed));
                    _mlog.log(MLog.ERROR, e.getMessage());
                    e.printStackTrace();
                }
                finally {

                    // Hide progress dialog.
                    hideProgDialog();
                }
            }

        });
        bg.start();
    }
}
