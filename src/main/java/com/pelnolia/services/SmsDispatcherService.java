/*
 * Sends every queued SMS whose state is "not_dispatched", pacing the sends in batches. onCreate
 * takes the queue database from the application object. onHandleIntent reads the pending list and
 * sends each message with its status intents, then marks it dispatched, increments its attempt
 * count and writes it back. After every batchSize sends the worker thread sleeps sendInterval
 * seconds, and both values come from shared preferences with app defaults. A DbException is logged
 * and ends the run.
 */
package com.pelnolia.services;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.google.gson.Gson;
import com.pelnolia.MkLoopApp;
import com.pelnolia.core.SmsMessage;
import com.pelnolia.db.DbException;
import com.pelnolia.db.SmsQueueDb;
import com.pelnolia.receivers.SmsStatusReceiver;
import com.pelnolia.util.MLog;
import com.pelnolia.util.SmsUtil;

import java.util.ArrayList;
import java.util.List;

public class SmsDispatcherService extends IntentService{

	private MLog _mlog = MLog.getInstance();

	private SmsQueueDb smsQueue;
	
	public SmsDispatcherService() {		
		super("SmsDispatcherService");		
	}
	
	@Override
	public void onCreate() {
		
		MkLoopApp appContext = (MkLoopApp) getApplicationContext();
		
		// smsQueue is set here and cleared in onDestroy; IntentService calls onCreate before any
		// onHandleIntent, so the queue is available while intents are handled.
		smsQueue = appContext.getSmsQueueDb();		
		
		super.onCreate();
	}


	@Override
	public void onDestroy() {
		smsQueue = null;		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		try {

			List<SmsMessage> smsList = smsQueue.getSmsList("not_dispatched");
			
			if(!smsList.isEmpty()) {
															
				int batchSize = getSmsBatchSize();
				int sendInterval = getSmsSendInterval();
				
				_mlog.log(MLog.DEBUG, "batch size: " + String.valueOf(batchSize) + " interval: " + String.valueOf(sendInterval));
				_mlog.log(MLog.DEBUG, new Gson().toJson(smsList));
				
				int counter = 0;

				for(SmsMessage s : smsList) {
					
					sendSms(s);
					
					_mlog.log(MLog.DEBUG, "counter: " + String.valueOf(counter));
					
					// The message is marked dispatched as soon as sendSms returns, not when a
					// delivery status arrives, and each pass through here adds one attempt.
					s.setState("dispatched");			
					s.setAttempts(s.getAttempts() + 1); 
					smsQueue.updateSms(s);

					counter++;
												
					// Example: with batchSize 3, interval 5 and 7 messages, the thread sleeps 5 s
					// after the 3rd and 6th sends, with counter reset to 0 each time; a batch size
					// of 0 or less sleeps after every message.
					if(counter >= batchSize) {
						
						counter = 0;
						
						_mlog.log(MLog.DEBUG, "batch size hit");					

						//sleep
						SystemClock.sleep(secondsToMs(sendInterval));

					}
				}
			}	
		} catch (DbException e) {
			e.printStackTrace();
			_mlog.log(MLog.ERROR, e.getMessage());
		}
		
		_mlog.log(MLog.DEBUG, "Finished processing queue");
		

	}
	
	protected int getSmsBatchSize() {						
		SharedPreferences prefs = getSharedPreferences("MkLoopPrefsFile", Context.MODE_PRIVATE);
		return prefs.getInt("pelnolia.sms_batch_size_key", MkLoopApp.DEFAULT_SMS_BATCH_SIZE);
	}
	
	
	protected int getSmsSendInterval() {
		SharedPreferences prefs = getSharedPreferences("MkLoopPrefsFile", Context.MODE_PRIVATE);
		return prefs.getInt("pelnolia.sms_send_interval_key", MkLoopApp.DEFAULT_SMS_SEND_INTERVAL);
	}
	
	private long secondsToMs(int time) {
		// Multiplying by the long literal 1000L widens before the product, so large second counts
		// do not overflow int.
		return time * 1000L;
	}
	
	private void sendSms(SmsMessage sms) {
		
		SmsUtil sUtil = SmsUtil.getInstance();
				
		// The intent list is sized by the part count of the body and tagged with the queue id as a
		// string, then passed with the message's limit to SmsUtil.sendSms.
		ArrayList<PendingIntent> intentList = SmsStatusReceiver.createIntentList(getApplicationContext(), String.valueOf(sms.getId()), sUtil.partCount(sms.getMessage()));
		
		sUtil.sendSms(sms.getPhoneNumber(), sms.getMessage(), intentList, sms.getLimit());
		
	}

}
