/*
 * Gives list screens built on ListActivity the same base behaviour as MyActivity: on start it
 * redirects to the main activity when no API key is stored, then adds an ad banner for non-gold
 * users. The progress dialog, its start time, _pdHandler and delayedDismiss work together: each
 * show records the time and cancels pending dismissals, and a delayed hide keeps the dialog up
 * until DIALOG_DELAY ms after that show. Dialog shows, hides and toasts are posted with
 * runOnUiThread. An extra showAds method adds a banner with no account check.
 */
package com.pelnolia;

import android.app.AlertDialog;
import android.app.ListActivity;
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.pelnolia.core.User;
import com.pelnolia.util.MLog;

import java.util.Date;

abstract public class MyListActivity extends ListActivity {

	protected CustomDialog _progressDialog;
	protected MLog _mlog;
	protected MkLoopApp _context;
	protected Date dialogStartTime = null;
	/**
	 * Minimum visible time in milliseconds for the timed hide path.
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
        // A null or empty key triggers the redirect; displayAds still runs afterwards.
        if(_context.getApiKey()==null || _context.getApiKey().length()==0 )
        	redirectToLogin();
        displayAds();
	}
	
	public void onPause(){
		// Runs on the UI thread, so this hide dismisses at once; any queued delayed dismissal is
		// then cancelled.
		hideProgDialog(0);
		if(_pdHandler!=null)
			_pdHandler.removeCallbacks(delayedDismiss);
		super.onPause();
	}
	
	public void displayProgressDialog(String message, boolean cancelable){
		final boolean cncbl=cancelable;
		final String message_tmp=message;
		Runnable rn=new Runnable(){
			public void run(){
				Context mContext=MyListActivity.this;
				if(_progressDialog==null){
					_progressDialog=new CustomDialog(mContext, R.style.BorderlessCustomDialog);
					_progressDialog.setCancelable(cncbl);
				}
					
				// Any current showing is dismissed first, so a repeated call re-shows the same
				// dialog with the new message and a fresh start time.
				_progressDialog.dismiss();
				_progressDialog.setMessage(message_tmp);
				_progressDialog.show();
				// A delayed dismissal still pending from an earlier hide must not close this showing.
				if(_pdHandler!=null)
					_pdHandler.removeCallbacks(delayedDismiss);
				// Start of the minimum-display window, e.g. a hide 400 ms later waits a further
				// 600 ms.
				dialogStartTime = new Date();
				_mlog.log(MLog.DEBUG, "Dialog created:" + Long.toString( dialogStartTime.getTime()));
			}
		};
		runOnUiThread(rn);
	}
	public void displayProgressDialog(String message){
		displayProgressDialog(message, true);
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
		
	/**
	 * Hide that applies the minimum display time.
	 */
	public void hideProgDialog(){
		hideProgDialog(DIALOG_DELAY);
	}
	
	// A non-zero delay keeps the dialog visible for at least DIALOG_DELAY ms
	public void hideProgDialog(int delay){
		 final int delay_tmp = delay;
		 Runnable rn = new Runnable(){
             public void run(){
            	 if(_progressDialog!=null){
            		// Only a showing dialog is hidden; otherwise nothing is scheduled.
            		if(_progressDialog.isShowing()){
            			if(_pdHandler!=null)
            				_pdHandler.removeCallbacks(delayedDismiss);
                 		// A delay of 0 dismisses at once; any other value takes the timed path,
                 		// whose wait depends only on DIALOG_DELAY and dialogStartTime.
                 		if(dialogStartTime!=null && delay_tmp!=0 ){
                    		Date now = new Date();
                         	Long duration = now.getTime() - dialogStartTime.getTime(); 
                         	// Example: a hide 250 ms after the show posts the dismissal 750 ms
                         	// later; a hide 1500 ms after dismisses now.
                         	if(duration < DIALOG_DELAY)
                         	{
                         		_mlog.log(MLog.DEBUG, "Dialog delayed:" + Long.toString( new Date().getTime()));
                         		// Kept in the field so the next show, hide or onPause can cancel
                         		// this posting.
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
	 * Confirmation before leaving for the dashboard; only the buttons close it.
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
	
	public void gotoMainDash(View btn){
		gotoMainDash();
	}
	
	protected void gotoMainDash(){
		// With CLEAR_TOP an existing dashboard comes to the front and the activities above it are
		// closed.
		Intent main = new Intent(_context, MainDashAct.class);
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
	 * Posted to the UI thread so worker threads may call it; shows the message in the custom toast
	 * layout, centred vertically, long duration.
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

	/**
	 * Closes this screen without confirmation.
	 */
	public void goBackBtn(View btn){
		finish();
	}
	
	protected void displayAds()
	{
		User user = _context.getUserObj();
		// A null user gets no ad; only "gold_account" users skip the banner.
		if(user!=null && !user.getAccountType().equals("gold_account"))
		{
			RelativeLayout layout = (RelativeLayout)findViewById(R.id.adbanner_layout);
			// onStart calls this on every start, so the banner is added only while the layout
			// holds none.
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
			_mlog.log(MLog.DEBUG, "User account is not gold");
		}
		else if(user!=null)
			_mlog.log(MLog.DEBUG, "User account is gold");
		else
			_mlog.log(MLog.ERROR, "User object null");
	}
	
	protected void redirectToLogin() {
    	// Only the main activity itself is exempt, so it never starts itself again.
    	if(!this.getClass().equals(main.class))
    	{
    		Intent intent = new Intent (_context, main.class);
    		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		startActivity(intent);
    	}
    }
	
	/**
	 * A leading 0 becomes the stored country code, e.g. code "44" turns "0123" into "44123"; null,
	 * empty and other numbers are returned unchanged.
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
		// Falls back to MkLoopApp.DEFAULT_COUNTRY_CODE when no code has been saved.
		SharedPreferences settings = getSharedPreferences("MkLoopPrefsFile", MODE_PRIVATE);
		return settings.getString("pelnolia.default_country_code_key",  MkLoopApp.DEFAULT_COUNTRY_CODE);
	}
	
	/**
	 * Unlike displayAds, adds a banner whenever the layout exists, with no account check and no
	 * check for an existing child, so each call adds another banner.
	 */
	protected void showAds()
	{
		RelativeLayout layout = (RelativeLayout)findViewById(R.id.adbanner_layout);
		if(layout!=null)
		{
			_mlog.log(MLog.DEBUG, "Ad layout found");
			AdView adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID" );
			layout.addView(adView);
			AdRequest adRequest = new AdRequest();
	        adView.loadAd(adRequest);
		}
		else
			_mlog.log(MLog.ERROR, "Ad layout not found");
	}
	
	
}
