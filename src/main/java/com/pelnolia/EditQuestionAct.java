package com.pelnolia;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnolia.api.ApiException;
import com.pelnolia.api.Events;
import com.pelnolia.core.Event;
import com.pelnolia.core.Poll;
import com.pelnolia.util.MLog;

/**
 * Edits the question text and signature of a question or poll event, then saves the event through
 * the events API.
 */
public class EditQuestionAct extends MyActivity {

    private Event _eventObj;

    private EditText questionBox;

    private EditText signoffBox;

    private static final int EDIT_OPTIONS_REQUEST = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Call the parent's onCreate() method.
        super.onCreate(savedInstanceState);

        // Retrieve data from intents.
        Bundle data = getIntent().getExtras();

        if (data != null) {
            // Get the event object that is passed in as parcel
            this._eventObj = data.getParcelable("event_object");

            // The layout depends on the event type. questionBox then refers to the question field
            // of whichever layout was set: the plain question for "question_type", or the poll's
            // question for "poll_type".
            if (this._eventObj.getType().equals("question_type")) {
                // Set the content view.
                setContentView(R.layout.edit_question);
                questionBox = (EditText) findViewById(R.id.ce_3_yn_question);
                questionBox.setText(this._eventObj.getQuestion());
            }
            else if (this._eventObj.getType().equals("poll_type")) {
                // Set the content view for poll type questions.
                setContentView(R.layout.edit_pollquestion);
                questionBox = (EditText) findViewById(R.id.ce_poll_question);
                questionBox.setText(this._eventObj.getPoll().getQuestion());
            }

            // This is looked up after either layout is set. It may be null if that layout has no
            // signature field, which is why later uses check it.
            signoffBox = (EditText) findViewById(R.id.question_signoff_box);

            // Set event signature if present.
            if (signoffBox != null) {
                if (this._eventObj.getSignature() != null) {
                    signoffBox.setText(this._eventObj.getSignature());
                }
            }

            // A single watcher serves both fields. It shows their combined length, so a
            // 40-character question and a 12-character signature display 52.
            final TextView charCounter = (TextView) findViewById(R.id.char_counter_view);

            // Create a generic text watcher for the signature and question field.
            TextWatcher fieldListener = new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    if (charCounter != null) {
                        charCounter.setText(String.valueOf(questionBox.getText().length()
                                + (signoffBox != null ? signoffBox.getText().length() : 0)));
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            };

            // Both fields share the watcher, so editing either one refreshes the total.
            if (signoffBox != null) {
                signoffBox.addTextChangedListener(fieldListener);
            }
            questionBox.addTextChangedListener(fieldListener);
        }
    }

    /**
     * Event handler to set the question of the event and save it. Asks for confirmation when the signature is empty.
     * 
     * @param v the button which was clicked.
     */

    public void setQuestion(View v) {
        // Check whether the question field is empty.
        String question = this.questionBox.getText().toString();

        // Only a completely empty question is rejected. Text made only of spaces passes.
        if (question.equals("")) {
            Toast.makeText(this._context, "Question field is empty!", Toast.LENGTH_LONG).show();
        }
        else {
            // Set the question
            this._eventObj.setQuestion(this.questionBox.getText().toString());

            // The question is already set on the event at this point, so every save path below
            // carries it.
            if (signoffBox != null) {
                String signature = this.signoffBox.getText().toString();

                // An empty signature asks for confirmation. Yes saves with the signature removed;
                // No closes the dialog and keeps the screen open for editing.
                if (signature.length() == 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    // Not cancelable, so the user must choose Yes or No rather than dismiss the
                    // dialog with Back.
                    builder.setMessage(getString(R.string.msg_signature_field_empty))
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.btn_yes),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            _eventObj.setSignature("");
                                            saveEvent(_eventObj);
                                        }
                                    })
                            .setNegativeButton(getString(R.string.btn_no),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
                else {
                    // A typed signature is copied onto the event; Yes above removes an empty one.
                    this._eventObj.setSignature(this.signoffBox.getText().toString());
                    saveEvent(this._eventObj);
                }
            }
            else {
                // Save the event object
                this.saveEvent(_eventObj);
            }
        }
    }

    /**
     * Event handler to set the poll question of the event and save it. Asks for confirmation when the signature is
     * empty.
     * 
     * @param v the button which was clicked.
     */

    public void setPollQuestion(View v) {

        String question = this.questionBox.getText().toString();

        // This applies the same empty-question rule as setQuestion, this time for the poll
        // question.
        if (question.equals("")) {
            Toast.makeText(this._context, "Poll question is empty!", Toast.LENGTH_LONG).show();
        }
        else {
            Poll poll = this._eventObj.getPoll();

            // When the event has no poll, nothing is saved and no message is shown.
            if (poll != null) {
                // Set the poll question
                poll.setQuestion(this.questionBox.getText().toString());
                this._eventObj.setPoll(poll);

                if (signoffBox != null) {
                    String signature = this.signoffBox.getText().toString();

                    // This uses the same confirmation flow as setQuestion when the signature is
                    // empty.
                    if (signature.length() == 0) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setMessage(getString(R.string.msg_signature_field_empty))
                                .setCancelable(false)
                                .setPositiveButton(getString(R.string.btn_yes),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                _eventObj.setSignature("");
                                                saveEvent(_eventObj);
                                            }
                                        })
                                .setNegativeButton(getString(R.string.btn_no),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                    else {
                        this._eventObj.setSignature(this.signoffBox.getText().toString());
                        saveEvent(this._eventObj);
                    }
                }
                else {
                    // Save the event object
                    this.saveEvent(_eventObj);
                }
            }
        }
    }

    /**
     * Event handler to allow the user to enter the first name tag in the poll question. The first name tag is a
     * placeholder for the first name of the participant.
     * 
     * @param btn the button which was clicked.
     */
    public void insertFirstNamePoll(View btn) {

        // insert firstName tag in the question.
        String firstNameTag = this.getString(R.string.firstname_tag);
        // The tag is inserted at the start of the current selection. Selected text is kept, not
        // replaced.
        this.questionBox.getText().insert(this.questionBox.getSelectionStart(), firstNameTag);

        // Display the soft keyboard automatically.
        this.questionBox.requestFocus();

        // Focus is requested first so the keyboard opens for the question field. SHOW_IMPLICIT
        // lets the system decline to show it.
        InputMethodManager mgr = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.showSoftInput(this.questionBox, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Event handler to allow the user to enter the first name tag in the question.
     * 
     * @param btn the <i>insert first name tag</i> button which was clicked.
     */
    public void insertFirstNameQuestion(View btn) {

        // Retrieve the first name tag.
        String firstNameTag = this.getString(R.string.firstname_tag);

        // insert first name tag in the question.
        this.questionBox.getText().insert(this.questionBox.getSelectionStart(), firstNameTag);

        // Display the soft keyboard automatically.
        this.questionBox.requestFocus();

        // This follows the same focus-then-keyboard order as insertFirstNamePoll.
        InputMethodManager mgr = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.showSoftInput(this.questionBox, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Event handler to edit options for the poll event.
     * 
     * @param btn the add additional options button which was clicked.
     */

    public void editOptions(View btn) {
        // The event is passed under "com.pelnolia.core.Event", the key EditPollOptionsAct reads.
        // Its result brings back the event with the saved options, so a later save keeps them.
        Intent intent = new Intent(this, EditPollOptionsAct.class);
        intent.putExtra("com.pelnolia.core.Event", this._eventObj);
        this.startActivityForResult(intent, EDIT_OPTIONS_REQUEST);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == EDIT_OPTIONS_REQUEST && resultCode == RESULT_OK) {
            this._eventObj = data.getParcelableExtra("com.pelnolia.core.Event");
        }
    }

    /**
     * Method that persists event info being edited by the user. Implemented asynchronously.
     * 
     * @param eventObj the event whose changes are to be saved.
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
                    // The result uses the "event_object" key, matching the extra this activity was
                    // started with.
                    data.putExtra("event_object", _eventObj);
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
                    // Runs in finally, so the progress dialog closes on both outcomes.
                    hideProgDialog();
                }
            }

        });
        // Run the thread.
        bg.start();
    }
}
