package com.pelnolia.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class SmsReceiver extends BroadcastReceiver {

	/**
	 * when a new SMS is caught, this method is called.
	 * It creates an intent to SmsProcessorService and starts it,
	 * requesting it to process the message.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// All extras of the incoming broadcast are passed on unchanged to the service, which is
		// selected by its action name.
		Bundle bundle = intent.getExtras();
		Intent serviceIntent = new Intent();
		serviceIntent.setAction("com.pelnolia.services.SmsProcessorService");
		serviceIntent.setPackage(context.getPackageName());
		serviceIntent.putExtras(bundle);
		context.startService(serviceIntent);
		
	}

}
