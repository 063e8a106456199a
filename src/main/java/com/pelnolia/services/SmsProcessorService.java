/*
 * Handles an incoming-SMS intent whose extras carry "pdus". Each PDU is decoded and matched
 * against a stored event message by sender, PDU timestamp and body. A match is marked received,
 * given the trimmed body as its reply, saved and answered by sendAutomatedResponse. Each decoded
 * message is then stored as an SMS reply, unless a database error occurs first.
 * sendAutomatedResponse looks up the lowercased reply in the event message's response map, then
 * either queues the answer or sends it at once, following the app's queue setting.
 */
package com.pelnolia.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.pelnolia.MkLoopApp;
import com.pelnolia.core.EventMessage;
import com.pelnolia.db.DbException;
import com.pelnolia.db.EventMessages;
import com.pelnolia.db.SmsReplyDb;
import com.pelnolia.util.MLog;
import com.pelnolia.util.SmsUtil;

import java.util.Date;
import java.util.Map;

public class SmsProcessorService extends IntentService {
	private MkLoopApp _context;
	private EventMessages eventMessages;
	private SmsReplyDb smsReplies;
    private MLog _mlog = MLog.getInstance();
	
	public SmsProcessorService() {
		super("SmsProcessorService");
	}
	
	@Override
	public void onCreate() {
		_context = (MkLoopApp)getApplicationContext();		
		eventMessages = _context.getEventMessagesDb();
		smsReplies = _context.getSmsReplyDb();
		super.onCreate();			
	}
	
	@Override
	public void onDestroy() {
		eventMessages = null;
		smsReplies = null;
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
	    Bundle bundle = intent.getExtras();        
        SmsMessage[] msgs = null;
       
        // Without extras nothing is decoded and the intent is ignored.
        if (bundle != null) {
            Object[] pdus = (Object[]) bundle.get("pdus");
            msgs = new SmsMessage[pdus.length];            
            
            for (int i=0; i<msgs.length; i++) {
            	
                msgs[i] = SmsMessage.createFromPdu((byte[])pdus[i]);                	
            	
            	String sender = msgs[i].getOriginatingAddress();
            	
            	// now is the local handling time, saved as dateReceived and as the reply date,
            	// while smsReceived carries the PDU's own timestamp and is used only for matching.
            	Date now = new Date();
            	
            	//process the sms here
            	String message = msgs[i].getMessageBody().toString();    
            	            	
            	Date smsReceived = new Date();
            	smsReceived.setTime(msgs[i].getTimestampMillis());
            	
            	try {
            		// A DbException here or in either write below is logged and the loop goes on
            		// to the next PDU, so one failing message does not stop the rest.
            		EventMessage msg = eventMessages.getEventMessage(sender, smsReceived, message);
            		
            		if(msg != null) {
            			msg.setDateReceived(now);
            			msg.setReply(message.trim());		
            			msg.setPhase(EventMessage.PHASE_RECEIVED);
            			eventMessages.updateEventMessage(msg);
            			
            			// The reply it uses was trimmed above and is lowercased before lookup, so
            			// a body of " YES " matches a map key "yes".
            			sendAutomatedResponse(msg);
            		}
            			
            		smsReplies.addSmsReply(sender, now, message);
            	} catch (DbException e) {            		
            		_mlog.log(MLog.ERROR, e.getMessage());
            	}
            			
            }
        }
		
			

	}	
	
	private void sendAutomatedResponse(EventMessage msg) {

			String mobileNo = msg.getMobNo();
			
			Map<String, String> automatedResponses = msg.getAutomatedResponses();
			String smsReply = msg.getReply().toLowerCase();
			
			_mlog.log(MLog.DEBUG, _context.getGson().toJson(automatedResponses));
			
			// A missing map and a reply with no entry both end in the error log, and nothing is
			// sent.
			if(automatedResponses != null && automatedResponses.get(smsReply) != null) {
				
				String automatedSms = automatedResponses.get(smsReply);
				SmsUtil sUtil = SmsUtil.getInstance();	
				MkLoopApp appContext = (MkLoopApp)getApplicationContext();
				
				boolean smsQueueEnabled = appContext.isSmsQueueEnabled();
				
				if(smsQueueEnabled) {
					
					_mlog.log(MLog.DEBUG, "Queuing automated response");
					
					// The core SmsMessage is fully qualified because the telephony SmsMessage is
					// imported under the same simple name; it carries the default limit and the
					// reply's part count.
					com.pelnolia.core.SmsMessage sms = new com.pelnolia.core.SmsMessage(mobileNo, automatedSms, MkLoopApp.DEFAULT_SMS_LIMIT, sUtil.partCount(automatedSms));				
					sUtil.queueSms(sms, true);	
					
				} else {
					
					_mlog.log(MLog.DEBUG, "Sending autoamted response");
					
					// Direct sending passes null for the status intents, so this reply gets no
					// per-part status intents.
					sUtil.sendSms(mobileNo, automatedResponses.get(smsReply), null, MkLoopApp.DEFAULT_SMS_LIMIT);	
				} 
								
			} else {
				_mlog.log(MLog.ERROR, "No automated response(s) found");
			}
		
	}
	
}
