/*
 * Shows one event, either a yes/no question or a poll, with its current response counts, and lets
 * the user send, resend, duplicate, delete or email the results of it. onStart calls loadData,
 * which fetches the event, its mobile recipients, its logs and its changed responses on a
 * background thread. It then posts updateViewQuestion or updateViewPoll to the UI thread to
 * rebuild the layout for that event type. Both views end in startNotifications, which starts
 * btnAnimationTimer to pulse the log button and play a beep while unviewed logs or changed
 * responses exist. The send, delete and duplicate actions each run their API call on a new thread
 * and show a progress dialog while it runs.
 */
package com.pelnolia;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.pelnolia.api.ApiException;
import com.pelnolia.api.EventLogs;
import com.pelnolia.api.Events;
import com.pelnolia.core.Contact;
import com.pelnolia.core.Event;
import com.pelnolia.core.EventLog;
import com.pelnolia.core.EventMessage;
import com.pelnolia.core.Poll;
import com.pelnolia.core.ResponseLog;
import com.pelnolia.core.Target;
import com.pelnolia.core.User;
import com.pelnolia.db.EventMessages;
import com.pelnolia.util.MLog;
import com.pelnolia.util.SmsUtil;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EventViewAct extends MyActivity {
    /**
     * Tick period in milliseconds. Together with ANIMATION_TIMER_REPETITION it gives the timer a
     * total run of 30000 * 100 = 3,000,000 ms, so the reminders repeat every 30 seconds for at
     * most 50 minutes.
     */
    private static final int ANIMATION_TIMER_INTERVAL = 30000;
	private static final int ANIMATION_TIMER_REPETITION = 100;
	/**
	 * Placeholder tags inside string resources. They are replaced through Pattern.quote, because
	 * the braces are regex metacharacters and would otherwise break replaceAll.
	 */
	private static final String EVENT_TITLE_TAG = "{#event.title}";
	private static final String NO_COUNT_TAG = "{#no_count}";
	private static final String YES_COUNT_TAG = "{#yes_count}";
	private static final String PENDING_COUNT_TAG = "{#pending_count}";

	private Events eventsApi = null;
	
	/**
	 * Comes from the "event_id" intent extra and is the key for every reload. _eventObj starts as
	 * an empty Event that holds only this id, until loadData replaces it with the fetched event.
	 */
	private String _eventId;
	private Event _eventObj;
	private TextView _title, _statusView;
	private Button _refreshEvent;
	/**
	 * Per-option counts for a poll, rebuilt by loadData on every load. updateViewPoll may append a
	 * Pending entry to it, and the grid click handler indexes into it by position.
	 */
	private ArrayList<PollOption> pollResult;
	private GridView gridView;
	/**
	 * Mobile recipients as last fetched by loadData. If a later fetch fails, the previous value is
	 * kept, and it stays null if no fetch has succeeded. onClickSendEvent uses it to count SMS
	 * messages.
	 */
	private Target recipients;
	private ArrayList<EventLog> _logList;
	private ArrayList<ResponseLog> _responseLogList;
	
	/**
	 * Set by startNotifications and read on each timer tick to decide whether to animate and beep.
	 */
	private boolean animateViewLogBtn = false;
	private boolean animateViewChangedResponsesBtn = false;
    private MediaPlayer beepPlayer = null;

    private static final int VIEW_EVENT_LOG_REQUEST = 1;

    /**
     * Runs on the UI thread after loadData. setContentView replaces the whole layout, so every
     * view reference is looked up again here rather than reused. The status line is also cleared
     * and the refresh button re-enabled, undoing what refreshEvent did.
     */
    private Runnable updateViewQuestion = new Runnable() {
		@Override
		public void run() {
			setContentView(R.layout.event_view_yesno);
	        _title = (TextView) findViewById(R.id.ev_title);
	        _statusView = (TextView) findViewById(R.id.event_view_status);
	        _refreshEvent = (Button) findViewById(R.id.refreshEvent);
	        
            _title.setText(_eventObj.getTitle());
            _statusView.setText("");
            _refreshEvent.setEnabled(true);

            TextView valueTV = (TextView) findViewById(R.id.event_view_yes);
            valueTV.setText(Integer.toString(_eventObj.countResponses("yes")));
            
            valueTV = (TextView) findViewById(R.id.event_view_no);
            valueTV.setText(Integer.toString(_eventObj.countResponses("no")));
            
            valueTV = (TextView) findViewById(R.id.event_view_awaiting);
            // Pending answers in a question event are counted under the literal string "null". The
            // same filter is passed by onClickWaiting.
            valueTV.setText(Integer.toString(_eventObj.countResponses("null")));
            
            updateSendButton();
            
            startNotifications();
		}
	};
	
    private Runnable updateViewPoll = new Runnable() {
		@Override
		public void run() {
			// Same rebuild as updateViewQuestion, but for poll events, using the pollResult list
			// that loadData filled.
			setContentView(R.layout.event_view_poll);
	        _title = (TextView) findViewById(R.id.ev_title);
	        _statusView = (TextView) findViewById(R.id.event_view_status);
	        _refreshEvent = (Button) findViewById(R.id.refreshEvent);
	        TextView pendingPoll = (TextView) findViewById(R.id.pendingPollCount);
	        
            _title.setText(_eventObj.getTitle());
            _statusView.setText("");
            _refreshEvent.setEnabled(true);
            
            // An odd number of options leaves a free grid cell, so pending goes into the grid
            if (pollResult.size() > 0 && pollResult.size()%2 != 0) {
            	PollOption pendingOption = new PollOption(getString(R.string.btn_poll_pending), _eventObj.countPollResponses(""));
                pollResult.add(pendingOption);
            }
            else {
                View pendingBox = findViewById(R.id.pendingBox);
                if (pendingBox != null) {
                	pendingBox.setVisibility(View.VISIBLE);
                }
                if (pendingPoll != null) {
                	pendingPoll.setText(Integer.toString(_eventObj.countPollResponses("")));
                }
            }

            gridView = (GridView) findViewById(R.id.grid_list);
            
            if (gridView != null) {
                gridView.setAdapter(new PollAdapter(_context, R.layout.poll_result_option, pollResult));
            	gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
						PollOption option = pollResult.get(position);
			            Intent intent = new Intent(_context, EventResponseViewAct.class);
			            intent.putExtra("event_object", _eventObj);
			            // A click on the added Pending cell is recognised by its label and mapped
			            // to the empty-string filter. Any other cell filters by its option name.
			            if (option.name.equals(getString(R.string.btn_poll_pending))) {
			            	intent.putExtra("response_filter", "");
			            	intent.putExtra("response_title", getString(R.string.lbl_responses_pending));
			            }
			            else {
				            intent.putExtra("response_filter", option.name);
				            intent.putExtra("response_title", getString(R.string.lbl_responses_for) + " " + option.name);
			            }
			            startActivity(intent);
					}
            		
            	});
            }
            
            updateSendButton();
            
            startNotifications();
		}
	};

	/**
	 * Fires every ANIMATION_TIMER_INTERVAL ms until the total time runs out or onPause cancels it.
	 * onFinish does nothing, so the reminders simply stop after the full run.
	 */
	private final CountDownTimer btnAnimationTimer = new CountDownTimer(ANIMATION_TIMER_INTERVAL*ANIMATION_TIMER_REPETITION, ANIMATION_TIMER_INTERVAL) {
		@Override
		public void onFinish() {
		}

		@Override
		public void onTick(long millisUntilFinished) {
			playBtnAnimation(animateViewLogBtn, animateViewChangedResponsesBtn);
			if (animateViewLogBtn || animateViewChangedResponsesBtn) {
                _mlog.log(MLog.DEBUG, "prepare for beep");
                MediaPlayer bp = getBeepPlayer();
                if (bp != null) {
                	try {
	                    // A beep that is still playing is rewound before start(), so each tick
	                    // restarts the sound instead of being skipped.
	                    if (bp.isPlaying()) {
	                        bp.seekTo(0);
	                    }
	                    _mlog.log(MLog.DEBUG, "playing beep");
	                    bp.start();
                	}
                	catch (IllegalStateException e) {
                		_mlog.log(MLog.ERROR, e.getMessage());
                		e.printStackTrace();
                	}
                }
                else {
                    _mlog.log(MLog.DEBUG, "Beep player = null");
                }
			}
		}
	};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Throws if the intent carries no extras, so callers must always pass "event_id".
        _eventId = getIntent().getExtras().getString("event_id");
        _eventObj = new Event();
        _eventObj.setId(_eventId);
        
        eventsApi = _context.getEventsApi();
    }
	
	@Override
	public void onPause() {
		// Stops the reminders while the screen is hidden and rewinds the beep. onStart reloads the
		// data, and startNotifications restarts the timer if there is still something to view.
		btnAnimationTimer.cancel();
		if (beepPlayer != null && beepPlayer.isPlaying()) {
			beepPlayer.pause();
			beepPlayer.seekTo(0);
		}
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// The player is created lazily and may never exist. It is released only here, at the end
		// of the activity's life.
		if (beepPlayer != null) {
			beepPlayer.release();
		}
		super.onDestroy();
	}

	@Override
    public void onStart() {
        super.onStart();
        // Runs on every start, including a return from the response, target or log screens, so the
        // counts shown are always refetched.
        loadData();
    }
	
	/**
	 * Button handler. It disables the button and shows a status line, and both are reset when
	 * loadData's view runnable rebuilds the layout.
	 */
	public void refreshEvent(View btn) {
		_statusView.setText("Updating responses");
		btn.setEnabled(false);
		loadData();
	}

	public void addTarget(View btn) {
        Intent intent = new Intent(_context, SelectTargetsAct.class);
        intent.putExtra("event_object", _eventObj);
        startActivity(intent);
	}
	
	public void onClickYes(View btn) {
        Intent intent = new Intent(_context, EventResponseViewAct.class);
        intent.putExtra("event_object", _eventObj);
        intent.putExtra("response_filter", "yes");
        intent.putExtra("response_title", getString(R.string.lbl_responses_yes));
        startActivity(intent);
	}

	public void onClickNo(View btn) {
        Intent intent = new Intent(_context, EventResponseViewAct.class);
        intent.putExtra("event_object", _eventObj);
        intent.putExtra("response_filter", "no");
        intent.putExtra("response_title", getString(R.string.lbl_responses_no));
        startActivity(intent);
	}

	public void onClickWaiting(View btn) {
        Intent intent = new Intent(_context, EventResponseViewAct.class);
        intent.putExtra("event_object", _eventObj);
        intent.putExtra("response_filter", "null");
        intent.putExtra("response_title", getString(R.string.lbl_responses_pending));
        startActivity(intent);
	}
	
	/**
	 * Opens the log viewer with VIEW_EVENT_LOG_REQUEST as its request code.
	 */
	public void onClickViewELog(View btn) {
        Intent intent = new Intent(_context, EventLogViewAct.class);
        intent.putExtra("event_object", _eventObj);
        startActivityForResult(intent, VIEW_EVENT_LOG_REQUEST);
	}
	
	public void onClickPollPending(View btn) {
        Intent intent = new Intent(_context, EventResponseViewAct.class);
        intent.putExtra("event_object", _eventObj);
        intent.putExtra("response_filter", "");
        intent.putExtra("response_title", getString(R.string.lbl_responses_pending));
        startActivity(intent);
	}
	
	public void onClickViewPollResults(View btn) {
        Intent intent = new Intent(_context, ViewPollResultsAct.class);
        // This screen receives the event under a different extra key than the other screens, which
        // use "event_object".
        intent.putExtra("com.pelnolia.core.Event", _eventObj);
        startActivity(intent);
	}
	
    /**
     * Uses the same option-name filter as the poll grid's click handler.
     */
    protected void onListItemClick(ListView l, View v, int position, long id) { 
        PollOption option = pollResult.get(position);
        Intent intent = new Intent(_context, EventResponseViewAct.class);
        intent.putExtra("event_object", _eventObj);
        intent.putExtra("response_filter", option.name);
        intent.putExtra("response_title", getString(R.string.lbl_responses_for) + " " + option.name);
        startActivity(intent);
    }
    
	/**
	 * An expired event is refused first. A sendable event then has its SMS text built so the
	 * number of SMS parts can be counted. A confirmation dialog appears only for SMS events that
	 * have at least one mobile recipient. Email events are sent directly. Otherwise a message is
	 * shown saying the event is SMS-only and has no mobile numbers.
	 */
	public void onClickSendEvent(View btn) {
		if (_eventObj.isExpired()) {
			showMessage(getString(R.string.msg_event_expired));
		}
		else if (_eventObj.isSendable()) {
			StringBuilder messageBuffer = new StringBuilder();
            if (_eventObj.getType().equals("question_type")) {
            	messageBuffer.append(_eventObj.getQuestion()).append("\n\n");
            	messageBuffer.append(getString(R.string.yes_no_sms_instructions));
                messageBuffer.append("\n\n").append(_eventObj.getSignature());
            }
            else if (_eventObj.getType().equals("poll_type")) {
            	messageBuffer.append(_eventObj.getPoll().getQuestion()).append("\n\n");
            	messageBuffer.append(getString(R.string.poll_sms_instructions));
                messageBuffer.append("\n\n").append(_eventObj.getSignature());
            }
            // Example: if the text splits into 2 SMS parts and there are 10 recipients, the
            // warning shows 20 in total and 2 per recipient. The numbers come from
            // SmsUtil.partCount on the same text that recipients would receive.
            if (_eventObj.isSendSms() && recipients != null && recipients.getContacts().size() > 0) {
            	int smsCount = SmsUtil.getInstance().partCount(messageBuffer.toString());
            	int totalCount = smsCount * recipients.getContacts().size();
	            String message = getString(R.string.lbl_sms_count_warning);
	            message = message.replaceAll(Pattern.quote("{#total_sms_count}"), String.valueOf(totalCount));
	            message = message.replaceAll(Pattern.quote("{#sms_per_count}"), String.valueOf(smsCount));
	            
	    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    		builder.setMessage(message).setCancelable(false).setPositiveButton(getString(R.string.btn_yes), new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int id) {
	                	   displayProgressDialog(getString(R.string.msg_sending_event), false);
	                	   sendEvent(_eventObj);
	                   }
	               }).setNegativeButton(getString(R.string.btn_no), new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int id) {
	                        dialog.cancel();
	                   }
	               });
	    		AlertDialog alert = builder.create();
	    		alert.show();
            }
			else if (_eventObj.isSendEmail()) {
				displayProgressDialog(getString(R.string.msg_sending_event), false);
				sendEvent(_eventObj);
			}
            else {
            	displayProgressDialog(getString(R.string.msg_sms_only_event_no_mob_no), true);
            }
		}
		else {
			showMessage(getString(R.string.msg_event_target_empty));
		}
		
	}

	/**
	 * The copy is a clone with its id, targets and responses cleared, so saveEvent creates a new
	 * event with no recipients or answers. An empty title shows a failure message and leaves the
	 * dialog open, so the user can retry.
	 */
	public void onClickDuplicateEvent(View btn) {
        final Dialog dialog = new Dialog(this, R.style.CustomDialog);
        dialog.setContentView(R.layout.duplicate_event_dialog);
        dialog.setTitle(R.string.lbl_choose_event_title);

        final EditText titleField = (EditText) dialog.findViewById(R.id.event_title); 
        
        Button saveBtn = (Button) dialog.findViewById(R.id.btn_save);
        if (saveBtn != null) {
            saveBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	Event event = _eventObj.clone();
    	            event.setId("");
    	            event.setTargetList(null);
    	            event.setResponses(null);
    	            if (titleField != null) {
                	    String newTitle = titleField.getText().toString();
        	            if (newTitle == null || newTitle.length() == 0) {
        	    			showMessage(getString(R.string.msg_event_duplicate_failed));
        	            }
        	            else {
        	            	event.setTitle(newTitle);
        	                dialog.hide();
            	            saveEvent(event);
        	            }    	            	
    	            }
    	            else {
    	            	showMessage(getString(R.string.msg_event_duplicate_failed));
    	            }
                }
            });
        }

        Button cancelBtn = (Button) dialog.findViewById(R.id.btn_cancel);
        if (cancelBtn != null) {
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.hide();
                }
            });
        }
        
        dialog.show();
	}
	
	public void onClickSendResults(View btn) {
		sendResults();
	}

	public void onClickDelete(View btn) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.msg_delete_confirm)).setCancelable(false).setPositiveButton(getString(R.string.btn_yes), new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id) {
            	   displayProgressDialog(getString(R.string.msg_deleting_event), false);
            	   deleteEvent(_eventObj);
               }
           }).setNegativeButton(getString(R.string.btn_no), new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
               }
           });
		AlertDialog alert = builder.create();
		alert.show();
	}

	public void onClickViewQuestion(View btn) {
        Intent intent = new Intent(_context, EventQuestionViewAct.class);
        intent.putExtra("event_object", _eventObj);
        startActivity(intent);
	}

	public void viewEventTargets(View btn) {
        Intent intent = new Intent(_context, EventTargetsViewAct.class);
        intent.putExtra("event_object", _eventObj);
        startActivity(intent);
	}

	@Deprecated
	public void viewChangedResponses(View btn) {
		sendResults();
	}

	/**
	 * Builds a plain-text email summary of the current counts and hands it to the system chooser.
	 * For a question event the counts are yes, no and pending. For a poll event it lists each
	 * option's count followed by the pending count.
	 */
	private void sendResults() {
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("plain/text");
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.ser_email_subject));
		StringBuilder buffer = new StringBuilder();
		
		String header = getString(R.string.ser_email_header);
		// The title goes through Matcher.quoteReplacement because a "$" or "\" in it would
		// otherwise be read as a group reference by replaceAll. The numeric counts contain only
		// digits and need no quoting.
		header = header.replaceAll(Pattern.quote(EVENT_TITLE_TAG), Matcher.quoteReplacement(_eventObj.getTitle()));
		buffer.append(header).append("\n");
		
		if (_eventObj.getType().equals("question_type")) {
			String questionMsg = getString(R.string.ser_email_question_msg);
			questionMsg = questionMsg.replaceAll(Pattern.quote(YES_COUNT_TAG), String.valueOf(_eventObj.countResponses("yes")));
			questionMsg = questionMsg.replaceAll(Pattern.quote(NO_COUNT_TAG), String.valueOf(_eventObj.countResponses("no")));
			questionMsg = questionMsg.replaceAll(Pattern.quote(PENDING_COUNT_TAG), String.valueOf(_eventObj.countResponses("null")));
			buffer.append(questionMsg).append("\n");
		}
		else if (_eventObj.getType().equals("poll_type")) {
			Poll poll = _eventObj.getPoll();
			if (poll != null) {
				for (String option : poll.getOptions()) {
					int responseCount = _eventObj.countPollResponses(option);
					buffer.append(option).append(": ").append(responseCount).append("\n\n"); 
				}
				buffer.append("Pending: ").append(_eventObj.countPollResponses("")).append("\n\n"); 
			}
		}
		
		buffer.append(getString(R.string.ser_email_footer));
		
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, buffer.toString());
		startActivity(Intent.createChooser(emailIntent, "Send mail..."));
	}
	
	/**
	 * Runs createEvent off the UI thread. The progress dialog is hidden in the finally block on
	 * both success and failure.
	 */
	private void saveEvent(final Event event) {
		displayProgressDialog(getString(R.string.msg_creating_event), false);
		final Events eventsApi = _context.getEventsApi();
		Thread bg = new Thread(new Runnable() {
			@Override
			public void run() {
                try {
					eventsApi.createEvent(event);
					showMessage(getString(R.string.msg_event_created));
                }
                catch (ApiException e) {
                	e.printStackTrace();
                	_mlog.log(MLog.ERROR, e.getMessage());
                	showMessage(getString(R.string.msg_event_duplicate_failed));
                }
                finally {
                	hideProgDialog();
                }
			}
		});
		bg.start();
	}

	/**
	 * Before sending, each mobile recipient's number is checked against the local EventMessages
	 * store for a conflicting message with this event's possible answers. If any conflicts are
	 * found, ConflictViewAct is opened instead of sending. If the recipient lookup throws, the
	 * conflict list stays empty and the send goes ahead.
	 */
	private void sendEvent(final Event event) {
		Thread bg = new Thread(new Runnable() {
			@Override
			public void run() {
                try {
            		ArrayList<EventMessage> msgList = new ArrayList<EventMessage>();
                    EventMessage msg;
                    try {
						Target recipients = eventsApi.getMobRecipients(event.getId());
						String possibleResponses = event.getPossibleAnswers();
						
						EventMessages eventMsgs = _context.getEventMessagesDb();
						for (Contact recipient: recipients.getContacts()) {
							msg = eventMsgs.getConflictingMessage(recipient.getMob_no(), possibleResponses, event.getId());
							if (msg != null) {
								msgList.add(msg);
							}
						}
					}
                    catch (ApiException e) {
                    	_mlog.log(MLog.ERROR, e.getMessage());
					}
                    if (msgList.size() == 0) {
						// Only after a successful send is the user object refreshed and the
						// lite-account limit checked, so the warning reflects the sends left after
						// this one.
						eventsApi.sendEvent(event);
						updateUserObj();
						showEventLimitWarning();
                    }    
                    else {
                    	Intent intent = new Intent(_context, ConflictViewAct.class);
                    	intent.putExtra("event_obj", event);
                    	intent.putParcelableArrayListExtra("conflict_msgs", msgList);
                    	startActivity(intent);
                    }
                }
                catch (ApiException e) {
                	e.printStackTrace();
                	_mlog.log(MLog.ERROR, e.getMessage());
                	// Error code -100 gets a generic client-error text. Any other code shows the
                	// API's own message.
                	if (e.getErrorCode() != -100) {
                		showMessage(e.getMessage());                		
                	}
                	else {
                		showMessage(getString(R.string.msg_client_error));
                	}
                }
                finally {
                	hideProgDialog();
                }
			}
		});
		bg.start();
	}
 	
	/**
	 * Warns only lite_account users who have 4 or fewer sends left. The count picks the plural
	 * form and also fills it, so 1 and 3 can read differently.
	 */
	private void showEventLimitWarning() {
		User user = _context.getUserObj();
		if (user.getAccountType().equals("lite_account")) {
			if (user.getSendsLeft() <= 4) {
				Resources res = getResources();
				String warningMessage = res.getQuantityString(R.plurals.msg_event_sends_left, user.getSendsLeft(), user.getSendsLeft());
				showMessage(warningMessage);
			}
		}
	}

	/**
	 * One poll grid cell: an option label and its response count.
	 */
	private class PollOption {
		public String name;
		public int value;
		
		public PollOption(String optionName, int optionValue) {
			name = optionName;
			value = optionValue;
		}
	}
	
	/**
	 * Grid adapter that reuses convertView when the grid passes one and otherwise inflates
	 * poll_result_option. It fills in the option name and count for each position.
	 */
	private class PollAdapter extends ArrayAdapter<PollOption> {
		private ArrayList<PollOption> items;

		public PollAdapter(Context context, int textViewResourceId, ArrayList<PollOption> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater li = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = li.inflate(R.layout.poll_result_option, null);
			}
			PollOption item = items.get(position);
			if (item != null) {
				TextView pollOption = (TextView) v.findViewById(R.id.poll_option_name);
				if (pollOption != null) {
					pollOption.setText(item.name);
				}
				TextView optionValue = (TextView) v.findViewById(R.id.poll_option_count);
				if (optionValue != null) {
					optionValue.setText(Integer.toString(item.value));
				}
			}
			return v;
		}
	}

	/**
	 * Deletes the event on a background thread and closes this screen only if the API call
	 * succeeds. On failure the error is only logged, and the progress dialog is hidden in both
	 * cases.
	 */
	public void deleteEvent(final Event event) {
		Thread bg = new Thread(new Runnable() {
			@Override
			public void run() {
                try {
					eventsApi.deleteEvent(event);
					finish();
                }
                catch (ApiException e) {
                	e.printStackTrace();
                	_mlog.log(MLog.ERROR, e.getMessage());
                }
                finally {
                	hideProgDialog();
                }
			}
		});
		bg.start();
	}
	
	/**
	 * The loading steps are nested so that only getEvent is required. A failure in
	 * updateEventRecipients, getMobRecipients or the log fetches is logged and the load continues.
	 * If getEvent throws, the outer catch skips the view update, so the old layout stays. Any
	 * field whose fetch failed keeps its previous value.
	 */
	private void loadData() {
		displayProgressDialog(getString(R.string.msg_loading_event, false));
		final EventLogs logsApi = _context.getEventLogsApi();
		Thread bg = new Thread(new Runnable() {
			@Override
			public void run() {
                try {
                	try {
                		eventsApi.updateEventRecipients();
                	}
                	catch (ApiException e) {
                    	e.printStackTrace();
                    	_mlog.log(MLog.ERROR, e.getMessage());
                    	showMessage(getString(R.string.msg_event_update_failed));
                    }
					_eventObj = eventsApi.getEvent(_eventId);
					try {
						recipients = eventsApi.getMobRecipients(_eventObj.getId());
					}
	                catch (ApiException e) {
	                	_mlog.log(MLog.ERROR, e.getMessage());
	                }
	                try {
	                	_logList = logsApi.getEventLogs(_eventId);
	                	_responseLogList = eventsApi.getChangedResponses(_eventId);
	                }
	                catch (ApiException e) {
	                	e.printStackTrace();
	                	_mlog.log(MLog.ERROR, e.getMessage());
	                }
					
	                Gson gson = new Gson();
	                String eventJson = gson.toJson(_eventObj);
	                // Logs the whole event as JSON at debug level.
	                _mlog.log(MLog.DEBUG, eventJson);
					// The view is chosen by the event type string, and an event with a null or
					// other type shows no view at all. Both runnables touch views, so they are
					// posted with runOnUiThread rather than run on this thread.
					if (_eventObj.getType() != null && _eventObj.getType().equals("question_type")) {
						runOnUiThread(updateViewQuestion);
					}
					else if (_eventObj.getType() != null && _eventObj.getType().equals("poll_type")) {
						// Counts are taken here on the background thread. Example: options
						// ["A","B","C"] with 2, 0 and 5 matching responses give cells A:2, B:0 and
						// C:5.
						pollResult = new ArrayList<PollOption>();
						ArrayList<String> pollOptions = _eventObj.getPoll().getOptions();
						for (int i=0; i<pollOptions.size(); i++) {
							String option = pollOptions.get(i);
							int count = _eventObj.getFilteredPollResponses(option).size();
							pollResult.add(new PollOption(option, count));
						}
						runOnUiThread(updateViewPoll);
					}
                }
                catch (ApiException e) {
                	e.printStackTrace();
                	_mlog.log(MLog.ERROR, "k" + e.getMessage());
                }
                finally {
                	hideProgDialog();
                }
			}
		});
		bg.start();
	}

	/**
	 * Shows the resend label once the event's message has been sent, and the send label before
	 * that.
	 */
	private void updateSendButton() {
		Button sendEvent = (Button) findViewById(R.id.btn_send_event);
		if (_eventObj.isMsgsent()) {
			sendEvent.setText(getString(R.string.btn_resend_event));
		}
		else {
			sendEvent.setText(getString(R.string.btn_send_event));
		}
	}
	
	private void startNotifications() {
        // A null log list, which is what a failed log fetch leaves on the first load, counts as
        // nothing to view. The "!" label marks the log button until the layout is rebuilt.
        animateViewLogBtn = _logList != null && (EventLogs.anyLogsToView(_logList) || _eventObj.anyIRtoView());
        if(animateViewLogBtn) {
            Button viewLogBtn = (Button) findViewById(R.id.eventLogBtn);
            if (viewLogBtn != null) {
                viewLogBtn.setText("!");
            }
        }
        
        animateViewChangedResponsesBtn = checkForNewChangedResponses(_responseLogList);
        
        if (animateViewLogBtn || animateViewChangedResponsesBtn) {
            _mlog.log(MLog.DEBUG, "starting animations and beeps");
            // Both view runnables call this method, so each reload calls start() again on the same
            // timer.
            btnAnimationTimer.start();
        }
	}
	
  	/**
  	 * Only the event-log button gets the scale animation here. The animation is loaded fresh on
  	 * every tick.
  	 */
  	private void playBtnAnimation(boolean playViewLogBtn, boolean playCrBtn) {
  		Animation animation = AnimationUtils.loadAnimation(this, R.anim.scale);
  		animation.reset();

  		if (playViewLogBtn) {
  			Button btnVL = (Button) findViewById(R.id.eventLogBtn);
  			if (btnVL != null) {
  				btnVL.startAnimation(animation);
  			}
  		}
	}
	
    /**
     * Builds the beep player on first use from the raw beep resource, on the ring stream and
     * without looping. prepare() is synchronous, so the player is ready to start when this
     * returns. If an exception occurs after the player is constructed, the field keeps that
     * player, and a later start() can throw the IllegalStateException that onTick catches.
     */
    private MediaPlayer getBeepPlayer() {
        if (beepPlayer == null) {
            try {
                AssetFileDescriptor afd = getResources().openRawResourceFd(R.raw.beep);
                if (afd != null) {
                    beepPlayer = new MediaPlayer();
                    beepPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    afd.close();
                    beepPlayer.setAudioStreamType(AudioManager.STREAM_RING);
                    beepPlayer.prepare();
                    beepPlayer.setLooping(false);
                }
            }
            catch (Exception e) {
            	_mlog.log(MLog.ERROR, e.getMessage());
                e.printStackTrace();
            }
        }
        return beepPlayer;
    }

    /**
     * Returns true at the first changed response not yet marked viewed. A null or empty list gives
     * false.
     */
    private boolean checkForNewChangedResponses(ArrayList<ResponseLog> responseLogList) {
        if (responseLogList != null) {
            for (ResponseLog rlog: responseLogList) {
                if (!rlog.isViewed()) {
                    return true;
                }
            }
        }
        return false;
    }
}
