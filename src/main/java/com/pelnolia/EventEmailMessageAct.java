package com.pelnolia;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

/**
 * EventEmailMessageAct class.
 * <p>
 * 
 * This class lets the user to input the email message for a particular event.
 * 
 * 
 */
public class EventEmailMessageAct extends MyActivity {

    /**
     * Only the layout is set. The message box is not filled in from the intent.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Call the parent's onCreate() method.
        super.onCreate(savedInstanceState);

        // Set the content view.
        setContentView(R.layout.set_event_message);

    }

    /**
     * Event handler to persist the message.
     * 
     * @param btn the <i>set email message</i> button which was clicked.
     */
    public void setEventMessage(View btn) {

        // Fetch a reference to the event message text box.
        EditText messageBox = (EditText) findViewById(R.id.event_email_message);

        // Get the entered message.
        String message = messageBox.getText().toString();

        // Prepare response data.
        Intent result = new Intent();
        // The message is returned to the caller under "event_message" with RESULT_OK. An empty
        // message is returned as is, without validation.
        result.putExtra("event_message", message);

        // Set the response data.
        setResult(RESULT_OK, result);

        // Quit activity.
        finish();

    }

    /**
     * Event handler to allow the user to enter the first name tag in the message. The first name tag is a placeholder
     * for the first name of the participant.
     * 
     * @param btn the <i>insert first name tag</i> button which was clicked.
     */
    public void insertFirstName(View btn) {

        // Fetch references to the event message text box.
        EditText messageBox = (EditText) findViewById(R.id.event_email_message);

        // Retrieve the first name tag.
        String firstNameTag = getString(R.string.firstname_tag);

        // insert firstName tag in the message.
        messageBox.getText().insert(messageBox.getSelectionStart(), firstNameTag);
    }
}
