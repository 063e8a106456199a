/*
 * Walks the user through creating an event one screen at a time inside this single activity,
 * swapping layouts with setContentView instead of starting new activities, while one shared Event
 * object collects the title, type, question or poll, signature, email and SMS choices. The title
 * is first checked against the server on a background thread, and the event type screen appears
 * only if the title is free. After the question or poll path, the user goes through the email and
 * SMS screens. An OK result from EventTimeLimitAct triggers the server call that creates the
 * event, and then SelectTargetsAct is opened with the finished event.
 */
package com.pelnolia;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnolia.api.ApiException;
import com.pelnolia.api.Events;
import com.pelnolia.core.Event;
import com.pelnolia.core.Poll;
import com.pelnolia.util.MLog;

public class CreateEventWAct extends MyActivity {

    /**
     * Upper bound on rows in the poll options container; addAnotherOption compares the child count
     * against it, so once 8 rows exist no further row is inflated.
     */
    private static final int POLL_OPTIONS_LIMIT = 8;
    /**
     * Request codes that tell onActivityResult which child activity answered: 1 for the email
     * message screen, 2 for the time limit screen.
     */
    private static final int SET_MESSAGE_REQUEST = 1;
    private static final int SET_TIMELIMIT_REQUEST = 2;
    /**
     * Time limit stored when the time limit screen returns OK without a "time_limit" extra.
     */
    private static final int DEFAULT_TIMELIMIT = 2;
    private LayoutInflater layoutInflater; 
    /**
     * Filled in field by field as the user moves through the layouts; it is created once per
     * activity, so every screen writes into the same event that createEvent sends and gotoTargets
     * passes on.
     */
    private Event _eventObj = new Event();
    /**
     * Punctuation that isAllowed accepts in addition to letters, digits and space characters.
     */
    private static final char[] ALLOWED_CHARS = {
            '?','#','{','}','_','-'
    };
   
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ce_set_title);        
        layoutInflater = getLayoutInflater();
        // Only warns on start when no default country code is saved; the title screen stays usable
        // either way.
        showCountryCodeError();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A message result only stores the text, while a time limit result stores the limit and at
        // once creates the event, so an OK from the time limit screen is what ends the wizard;
        // cancelled results change nothing.
        if (requestCode == SET_MESSAGE_REQUEST) {
             if (resultCode == RESULT_OK) {
                 String message = data.getStringExtra("event_message");
                 _eventObj.setMessage(message);                 
             }
         } else if (requestCode == SET_TIMELIMIT_REQUEST) {
             if (resultCode == RESULT_OK) {
                 _eventObj.setTimeLimit(data.getIntExtra("time_limit", DEFAULT_TIMELIMIT));
                 // The button argument is not read by createEvent, so null can be passed here.
                 createEvent(null);
             }
         }
    }

    public void setTitle(View btn) {        
        EditText titleBox = (EditText) findViewById(R.id.ce_titleEt);        
        // Only an exactly empty string is rejected; a title made of spaces passes on to the server
        // check.
        if (titleBox.getText().toString().equals("")) {
            Toast.makeText(_context, "Title box is empty!", Toast.LENGTH_LONG).show();
        } else {
            _eventObj.setTitle(titleBox.getText().toString());
            // This progress dialog is hidden by checkEventTitle's background thread in its finally
            // block, whatever the server answers.
            displayProgressDialog(getString(R.string.msg_please_wait), false);
            checkEventTitle(_eventObj.getTitle());
        }            
    }
    
    public void selectYesnoPath(View btn) {
        setContentView(R.layout.ce_set_question);
        // The type is fixed as soon as the path is chosen, before any question text exists.
        _eventObj.setType("question_type");        
        final TextView charCounter = (TextView) findViewById(R.id.char_counter_view);
        final EditText questionBox = (EditText) findViewById(R.id.ce_3_yn_question);
         final EditText signBox = (EditText) findViewById(R.id.question_signoff_box);
        // One watcher serves both boxes and always recomputes from both fields, so a 40-character
        // question and a 10-character signoff show 50, whichever box was edited.
        TextWatcher listener = new TextWatcher() {            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                if (charCounter != null) {
                    charCounter.setText(String.valueOf(questionBox.getText().length() +
                            signBox.getText().length()));
                }
            }
        };
        questionBox.addTextChangedListener(listener);
        signBox.addTextChangedListener(listener);
    }
    
    public void insertFirstNameQuestion(View btn) {
        EditText questionBox = (EditText) findViewById(R.id.ce_3_yn_question);
        String firstNameTag = getString(R.string.firstname_tag);
        // Inserts the first name tag at the cursor of the question box, then focuses the box and
        // asks for the soft keyboard so typing can continue after the tag.
        questionBox.getText().insert(questionBox.getSelectionStart(), firstNameTag);
        questionBox.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(questionBox, InputMethodManager.SHOW_IMPLICIT);
    }
    
    public void setQuestion(View btn) {
        EditText questionBox = (EditText) findViewById(R.id.ce_3_yn_question);
        EditText signoffBox = (EditText) findViewById(R.id.question_signoff_box);
        // The text is trimmed only for this check, so a question of only spaces is rejected, but
        // the untrimmed text is what gets stored.
        if (questionBox.getText().toString().trim().length() != 0) {
            _eventObj.setQuestion(questionBox.getText().toString());
            // When the layout has no signoff box the flow moves on directly.
            if (signoffBox != null) {
                if (signoffBox.getText().toString().length() == 0) {
                    // An empty signoff asks for confirmation: Yes continues to the email/SMS
                    // screen with no signature set, No closes the dialog and leaves the user on
                    // the question screen.
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(getString(R.string.msg_signature_field_empty))
                           .setCancelable(false)
                           .setPositiveButton(getString(R.string.btn_yes), new DialogInterface.OnClickListener() {
                               public void onClick(DialogInterface dialog, int id) {
                                   setContentView(R.layout.ce_question_emailsms);
                               }
                           })
                           .setNegativeButton(getString(R.string.btn_no), new DialogInterface.OnClickListener() {
                               public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                           });
                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    _eventObj.setSignature(signoffBox.getText().toString());
                    setContentView(R.layout.ce_question_emailsms);
                }
            } else {
                setContentView(R.layout.ce_question_emailsms);
            }
        } else { 
            Toast.makeText(_context, "Question field is empty!", Toast.LENGTH_LONG).show();
        }         
    }
    
    public void questionEmail(View btn) {        
        // Marks the event for email and shows the subject screen; setEmailSubject then leads on to
        // the SMS screen.
        _eventObj.setSendEmail(true);
        setContentView(R.layout.ce_set_emailsubject);
    }
    
    public void setEmailSubject(View btn) {
        EditText emailSubject = (EditText) findViewById(R.id.ce_email_subject);
        // Same exact-empty check as the title; a subject of spaces is accepted.
        if (emailSubject.getText().toString().equals("")) {
            Toast.makeText(_context, "Title box is empty!", Toast.LENGTH_LONG).show();
        } else {
            _eventObj.setEmailSubject(emailSubject.getText().toString());
            setContentView(R.layout.ce_6_addsms);
        }
    }
    
    public void setEmailMsg(View btn) {
        // The text comes back through onActivityResult under SET_MESSAGE_REQUEST and is stored as
        // the event message.
        Intent intent = new Intent(_context, EventEmailMessageAct.class);
        startActivityForResult(intent, SET_MESSAGE_REQUEST);
    }
    
    public void questionSms(View btn) {        
        // Marks SMS sending and goes straight to the time limit screen, whose OK result creates
        // the event.
        _eventObj.setSendSms(true);
        setTimeLimit(btn);
    }
    
    public void setTimeLimit(View btn) {
        Intent intent = new Intent(this, EventTimeLimitAct.class);
        startActivityForResult(intent, SET_TIMELIMIT_REQUEST);
    }
    
    public void createEvent(View btn) {
        // The dialog is hidden in the thread's finally block, both after success and after an
        // ApiException.
        displayProgressDialog(getString(R.string.msg_creating_event));
        final Events eventsApi = _context.getEventsApi();
        Thread bg = new Thread( new Runnable() {
            public void run() {
                try {
                    // Runs off the UI thread because it is a network call; the returned id is
                    // stored on the event before the event is handed to SelectTargetsAct.
                    String eventId = eventsApi.createEvent(_eventObj);
                    _eventObj.setId(eventId);                    
                    gotoTargets();
                } catch (ApiException e) {
                    e.printStackTrace();
                    _mlog.log(MLog.ERROR, e.getMessage());
                    // On failure the event id stays unset and the user remains on the current
                    // screen with the error text.
                    showMessage(e.getMessage());
                } finally {
                    hideProgDialog();   
                }         
            }
        });
        bg.start();
    }
        
    public void gotoTargets() {
        Intent intent = new Intent(_context, SelectTargetsAct.class);
        // The whole event, id included, travels to SelectTargetsAct as the "event_object" extra.
        intent.putExtra("event_object", _eventObj);
        startActivity(intent);
    }
    
    public void selectPolleventPath(View btn) {
        setContentView(R.layout.ce_poll_question);
        _eventObj.setType("poll_type"); 
        final TextView charCounter = (TextView) findViewById(R.id.char_counter_view);
        final EditText questionBox = (EditText) findViewById(R.id.ce_poll_question);
        final EditText signBox = (EditText) findViewById(R.id.question_signoff_box);
        // Same combined counter as the question path, here over the poll question and its signoff.
        TextWatcher listener = new TextWatcher() {            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                if (charCounter != null) {
                    charCounter.setText(String.valueOf(questionBox.getText().length() +
                            signBox.getText().length()));
                }
            }
        };
        questionBox.addTextChangedListener(listener);
        signBox.addTextChangedListener(listener);
    }
    
    public void insertFirstNamePoll(View btn) {
        EditText questionBox = (EditText) findViewById(R.id.ce_poll_question);
        String firstNameTag = getString(R.string.firstname_tag);
        questionBox.getText().insert(questionBox.getSelectionStart(), firstNameTag);
        questionBox.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(questionBox, InputMethodManager.SHOW_IMPLICIT);
    }
    
    public void setPollQuestion(View btn) {
        EditText pollQuestion = (EditText) findViewById(R.id.ce_poll_question);
        EditText signoffBox = (EditText) findViewById(R.id.question_signoff_box);
        if (pollQuestion.getText().toString().trim().length() != 0) {            
            // A fresh Poll holding only the question replaces any earlier one; options are added
            // to it later by addPollOptions.
            Poll poll = new Poll(pollQuestion.getText().toString());
            _eventObj.setPoll(poll);
            // Signoff handling matches setQuestion; Yes here continues to the poll options screen
            // without a signature.
            if (signoffBox != null) {
                if (signoffBox.getText().toString().length() == 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(getString(R.string.msg_signature_field_empty))
                           .setCancelable(false)
                           .setPositiveButton(getString(R.string.btn_yes), new DialogInterface.OnClickListener() {
                               public void onClick(DialogInterface dialog, int id) {
                                   setContentView(R.layout.ce_poll_options);
                               }
                           })
                           .setNegativeButton(getString(R.string.btn_no), new DialogInterface.OnClickListener() {
                               public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                           });
                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    _eventObj.setSignature(signoffBox.getText().toString());
                    setContentView(R.layout.ce_poll_options);
                }
            } else {
                setContentView(R.layout.ce_poll_options);
            }                    
        } else {
              Toast.makeText(_context, "Poll question is empty!", Toast.LENGTH_LONG).show();
        }
    }
    
    public void addAnotherOption(View btn) {
        LinearLayout pollOptions = (LinearLayout) findViewById(R.id.ce_poll_options);
        // A row is added only when the container already holds at least one; with 3 rows a fourth
        // is inflated, with 8 the limit message is shown instead.
        if (pollOptions.getChildCount() > 0) {
            if (pollOptions.getChildCount() <  POLL_OPTIONS_LIMIT) {
                layoutInflater.inflate(R.layout.poll_option, pollOptions, true);
            }  else {
                showMessage(getString(R.string.msg_poll_limit_reached));
            }            
        }
    }
    
    public void addPollOptions(View btn) {
        LinearLayout pollOptions = (LinearLayout) findViewById(R.id.ce_poll_options);
        boolean optionsFlag = false;
        // Every child of the container is cast to EditText; each row is trimmed and kept only if
        // non-empty, so rows " Red ", "" and "Blue" add "Red" and "Blue".
        for (int i = 0; i<pollOptions.getChildCount(); i++) {
            EditText option = (EditText) pollOptions.getChildAt(i);
            if (!option.getText().toString().trim().equals("")) {
                optionsFlag = true;
                _eventObj.getPoll().addOption(option.getText().toString().trim());
            }
        }
        // At least one non-blank option is needed to reach the email/SMS screen; otherwise the
        // user stays on the options screen.
        if (optionsFlag) {
            setContentView(R.layout.ce_poll_emailsms);
        } else {
            Toast.makeText(_context, "Add atleast one option", Toast.LENGTH_LONG).show();
        }
    }
    
    public void pollEmail(View btn) {
        _eventObj.setSendEmail(true);
        setContentView(R.layout.ce_set_emailsubject_poll);
    }
    
    /**
     * Mirrors setEmailSubject for the poll path, using the poll subject field and leading to the
     * poll SMS screen.
     */
    public void setEmailSubjectPoll(View btn) {
        EditText emailSubject = (EditText) findViewById(R.id.ce_poll_email_subject);
        if (emailSubject.getText().toString().equals("")) {
            Toast.makeText(_context, "Title box is empty!", Toast.LENGTH_LONG).show();
        } else {
            _eventObj.setEmailSubject(emailSubject.getText().toString());
            setContentView(R.layout.ce_poll_addsms);
        }
    }
    
    /**
     * Asks the server off the UI thread whether the title is taken; the layout change goes through
     * runOnUiThread because views may only be changed on the UI thread, while a taken title or an
     * API error shows a message and leaves the title screen in place.
     */
    private void checkEventTitle(final String eventTitle) {
        final Events eventsApi = _context.getEventsApi();
        Thread bg = new Thread( new Runnable() {
            public void run() {
                try {
                    if (!eventsApi.isTitleInUse(eventTitle)) {
                        runOnUiThread(new Runnable() { 
                            public void run() {
                                setContentView(R.layout.ce_select_eventtype);
                            }
                        });
                    } else {
                        showMessage(getString(R.string.msg_event_title_inuse));
                    }
                } catch (ApiException e) {
                    _mlog.log(MLog.ERROR, e.getMessage());
                    e.printStackTrace();
                    showMessage(e.getMessage());
                }  finally {
                    hideProgDialog();   
                } 
            }
        });
        bg.start();
    }
        
    public void pollSms(View btn) {
        // Same as questionSms but starts the time limit screen directly; the result is handled by
        // the same SET_TIMELIMIT_REQUEST branch.
        _eventObj.setSendSms(true);
        Intent intent = new Intent(this, EventTimeLimitAct.class);
        startActivityForResult(intent, SET_TIMELIMIT_REQUEST);
    }
    
    /**
     * Every layout swap in this activity goes through this override, so displayAds runs again
     * after each screen change.
     */
    @Override
    public void setContentView (int layoutResID) {
        super.setContentView(layoutResID);
        displayAds();                
    }
    
    private void addFilters(EditText textField) {
        // Returning "" drops the whole inserted text if any character is not a letter, digit,
        // space character or one of ALLOWED_CHARS, while returning null keeps the input unchanged;
        // typing "a#b" passes, pasting "a!b" inserts nothing.
        InputFilter filter = new InputFilter() {
            public CharSequence filter(CharSequence source, int start, int end, 
                    Spanned dest, int dstart, int dend) {
                for (int i = start; i < end; ++i) {
                    if (!Character.isLetterOrDigit(source.charAt(i)) && !Character.isSpaceChar(source.charAt(i))
                            && !isAllowed(source.charAt(i))) {                        
                        return "";
                    }
                }
                return null;
            }
        };
        textField.setFilters(new InputFilter[] { filter });
    }
    
    /**
     * Linear search through ALLOWED_CHARS, stopping at the first match; any other character gives
     * false.
     */
    private boolean isAllowed(char ch) {
        boolean allowed = false;
        for (char c: ALLOWED_CHARS) {
            if (ch == c) {
                allowed = true;
                break;
            }
        }
        return allowed;
    }
    
    private void showCountryCodeError() {
        SharedPreferences prefs = getSharedPreferences("MkLoopPrefsFile", MODE_PRIVATE);
        String defaultCountryCode = prefs.getString(
                "pelnolia.default_country_code_key", null);
        // A missing key and an empty string are treated alike and both trigger the warning.
        if (defaultCountryCode == null || defaultCountryCode.length() == 0) {
            showMessage(getString(R.string.msg_default_country_code_missing));
        }
    } 
    
}
