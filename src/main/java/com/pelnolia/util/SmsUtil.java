package com.pelnolia.util;

import android.app.PendingIntent;
import android.content.Intent;
import android.telephony.SmsManager;

import com.google.gson.Gson;
import com.pelnolia.MkLoopApp;
import com.pelnolia.core.SmsMessage;
import com.pelnolia.db.DbException;
import com.pelnolia.db.SmsQueueDb;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide singleton; getInstance returns null until initialize has been called.
 */
public class SmsUtil 
{
	private static SmsUtil instance = null;
	private String _longSignature;
	@SuppressWarnings("unused")
	private String _shortSignature;
	private static final int SMS_SIZE = 160; 
	private SmsQueueDb smsQueueDb;
	
	private MkLoopApp appContext; 
	
	private SmsUtil(String longSignature, String shortSignature, SmsQueueDb smsQueueDb, MkLoopApp appContext)
	{		
		_longSignature = longSignature;
		_shortSignature = shortSignature;
		this.smsQueueDb = smsQueueDb;
		this.appContext = appContext;
	}
	
	
	public synchronized boolean sendSms(String number, String message,
							   		    ArrayList<PendingIntent> pending_intents,
							   		    int maxSegments) 
	{
		boolean message_sent = true;
		
		SmsManager sms = SmsManager.getDefault();
		
		// The signature is appended before splitting, so it counts toward maxSegments; partCount
		// appends it the same way so both give the same count.
		message += _longSignature;
		
		
		ArrayList<String> parts = sms.divideMessage(message);
		
		// Refuse messages needing more segments than allowed; 0 means no limit
		if (parts.size() <= maxSegments || maxSegments == 0)
		{
			// No delivery intents are passed; pending_intents receives the sent status for the
			// parts.
			sms.sendMultipartTextMessage(number, null , parts, pending_intents , null);
		}
		else
		{
			message_sent = false;
		}
		
		
		return message_sent;		
	}
	
	public synchronized boolean queueSms(SmsMessage msg, boolean dispatch)
	{
		boolean queued_sms = true;
		
		try {
			// The dispatcher is notified only after a successful insert; on DbException nothing is
			// dispatched and false is returned.
			smsQueueDb.addSms(msg);
			
			if(dispatch)
				notifyDispatcherService();
		
		} catch (DbException e) {
			
			e.printStackTrace();
			MLog.getInstance().log(MLog.ERROR, e.getMessage());
			queued_sms = false; 
		}
		
		return queued_sms;
		
	}
	
	/**
	 * Each message is queued without dispatch, and the service is started once afterwards, even
	 * when some inserts failed.
	 */
	public void queueSms(List<SmsMessage> smslist){
		MLog.getInstance().log(MLog.DEBUG, new Gson().toJson(smslist));
		for(SmsMessage sms : smslist){
			queueSms(sms, false);
		}
		
		notifyDispatcherService();
	}
	
	public void notifyDispatcherService()
	{
		Intent intent = new Intent();
        // Resolved by this action name within this app's own package.
        intent.setAction("com.pelnolia.services.SmsDispatcherService");
        intent.setPackage(appContext.getPackageName());
        appContext.startService(intent);				
	}
	
	/**
	 * Returns number of SMS segments that the message will need to send. 
	 */
	public int partCount(String message) {
		SmsManager sms = SmsManager.getDefault();
		message += _longSignature;
		ArrayList<String> parts = sms.divideMessage(message);
		return parts.size();
	}
	
    public static SmsUtil getInstance() 
    {
		return instance;	
    }
	
	/**
	 * Replaces any existing instance; callers holding the old one keep using it.
	 */
	public static void initialize(String long_signature, String short_signature, SmsQueueDb smsQueueDb, MkLoopApp appContext)
	{
		SmsUtil.instance = new SmsUtil(long_signature, short_signature, smsQueueDb, appContext); 
	}
	
		
}
