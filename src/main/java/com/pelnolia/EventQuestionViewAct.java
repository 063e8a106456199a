/*
 * Shows the question of a question-type or poll-type event and how it is sent, and lets the user
 * edit the question or the poll options. The event comes in as a parcelable extra. Each edit
 * screen is started for a result, and an event it returns replaces the current one and redraws the
 * screen. The question editor and the options editor use different extra keys for the event.
 */
package com.pelnolia;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pelnolia.core.Event;

public class EventQuestionViewAct extends MyActivity {
	
	private Event _eventObj = null;
	private static final int EDIT_QUESTION_REQUEST = 1;
	private static final int EDIT_OPTIONS_REQUEST = 2;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle data = getIntent().getExtras();
		if (data != null) {
			_eventObj = (Event) data.getParcelable("event_object");
			// Without extras no layout is set here at all.
			updateUi();
		}
	}
	
	public void onClickEditQuestion (View btn) {
		Intent intent = new Intent(this, EditQuestionAct.class);
		intent.putExtra("event_object", _eventObj);
		startActivityForResult(intent, EDIT_QUESTION_REQUEST);
	}
	
    /**
     * A cancelled result, or one without an event, leaves the current event and screen unchanged.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == EDIT_QUESTION_REQUEST) {
            if (resultCode == RESULT_OK) {
            	Event event = (Event) data.getParcelableExtra("event_object");
            	if (event != null) {
            		_eventObj = event;
            		updateUi();
            	}
            }
        }
        else if (requestCode == EDIT_OPTIONS_REQUEST) {
        	if (resultCode == RESULT_OK) {
            	Event event = (Event) data.getParcelableExtra("com.pelnolia.core.Event");
            	if (event != null) {
            		_eventObj = event;
            		updateUi();
            	}
            }
        }
    }
	
	public void editOptions(View btn) {
		Intent intent = new Intent(this, EditPollOptionsAct.class);
		intent.putExtra("com.pelnolia.core.Event", _eventObj);
		startActivityForResult(intent, EDIT_OPTIONS_REQUEST);
	}
	
	private void updateUi() {
		if (_eventObj != null) {
			// The layout is picked by event type on each redraw; any other type returns before a
			// layout is set, leaving the screen as it was.
			if (_eventObj.getType().equals("poll_type")) {
				setContentView(R.layout.event_pollquestion_view);
	    		TextView eventQuestion = (TextView) findViewById(R.id.event_question);
	    		if (eventQuestion != null) {
	    			eventQuestion.setText(_eventObj.getPoll().getQuestion());
	    		}
			} else if (_eventObj.getType().equals("question_type")) {
				setContentView(R.layout.event_question_view);
				TextView eventQuestion = (TextView) findViewById(R.id.event_question);
				if (eventQuestion != null) {
					eventQuestion.setText(_eventObj.getQuestion());
				}
			} else {
				return;
			}
			TextView sendType = (TextView) findViewById(R.id.event_send_type);
			// Email and SMS together take precedence; if neither is set, the send-type text keeps
			// whatever the layout gives it.
			if (_eventObj.isSendEmail() && _eventObj.isSendSms()) {
	    		sendType.setText(R.string.send_type_emailsms);
			}
			else if (_eventObj.isSendEmail()) {
				sendType.setText(R.string.send_type_email);
			}
			else if (_eventObj.isSendSms()) {
				sendType.setText(R.string.send_type_sms);
			}
		}
	}
}
