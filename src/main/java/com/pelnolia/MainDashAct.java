/*
 * Runs the main dashboard screen. It greets the logged-in user and shows a random tip, or a tip
 * dialog when the layout asks for one. Buttons and menu items start the other screens or open
 * small info popups. Long work runs on background threads: logging out, refreshing event
 * recipients and flushing logged SMS replies from the phone inbox. Each thread ends in a finally
 * block that restores the UI, either by enabling the pressed button again or by hiding the
 * progress dialog. Each start also cleans old event messages, tells lite accounts how many sends
 * remain, and opens the location page while no default country code is stored.
 */
package com.pelnolia;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pelnolia.api.Events;
import com.pelnolia.apiv2.ApiException;
import com.pelnolia.apiv2.Auth;
import com.pelnolia.core.AppTip;
import com.pelnolia.core.SmsReply;
import com.pelnolia.core.User;
import com.pelnolia.db.DbException;
import com.pelnolia.db.EventMessages;
import com.pelnolia.db.SmsReplyDb;
import com.pelnolia.util.MLog;
import com.pelnolia.util.SmsInbox;
import com.pelnolia.util.TopTips;

import java.util.ArrayList;

public class MainDashAct extends MyActivity{

    /**
     * Holds the most recently opened info popup so onPopupClose can dismiss it; each
     * onClick...Info handler replaces it with its new popup.
     */
    private PopupWindow _pw = null;
    /**
     * Created by the first showTopTipsDialog call and reused on later calls; onPause dismisses it.
     */
    private TopTipsDialog ttDialog = null;
    /** The update button a tap disabled; refresh enables it again when its thread ends. */
    private View _updateBtn = null;

	@Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

        // The layout must be set before showWelcomeMessage, which looks up its text view in it.
        setContentView(R.layout.main_dash);

        showWelcomeMessage(R.id.welcomeMessage);

    }

	@Override
	public void onStart() {
		// Everything below runs on every start, so cleaning, the tip, the sends message and the
		// location check repeat each time the screen comes back to the foreground.
		super.onStart();

		// clean up old event messages
		EventMessages db = _context.getEventMessagesDb();
		// A failed clean is logged as an error, and the rest of onStart still runs.
		try {
			db.clean();
		} catch (DbException e) {
			_mlog.log(MLog.ERROR, e.getMessage());
		}

        showRandomTip();

        TextView showTipsDialog = (TextView)findViewById(R.id.show_toptips_dialog);
        // A text view in the layout works as a flag: the tip dialog opens only when that view
        // exists and its text is exactly "yes".
        if(showTipsDialog != null && showTipsDialog.getText().equals("yes")) {
            showTopTipsDialog();
        }

        User userObj = _context.getUserObj();
        // Only lite accounts get this message, built as pre string, space, count, space, post
        // string; with 3 sends left it reads "<pre> 3 <post>".
        if(userObj != null && userObj.getAccountType().equals("lite_account")) {
            StringBuilder strBuilder = new StringBuilder();
            strBuilder.append(getString(R.string.msg_events_left_pre)).append(" ");
            strBuilder.append( userObj.getSendsLeft() ).append(" ");
            strBuilder.append(getString(R.string.msg_events_left_post));
            showMessage(strBuilder.toString());
        }
        _mlog.log(MLog.DEBUG, "calling go to edit location page");
        // Called last, so when no country code is stored the location page opens on top of the
        // dashboard after the steps above have run.
        goToEditLocationPage();


	}

    @Override
    public void onPause() {
        super.onPause();

        // Both dialogs are dismissed when the screen pauses; the tip dialog object itself is kept
        // for reuse.
        if(ttDialog != null)
            ttDialog.dismiss();
        if(_progressDialog != null)
            _progressDialog.dismiss();

    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.main_dash, menu);
		
		return super.onCreateOptionsMenu(menu);
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        // Each item handled here returns true; any other item goes to the superclass, whose answer
        // is returned.
        boolean result = false;
		switch(item.getItemId()) {
			case R.id.main_dash_refresh_menu:
				refresh();
				result = true;
				break;
            case R.id.debug_menu:
                Intent intent = new Intent(_context, DebugAct.class);
                startActivity(intent);
                result = true;
                break;
            case R.id.ad_test:
                Intent adTestIntent = new Intent(_context, ParcelTestSrcAct.class);
                startActivity(adTestIntent);
                result = true;
                break;
			default:
				result = super.onOptionsItemSelected(item);
		}
        return result;
	}
	
	public void onClickLogout(View btn) {
		// Disabled so a second logout cannot start while the request runs; updateView enables it
		// again when the thread ends, whatever the outcome.
		btn.setEnabled(false);
		logOut();
	}
	
	public void onClickContacts(View btn) {
		Intent intent = new Intent(_context, ContactsAct.class);
		startActivity(intent);
	}
	
	public void onClickCreateInfo(View btn) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		// The popup is 200 by 300 pixels, focusable and centred over the scroll view; the other
		// info handlers repeat this with their own layout.
		_pw = new PopupWindow(inflater.inflate(R.layout.create_event_info, null, false),200, 300, true);
		_pw.showAtLocation((View) findViewById(R.id.main_dash_scrollview), Gravity.CENTER, 0, 0); 
	}
	
	public void onClickListInfo(View btn) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		_pw = new PopupWindow(inflater.inflate(R.layout.list_event_info, null, false),200, 300, true);
		_pw.showAtLocation((View) findViewById(R.id.main_dash_scrollview), Gravity.CENTER, 0, 0); 
	}
	
	public void onClickTargetsInfo(View btn) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		_pw = new PopupWindow(inflater.inflate(R.layout.targets_info, null, false),200, 300, true);
		_pw.showAtLocation((View) findViewById(R.id.main_dash_scrollview), Gravity.CENTER, 0, 0); 
	}
	
	public void onClickAccountInfo(View btn) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		_pw = new PopupWindow(inflater.inflate(R.layout.account_info, null, false),200, 300, true);
		_pw.showAtLocation((View) findViewById(R.id.main_dash_scrollview), Gravity.CENTER, 0, 0); 
	}
	
	public void onClickUpdateInfo(View btn) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		_pw = new PopupWindow(inflater.inflate(R.layout.update_info, null, false),200, 300, true);
		_pw.showAtLocation((View) findViewById(R.id.main_dash_scrollview), Gravity.CENTER, 0, 0); 
	}
	
	public void onClickFlushInfo(View btn) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		_pw = new PopupWindow(inflater.inflate(R.layout.flush_info, null, false),200, 300, true);
		_pw.showAtLocation((View) findViewById(R.id.main_dash_scrollview), Gravity.CENTER, 0, 0); 
	}
		
	public void onPopupClose(View btn) {
		// Does nothing when no popup has been opened yet.
		if (_pw!=null) {
			_pw.dismiss();	
		}
	}

    /**
     * A text tip shows the text view with the tip's resource and hides the image. An image tip
     * does the reverse. A tip of any other type leaves both views untouched, and views missing
     * from the layout are skipped.
     */
    private void showRandomTip() {
        AppTip tip = TopTips.getInstance().getRandomTip();
        TextView infoTextBox = (TextView)findViewById(R.id.info_box_textfield);
        ImageView imageHolder = (ImageView)findViewById(R.id.info_box_image_holder);
        if(tip.getType() == AppTip.TEXT_TYPE) {
            if(infoTextBox != null) {
                infoTextBox.setVisibility(View.VISIBLE);
                infoTextBox.setText(tip.getResourceId());
            }
            if(imageHolder != null) {
                imageHolder.setVisibility(View.GONE);
            }
        } else if(tip.getType() == AppTip.IMAGE_TYPE) {
            if(imageHolder != null) {
                imageHolder.setVisibility(View.VISIBLE);
                imageHolder.setImageResource(tip.getResourceId());
            }
            if(infoTextBox != null) {
                infoTextBox.setVisibility(View.GONE);
            }
        }
    }


	/*
	 * Logout Methods
	 */
	
	private void logOut() {
		final Auth apiAuth = _context.getAuthApi();
		// The logout request goes over the network, so it runs on its own thread rather than the
		// UI thread.
		Thread bg = new Thread(new Runnable(){
			public void run() {
				try {
					// Only a logout the API confirms clears the session and opens the login
					// screen; FLAG_ACTIVITY_CLEAR_TOP closes activities above a login activity
					// already in the task.
					if(apiAuth.logout(_context.getApiKey())) {
						_context.clearSession();
						
						Intent login = new Intent(MainDashAct.this, main.class);
						login.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(login);
				
					}
				} catch (ApiException e) {
					e.printStackTrace();
					_mlog.log(MLog.ERROR, e.getMessage());
				} 
				finally {
					// Views may only be touched on the UI thread, hence runOnUiThread. The finally
					// block runs it after a confirmed logout, a refused one and an ApiException
					// alike.
					runOnUiThread(updateView);
				}
			}
		});
		bg.start();
	}
	
	private Runnable updateView = new Runnable(){
    	public void run(){
    		findViewById(R.id.logout_btn).setEnabled(true);
    	}
    };


    public void onClickListEvents(View btn) {
		Intent eventListIntent = new Intent(_context, EventListAct.class);
		startActivity(eventListIntent);
	}
	
	public void onClickCreateEvent(View btn) {
		Intent createEventIntent = new Intent(_context, CreateEventWAct.class);
		startActivity(createEventIntent);
	}
	
	public void onClickTargets(View btn) {
		Intent intent = new Intent(_context, TargetsAct.class);
		startActivity(intent);
	}

    public void onClickAccount(View btn) {
		Intent intent = new Intent(_context, AccountViewAct.class);
		startActivity(intent);
	}


	public void refresh() {
		// Shows a progress dialog, then asks the events API to update event recipients on a
		// background thread. Whether or not the call fails, the dialog is hidden and the update
		// button enabled again.
		displayProgressDialog(getString(R.string.msg_updating_response), false);
		
		final Events eventsApi = _context.getEventsApi();
		
		Thread bg = new Thread(new Runnable(){
			public void run() {
				try {
					eventsApi.updateEventRecipients();
				} catch (com.pelnolia.api.ApiException e) {
					e.printStackTrace();
					_mlog.log(MLog.ERROR, e.getMessage());
				}
				finally {
					hideProgDialog();
					runOnUiThread(enableUpdate);
				}
			}
		});
		bg.start();	
	}

	private Runnable enableUpdate = new Runnable(){
		public void run(){
			// _updateBtn stays null until update has been pressed, so a menu refresh before that
			// has no button to enable.
			if(_updateBtn != null)
				_updateBtn.setEnabled(true);
		}
	};
	
	public void exitDialog(View btn) {
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Not cancelable: the dialog closes only through Yes, which finishes the activity, or No,
		// which cancels the dialog.
		builder.setMessage("Are you sure you want to exit? Your progress will not be saved!!!")
		.setCancelable(false)
		.setPositiveButton(getString(R.string.btn_yes), new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialog, int id) {
	    		finish();
	        }
		})
		.setNegativeButton(getString(R.string.btn_no), new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int id) {
	        	dialog.cancel();
	        }
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

    public void update(View btn) {
        // disable button now.
        btn.setEnabled(false);
        // Stored before refresh starts so that enableUpdate, run when the refresh thread finishes,
        // can enable this button again.
        _updateBtn = btn;
        refresh();
    }

    public void flushInbox(View btn) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Nothing is deleted until the user confirms; Yes shows the progress dialog and starts
        // cleanInbox, whose thread hides it again.
        builder.setMessage(getString(R.string.msg_confirm_flush))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.btn_yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // and we clean up the SMS database
                        displayProgressDialog(getString(R.string.msg_flushing_inbox), false);
                        cleanInbox();
                    }
                })
                .setNegativeButton(getString(R.string.btn_no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();

    }
    protected void goToEditLocationPage() {
        // if the default country code has not been set yet the go to set that page.
        SharedPreferences settings = getSharedPreferences("MkLoopPrefsFile", MODE_PRIVATE);
        String defaultCountryCode = settings.getString("pelnolia.default_country_code_key", null);

        if(defaultCountryCode == null) {
            Intent intent = new Intent(this, EditLocationAct.class);
            startActivity(intent);
        }
    }


    /* removing all previous messages from the inbox that have already been logged */
    private void cleanInbox() {

        // Each stored reply is deleted from the phone inbox by number, receive date and text. Its
        // database row is removed only when the inbox deletion succeeded, so a reply left in the
        // inbox also stays in the database. A DbException ends the remaining deletions, and the
        // finally block hides the dialog opened by flushInbox.
        Thread bg = new Thread(new Runnable(){
            public void run() {
                try {
                    SmsInbox inbox = _context.getSmsInbox();
                    SmsReplyDb smsReplyDb = _context.getSmsReplyDb();
                    ArrayList<SmsReply> replyList  = smsReplyDb.getAllSmsReplies();

                    for(SmsReply reply :replyList) {
                        if( inbox.deleteMessage(reply.getMobNo(), reply.getDateReceived(), reply.getSms()) ) {
                            // delete the smsReply from the db as well
                            smsReplyDb.deleteSmsReply(reply);
                        } else {
                            _mlog.log(MLog.ERROR, "SMS not deleted from inbox");
                        }
                    }
                } catch (DbException e) {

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
     * Sets "<welcome label> <full name>"; without a user object nothing is set, and the layout
     * keeps its own text.
     */
    private void showWelcomeMessage(int resource) {
        TextView welcome = (TextView) findViewById(resource);
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append(getString(R.string.lbl_welcome)).append(" ");
        User userObj = _context.getUserObj();
        if(userObj != null) {
            strBuilder.append(userObj.getFullName());
            if(welcome != null) {
                welcome.setText(strBuilder.toString());
            }
        }
    }

    private void showTopTipsDialog() {
        // The dialog is reused but gets a fresh random tip on each call. It makes the same
        // text-or-image choice as showRandomTip, with the views looked up in the dialog's own
        // layout.
        if(ttDialog == null) {
            ttDialog = new TopTipsDialog(this);
        }
        ttDialog.setCancelable(true);

        AppTip tip = TopTips.getInstance().getRandomTip();
        TextView infoTextBox = (TextView)ttDialog.findViewById(R.id.info_box_textfield);
        ImageView imageHolder = (ImageView)ttDialog.findViewById(R.id.info_box_image_holder);
        if(tip.getType() == AppTip.TEXT_TYPE) {
            if(infoTextBox != null) {
                infoTextBox.setVisibility(View.VISIBLE);
                infoTextBox.setText(tip.getResourceId());
            }
            if(imageHolder != null) {
                imageHolder.setVisibility(View.GONE);
            }
        } else if(tip.getType() == AppTip.IMAGE_TYPE) {
            if(imageHolder != null) {
                imageHolder.setVisibility(View.VISIBLE);
                imageHolder.setImageResource(tip.getResourceId());
            }
            if(infoTextBox != null) {
                infoTextBox.setVisibility(View.GONE);
            }
        }

        ttDialog.show();
    }

    /**
     * Borderless dialog without a title bar; requestWindowFeature must come before setContentView,
     * which is why the constructor calls them in this order.
     */
    private class TopTipsDialog extends Dialog {

        public TopTipsDialog(Context context) {
            super(context, R.style.BorderlessCustomDialog);
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);
            this.setContentView(R.layout.toptips_dialog);
        }

    }


}
