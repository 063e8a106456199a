/*
 * Runs the final step of launching an event. The first page offers send now or send later, and
 * both paths end on the launch_finish page. Sending builds the SMS text the recipients will get,
 * multiplies its SMS part count by the number of recipients, and asks the user to confirm. On yes,
 * sendEvent fetches the recipients on a background thread and checks the local message store for
 * conflicting messages. It then either sends the event or opens ConflictViewAct. _eventSent is set
 * only after a successful send and decides whether the finish page shows the sent message.
 */
package com.pelnolia;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pelnolia.api.ApiException;
import com.pelnolia.api.Events;
import com.pelnolia.core.Contact;
import com.pelnolia.core.Event;
import com.pelnolia.core.EventMessage;
import com.pelnolia.core.Target;
import com.pelnolia.core.User;
import com.pelnolia.db.EventMessages;
import com.pelnolia.util.MLog;
import com.pelnolia.util.SmsUtil;

import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * This will provide summary information about the event and allow for sending
 * or do the event later option.
 */
public class LaunchSiteAct extends MyActivity {

	/** It goes to select targets for the specified event. */
	public static final int SELECT_TARGET_REQUEST = 1;
	/**
	 * Request code for ConflictViewAct; a RESULT_OK return shows the finish page.
	 */
	public static final int CONFLICT_VIEW_REQUEST = 2;
	private Event _eventObj;
	private boolean _eventSent = false;

	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle data = getIntent().getExtras();
		setContentView(R.layout.launch_site);
		// Every later method reads _eventObj, so the launching intent must carry event_object.
		_eventObj = data.getParcelable("event_object");
	}

	public void sendLater(final View btn) {
		//Go directly to the second page.
		confirmNextStep();
	}
	
	public void sendEvent(final View btn) {
		onClickSendEvent(btn);
	}
	
	/**
	 * Posted with runOnUiThread from the background thread, because confirmNextStep calls
	 * setContentView and touches views.
	 */
	private Runnable showFinishPage = new Runnable() {
		public void run() {
		    confirmNextStep();
		}
	};

	public void onClickSendEvent(final View btn) {
		final StringBuilder messageBuffer = new StringBuilder();

		// Only these two types build any text. For any other type the buffer stays empty and the
		// part count is taken from an empty string.
		if (_eventObj.getType().equals("question_type")) {
			messageBuffer.append(_eventObj.getQuestion());
			messageBuffer.append("\n\n").append(
					getString(R.string.yes_no_sms_instructions));
			messageBuffer.append("\n\n").append(_eventObj.getSignature());
		} else if (_eventObj.getType().equals("poll_type")) {
			messageBuffer.append(_eventObj.getPoll().getQuestion());
			messageBuffer.append("\n\n").append(
					getString(R.string.poll_sms_instructions));
			messageBuffer.append("\n\n").append(_eventObj.getSignature());
		}
		
		_mlog.log(MLog.DEBUG, _context.getGson().toJson(_eventObj));
		
		// Counts the event's responses list, not the recipients that sendEvent fetches later.
		final int recipientCount = _eventObj.getResponses().size();
		final int smsCount = SmsUtil.getInstance().partCount(
				messageBuffer.toString());
		// For example, a message of 2 parts sent to 50 recipients gives 100.
		final int totalCount = smsCount * recipientCount;

		String message = getString(R.string.lbl_sms_count_warning);
		// Pattern.quote makes the braces and # literal so the placeholder is matched as plain
		// text; the replacements are digits only.
		message = message.replaceAll(Pattern
				.quote("{#total_sms_count}"), String
				.valueOf(totalCount));
		message = message.replaceAll(Pattern
				.quote("{#sms_per_count}"), String.valueOf(smsCount));

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message).setCancelable(false).setPositiveButton(
				getString(R.string.btn_yes),
				new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog,
							final int id) {
						displayProgressDialog(
								getString(R.string.msg_sending_event), false);
						sendEvent();
					}
				}).setNegativeButton(getString(R.string.btn_no),
				new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog,
							final int id) {
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	public void sendEvent() {
		final Events eventsApi = _context.getEventsApi();
		Thread bg = new Thread(new Runnable() {
			public void run() {
				try {
					Target recipients = eventsApi.getMobRecipients(_eventObj.getId());
					// Each recipient's mobile number, the possible answers and the event id are
					// checked against the local store; only non-null results count as conflicts.
					String possibleResponses = _eventObj.getPossibleAnswers();
					EventMessages eventMsgs = _context.getEventMessagesDb();
					ArrayList<EventMessage> msgList = new ArrayList<EventMessage>();
					
					for (final Contact recipient : recipients.getContacts()) {
						EventMessage msg = eventMsgs.getConflictingMessage(recipient.getMob_no(), possibleResponses, _eventObj.getId());
						if(msg!=null)
							msgList.add(msg);
					}
					
					// The event is sent only when no recipient has a conflicting message.
					if(msgList.size()==0) {
						eventsApi.sendEvent(_eventObj);
						_eventSent = true;
						updateUserObj();
						showEventLimitWarning();
					}
					else {
						//There are conflicts to be resolved.
						Intent intent = new Intent(_context, ConflictViewAct.class);
						intent.putExtra("event_obj", _eventObj);
						intent.putParcelableArrayListExtra("conflict_msgs", msgList);
						startActivityForResult(intent, CONFLICT_VIEW_REQUEST);
					}
				} catch (final ApiException e) {
					e.printStackTrace();
					_mlog.log(MLog.ERROR, e.getMessage());
					showMessage(getString(R.string.msg_event_send_failed));
				} finally {
					hideProgDialog();
					// Runs after every branch, including a failed send and the conflict branch
					// that started ConflictViewAct. The finish page is therefore set even then,
					// and a RESULT_OK return from ConflictViewAct sets it again.
					runOnUiThread(showFinishPage);
				}
			}
		});
		bg.start();
	}

	public void goToEvent(final View btn) {
		//Show the view event page.
		Intent intent = new Intent(_context, EventViewAct.class);
		intent.putExtra("event_id", _eventObj.getId());
		startActivity(intent);
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == CONFLICT_VIEW_REQUEST && resultCode == RESULT_OK) {
			confirmNextStep();
		}
	}
	
	private void showEventLimitWarning() {
		final User user = _context.getUserObj();
		// Only lite accounts get the warning. For example, 3 sends left passes 3 both as the
		// plural quantity and as the number in the text, and 5 left shows nothing.
		if (user.getAccountType().equals("lite_account")) {
			//Check that they are going to have less than 5 invites left.
			if (user.getSendsLeft() <= 4) {
				final Resources res = getResources();
				final String warningMessage = res.getQuantityString(R.plurals.msg_event_sends_left, 
						user.getSendsLeft(), user.getSendsLeft());
				showMessage(warningMessage);
			}
		}
	}

	private void confirmNextStep() {
	    //Switch to the second page of the launch site.
		LaunchSiteAct.this.setContentView(R.layout.launch_finish);
		
		//Customize the second page depending the fact that the event has been sent or not.
		TextView launchFinish = (TextView)findViewById(R.id.launchFinishSendMessage);
		// The view is only ever made visible here, so when the event was not sent the layout's own
		// visibility applies.
		if(launchFinish != null && _eventSent) {
			//Event has been sent. So show the message that it has been sent to other recipients.
			launchFinish.setVisibility(View.VISIBLE);
		}
	}
}
