/*
 * Base activity that the app's screens extend for session checks, ad banners, a progress dialog,
 * popups, alerts and toasts. On create it caches the application object and logger. On start it
 * sends the user to the main activity when no API key is stored, then tries to add a banner. The
 * progress dialog is shared between displayProgressDialog, hideProgDialog, the delayedDismiss
 * runnable and _pdHandler: each show records dialogStartTime and cancels any pending dismissal,
 * and a delayed hide keeps the dialog up until DIALOG_DELAY ms after that time. Shows and hides
 * are posted through runOnUiThread, so worker threads may call them.
 */
package com.pelnolia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.pelnolia.apiv2.AccountApi;
import com.pelnolia.apiv2.ApiException;
import com.pelnolia.core.User;
import com.pelnolia.util.MLog;

import java.util.Date;

abstract public class MyActivity extends Activity {

	/**
	 * Size used only when the popup window is first built; displayPopup then resizes it to the
	 * requested width and height before showing.
	 */
	protected int popupWidth=300, popupHeight=200;
	protected CustomDialog _progressDialog = null;
	protected PopupWindow _pw = null;
	protected MLog _mlog;
	protected MkLoopApp _context;
	/**
	 * Set on the UI thread at every show; hideProgDialog measures elapsed display time from it,
	 * and while it is null a hide dismisses at once.
	 */
	protected Date dialogStartTime = null;
	/**
	 * Minimum time in milliseconds the progress dialog stays visible when it is hidden through a
	 * delayed hide.
	 */
	public static final int DIALOG_DELAY = 1000;
	/**
	 * Created on the first delayed hide and kept so later shows, hides and onPause can cancel the pending
	 * dismissal.
	 */
	protected Handler _pdHandler=null;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);      
        _context = (MkLoopApp) this.getApplicationContext();
        _mlog = MLog.getInstance();
    }
	
	public void onStart(){
		super.onStart();
        // An empty key counts the same as a missing one; displayAds still runs afterwards, because
        // the redirect only starts another activity.
        if(_context.getApiKey()==null || _context.getApiKey().length()==0)
        	redirectToLogin();
        displayAds();
	}
	
	public void onPause(){
		// onPause runs on the UI thread, so the posted hide runs at once and dismisses without
		// delay; the pending callback is then cancelled so no dismissal fires while paused.
		hideProgDialog(0);
		if(_pdHandler!=null)
			_pdHandler.removeCallbacks(delayedDismiss);
		super.onPause();
	}
	
	/**
	 * One PopupWindow is reused for every call: later calls only swap its content, and the size is
	 * set only when it differs. The window is created focusable (last constructor argument true).
	 */
	public void displayPopup(View content, int width, int height, View parent, int gravity, int x, int y){
		if(_pw==null)
			_pw =  new PopupWindow(content, popupWidth, popupHeight, true);
		else
			_pw.setContentView(content);
		if(_pw.getWidth()!=width)
			_pw.setWidth(width);
		if(_pw.getHeight()!=height)
			_pw.setHeight(height);
        _pw.showAtLocation(parent, gravity, x, y);
	}
	
	public void displayProgressDialog(String message, boolean cancelable){
		final boolean cncbl=cancelable;
		final String message_tmp=message;
		Runnable rn=new Runnable(){
			public void run(){
				Context mContext=MyActivity.this;
				// The dialog is built once per activity and reused; later calls only change its
				// cancelable flag and message.
				if(_progressDialog==null){
					_progressDialog=new CustomDialog(mContext, R.style.BorderlessCustomDialog);
				}
				_progressDialog.setCancelable(cncbl);
				_progressDialog.setMessage(message_tmp);
				_progressDialog.show();
				// A delayed dismissal still pending from an earlier hide must not close this showing.
				if(_pdHandler!=null)
					_pdHandler.removeCallbacks(delayedDismiss);
				
				// Start of the minimum-display window, e.g. a hide 300 ms after this waits another
				// 700 ms before dismissing.
				dialogStartTime = new Date();
				_mlog.log(MLog.DEBUG, "Dialog created:" + Long.toString(dialogStartTime.getTime()));
			}
		};
		runOnUiThread(rn);
	}
	public void displayProgressDialog(String message){
		displayProgressDialog(message, true);
	}
	
	/**
	 * Hide that applies the minimum display time.
	 */
	public void hideProgDialog(){
		hideProgDialog(DIALOG_DELAY);
	}
	
	// Dismisses the dialog after the minimum display time has elapsed
	private Runnable delayedDismiss = new Runnable(){
		public void run(){
			if(_progressDialog!=null)
			{
				_progressDialog.dismiss();
				_mlog.log(MLog.DEBUG, "Dialog closed:" + Long.toString( new Date().getTime()));
			}
		}
	};
	
	// A non-zero delay keeps the dialog visible for at least DIALOG_DELAY ms
	public void hideProgDialog(int delay){
		 final int delay_tmp = delay;
		 Runnable rn = new Runnable(){
             public void run(){
            	 if(_progressDialog!=null){
            		// Hiding a dialog that is not showing does nothing, so no stray dismissal gets
            		// scheduled.
            		if(_progressDialog.isShowing()){
            			// Drops any earlier pending dismissal so at most one is queued.
            			if(_pdHandler!=null)
            				_pdHandler.removeCallbacks(delayedDismiss);
                 		// A delay of 0 (used by onPause and finish) or a missing start time
                 		// dismisses at once; any other delay value only selects the timed path,
                 		// and the wait itself depends only on DIALOG_DELAY.
                 		if(dialogStartTime!=null && delay_tmp!=0){
                    		Date now = new Date();
                         	Long duration = now.getTime() - dialogStartTime.getTime(); 
                         	// Example: shown at 10000 ms and hidden at 10300 ms gives a duration
                         	// of 300, so dismissal is posted 700 ms later; hidden at 11200 ms
                         	// gives 1200 and dismisses now.
                         	if(duration < DIALOG_DELAY)
                         	{
                         		_mlog.log(MLog.DEBUG, "Dialog delayed:" + Long.toString( new Date().getTime()));
                         		// A new Handler is created on the UI thread for each delayed hide
                         		// and kept in the field so later shows, hides and onPause can
                         		// cancel it.
                         		_pdHandler = new Handler();
                         		_pdHandler.postDelayed(delayedDismiss, DIALOG_DELAY - duration);
                         	}
                         	else
                         	{
                         		_progressDialog.dismiss();
                         		_mlog.log(MLog.DEBUG, "Dialog closed:" + Long.toString( new Date().getTime()));
                         	}
                     	}
                     	else
                     		_progressDialog.dismiss();
            		}
            	 }
             }
         };
         runOnUiThread(rn);
	}
	
	/**
	 * Asks for confirmation before going to the main dashboard; because the dialog is not
	 * cancelable, only its buttons close it.
	 */
	public void gotoMaindashDialog(View btn){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setMessage(getString(R.string.msg_goto_maindash))
	           .setCancelable(false)
	           .setPositiveButton(getString(R.string.btn_yes), new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	            	   gotoMainDash();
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
	
	/**
	 * View-argument form for use as a layout onClick handler.
	 */
	public void gotoMainDash(View btn){
		gotoMainDash();
	}
	
	protected void displayAds()
	{
		User user = _context.getUserObj();
		// A null user object gets no ad; any account type other than "gold_account" gets a banner.
		if(user!=null && !user.getAccountType().equals("gold_account"))
		{
			RelativeLayout layout = (RelativeLayout)findViewById(R.id.adbanner_layout);
			// onStart calls this on every start; the banner is added only while the layout holds none.
			if(layout!=null && layout.getChildCount()==0)
			{
				_mlog.log(MLog.DEBUG, "Ad layout found");
				AdView adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID" );
				layout.addView(adView);
				AdRequest adRequest = new AdRequest();
				adView.loadAd(adRequest);
			}
			else if(layout==null)
				_mlog.log(MLog.ERROR, "Ad layout not found");
			// Logged for every non-gold user, whether or not a banner was added this time.
			_mlog.log(MLog.DEBUG, "User account is not gold");
		}
		else if(user!=null)
			_mlog.log(MLog.DEBUG, "User account is gold");
		else
			_mlog.log(MLog.ERROR, "User object null");
	}

	protected void gotoMainDash(){
		Intent main = new Intent(_context, MainDashAct.class);
		// If the dashboard is already in the task, the activities above it are cleared and it
		// comes to the front instead of a new copy being stacked.
		main.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(main);
	}
	
	protected void showAlert(String message){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setMessage(message)
	           .setCancelable(false)
	           .setNeutralButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	                    dialog.cancel();
	               }
	           });
	    AlertDialog alert = builder.create();
	    alert.show();
	}  
	
	/**
	 * Posted to the UI thread, so worker threads may call it; the message goes into the toast_text
	 * view of the custom layout, shown centred vertically for the long duration.
	 */
	public void showMessage(String message){
		final String message_tmp=message;
		Runnable rn=new Runnable(){
			public void run(){
				LayoutInflater inflater = getLayoutInflater();
				View layout = inflater.inflate(R.layout.custom_toast_layout,
				                               (ViewGroup) findViewById(R.id.toast_layout_root));

				TextView text = (TextView) layout.findViewById(R.id.toast_text);
				text.setText(message_tmp);
				

				Toast toast = new Toast(getApplicationContext());
				toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
				toast.setDuration(Toast.LENGTH_LONG);
				toast.setView(layout);
				toast.show();
			}
		};
		runOnUiThread(rn);
	}
	
	public void goBackBtn(View btn){
		finish();
	}
	
	public void goBackDialog(View btn){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setMessage(getString(R.string.msg_goBack))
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
	
	/**
	 * Dismisses the progress dialog immediately, skipping the minimum display time, before the
	 * activity finishes.
	 */
	public void finish(){
		hideProgDialog(0);
		super.finish();
	}
	
	protected void redirectToLogin() {
    	// Exact class comparison: only the main activity itself is exempt, so it does not start
    	// itself again from its own onStart.
    	if(!this.getClass().equals(main.class))
    	{
    		Intent intent = new Intent (_context, main.class);
    		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		startActivity(intent);
    	}
		
	}
	
	/**
	 * Fetches account details and stores them on the application object, where displayAds reads
	 * them; on ApiException the stored user stays as it was and the error is logged.
	 */
	protected void updateUserObj(){
		AccountApi api = _context.getAccountApi();
		try{
		User userObj = api.getDetails();
		_context.setUserObj(userObj);
		}catch(ApiException e){
			_mlog.log(MLog.ERROR, e.getMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * Replaces a leading 0 with the stored country code, e.g. with code "44", "0123" becomes
	 * "44123"; null, empty and numbers not starting with 0 are returned unchanged.
	 */
	protected String formatMobno(final String mobNo){
		String mobNoFull=mobNo;
		if(mobNo!=null && !mobNo.equals("")){
			if(mobNo.charAt(0)=='0')
				mobNoFull=getCountryCode()+mobNo.substring(1);
				
		}
		return mobNoFull;
	}
	
	protected String getCountryCode(){
		// Reads the preferred code from the app's private preferences file, falling back to
		// MkLoopApp.DEFAULT_COUNTRY_CODE when none is saved.
		SharedPreferences settings = getSharedPreferences("MkLoopPrefsFile", MODE_PRIVATE);
		return settings.getString("pelnolia.default_country_code_key",  MkLoopApp.DEFAULT_COUNTRY_CODE);
	}
	
	
}
