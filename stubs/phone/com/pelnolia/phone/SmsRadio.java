// Stands in for the phone's SMS radio: the phone shows every SMS the app sends, and each part's sent status comes
// back to the app's PendingIntents as Android reports it (the start's command `failsms` makes the next send fail).
package com.pelnolia.phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.telephony.SmsManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowSmsManager;

@Implements(SmsManager.class)
public class SmsRadio extends ShadowSmsManager {

	/** Each SMS sent, as "NUMBER: TEXT". */
	public static final List<String> sent = new ArrayList<String>();
	public static boolean failNext = false;

	@Resetter
	public static void reset() {
		ShadowSmsManager.reset();
		sent.clear();
		failNext = false;
	}

	/** Splits a text as the radio does: one part of up to 160 characters, or parts of 153 with their header. */
	@Implementation
	protected ArrayList<String> divideMessage(String text) {
		ArrayList<String> parts = new ArrayList<String>();
		int size = text.length() <= 160 ? 160 : 153;
		for(int i = 0; i < text.length(); i += size) {
			parts.add(text.substring(i, Math.min(text.length(), i + size)));
		}
		return parts;
	}

	@Implementation
	@Override
	protected void sendMultipartTextMessage(String destinationAddress, String scAddress, ArrayList<String> parts,
			ArrayList<PendingIntent> sentIntents, ArrayList<PendingIntent> deliveryIntents) {
		int result = failNext ? SmsManager.RESULT_ERROR_GENERIC_FAILURE : Activity.RESULT_OK;
		failNext = false;
		if(result == Activity.RESULT_OK) {
			sent.add(destinationAddress + ": " + String.join("", parts));
		}
		if(sentIntents != null) {
			for(PendingIntent pi : sentIntents) {
				RuntimeEnvironment.getApplication().sendOrderedBroadcast(shadowOf(pi).getSavedIntent(), null, null, null,
						result, null, null);
			}
		}
	}
}
