package com.pelnolia.receivers;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;

import com.pelnolia.MkLoopApp;
import com.pelnolia.core.SmsMessage;
import com.pelnolia.db.DbException;
import com.pelnolia.db.SmsQueueDb;
import com.pelnolia.services.SmsDispatcherService;
import com.pelnolia.util.MLog;

import java.util.ArrayList;

/**
 * Receives one sent-status broadcast per message part and records each result on the queued
 * message until every part has reported.
 */
public class SmsStatusReceiver extends BroadcastReceiver {

	public static final String SMS_ID = "sms_id";
	public static final String PART_ID = "part_id";

	@Override
	public void onReceive(Context context, Intent intent) {

		Bundle bundle = intent.getExtras();
		MkLoopApp app = (MkLoopApp) context.getApplicationContext();
		String smsId = bundle.getString(SMS_ID);

		MLog.getInstance().log(MLog.DEBUG, "rSms id: " + smsId);

		if (smsId != null) {
			SmsQueueDb queueDb = app.getSmsQueueDb();
			try {
				// get the original SmsMessage object from the queue
				SmsMessage sms = queueDb.getSms(smsId);
				MLog.getInstance().log(MLog.DEBUG, app.getGson().toJson(sms));

				// depending the result, increment the successful ot failed
				// parts of the SmsMessage
				if (getResultCode() == Activity.RESULT_OK) {
					MLog.getInstance().log(MLog.DEBUG,
							"Result ok: incrementing successful parts");
					sms.setSuccessfulParts(sms.getSuccessfulParts() + 1);
				} else {
					MLog.getInstance().log(MLog.DEBUG,
							"Failure: incrementing failed parts");
					sms.setFailedParts(sms.getFailedParts() + 1);
				}

				// if the number of intents received, equal the number of
				// parts of the message, either delete the message because was
				// sent all parts correctly; or set it for retry.
				if (sms.getTotalParts() <= (sms.getFailedParts() + sms
						.getSuccessfulParts())) {
					MLog.getInstance().log(MLog.DEBUG,
							"Intents received for all parts");

					// if  parts sent successfully == total amount of the
					// parts of message, then delete the object; else
					// set the state to - not_dispatched - to retry
					
					// give up on the message after 10 attempts
					if (sms.getTotalParts() == sms.getSuccessfulParts()) {
						queueDb.deleteSms(sms);
					} else if (sms.getAttempts() >= MkLoopApp.SMS_MAX_ATTEMPTS){
						queueDb.deleteSms(sms);
					} else {
						sms.setState("not_dispatched");
						// The counters are reset so the next dispatch counts its parts from zero.
						sms.setFailedParts(0);
						sms.setSuccessfulParts(0);
						queueDb.updateSms(sms);
						registerAlarm(context);
					}

				} else {
					MLog.getInstance().log(MLog.DEBUG,
							"Not received intents for all parts");
					// Partial progress is saved because each later part callback reloads the
					// message from the queue.
					queueDb.updateSms(sms);
				}
			} catch (DbException e) {
				MLog.getInstance().log(MLog.ERROR, e.getMessage());
				e.printStackTrace();
			}
		} else {
			MLog.getInstance().log(MLog.DEBUG, "no sms id");
		}
	}

	/**
	 * Register an alarm that starts the SmsDispatcherService to retry
	 * dispatching the queued messages.
	 * 
	 * @param context
	 */
	public void registerAlarm(Context context) {
		
		// prepare service intent
		Intent i = new Intent(context, SmsDispatcherService.class);
		// prepare pending intent for the alarm
		PendingIntent pi = PendingIntent.getService(context, 0, i, 0);
		// retry dispatching after 10 minutes
		long retryDelay = MkLoopApp.SMS_RETRY_DELAY * 1000L;

		AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		// ELAPSED_REALTIME does not wake the device. The same request code 0 and intent yield the
		// same PendingIntent, so a new alarm replaces any pending one.
		mgr.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + retryDelay, pi);
	}

	/**
	 * Create a list of PendingIntents to control the callbacks of SMS sent and
	 * received. This is required when sending multipart sms (given that the
	 * message is big enought to be sent in parts). To control when a multi-part
	 * sms was sent or received, an intent must be sent to SmsStatusReceiver
	 * class giving general results for the whole message.
	 * 
	 * @param context
	 * @param smsId
	 * @param parts
	 * @return ArrayList<PendingIntent>
	 */
	public static ArrayList<PendingIntent> createIntentList(Context context, String smsId, int parts) {
		
		Intent intent = new Intent(context, SmsStatusReceiver.class);
		intent.putExtra(SMS_ID , smsId);
		// the message id in the data keeps apart the intents of messages sent in the same millisecond
		intent.setData(Uri.fromParts("sms", smsId, null));
		
		ArrayList<PendingIntent> pendingIntentList = new ArrayList<PendingIntent>();
		MLog.getInstance().log(MLog.DEBUG, "SMS id: " + smsId);
		
		for (int i = 0; i < parts; i++) {
			
			// set requestCode from the current time in milliseconds and the
			// part index (to prevent intent overwrite)
			int requestCode = (int) System.currentTimeMillis() + i;
			PendingIntent pi = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_ONE_SHOT);
			pendingIntentList.add(pi);
		}
		return pendingIntentList;
	}

}
