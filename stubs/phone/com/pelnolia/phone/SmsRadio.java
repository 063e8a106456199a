// Stands in for the phone's SMS radio: the phone shows every SMS the app sends, and each part's sent status comes
// back to the app's PendingIntents as Android reports it (the start's command `failsms` makes the next send fail).
// An SMS received comes to the app as Android delivers it: the SMS_RECEIVED broadcast with its GSM PDU.
package com.pelnolia.phone;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.SmsManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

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

	/** The GSM 7-bit default alphabet, in code order. */
	private static final String GSM = "@\u00a3$\u00a5\u00e8\u00e9\u00f9\u00ec\u00f2\u00c7\n\u00d8\u00f8\r\u00c5\u00e5"
			+ "\u0394_\u03a6\u0393\u039b\u03a9\u03a0\u03a8\u03a3\u0398\u039e\u001b\u00c6\u00e6\u00df\u00c9"
			+ " !\"#\u00a4%&'()*+,-./0123456789:;<=>?\u00a1ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c4\u00d6\u00d1\u00dc\u00a7"
			+ "\u00bfabcdefghijklmnopqrstuvwxyz\u00e4\u00f6\u00f1\u00fc\u00e0";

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
				try {
					pi.send(RuntimeEnvironment.getApplication(), result, null);
				} catch(PendingIntent.CanceledException e) {
					throw new IllegalStateException(e);
				}
			}
		}
	}

	/** An SMS comes in from a number: it goes into the phone's inbox and to the app's SMS_RECEIVED receivers. */
	public static void receive(Context context, String number, String text) {
		long now = System.currentTimeMillis();
		ContentValues values = new ContentValues();
		values.put("address", number);
		values.put("date", now);
		values.put("body", text);
		context.getContentResolver().insert(Uri.parse("content://sms/inbox"), values);
		Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
		intent.putExtra("pdus", new Object[] { pdu(number, text, now) });
		intent.putExtra("format", "3gpp");
		context.sendBroadcast(intent);
	}

	/** The SMS-DELIVER PDU of one message of up to 160 GSM characters, without its service centre address. */
	static byte[] pdu(String number, String text, long time) {
		if(text.length() > 160) {
			throw new IllegalArgumentException("an SMS holds 160 characters");
		}
		String digits = number.replace("+", "");
		byte[] pdu = new byte[(digits.length() + 1) / 2 + 14 + (text.length() * 7 + 7) / 8];
		int n = 0;
		pdu[n++] = 0; // no service centre address
		pdu[n++] = 0x04; // SMS-DELIVER, no more messages
		pdu[n++] = (byte) digits.length();
		pdu[n++] = (byte) (number.startsWith("+") ? 0x91 : 0x81);
		n = semiOctets(pdu, n, digits);
		pdu[n++] = 0; // protocol
		pdu[n++] = 0; // GSM 7-bit text
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		c.setTimeInMillis(time);
		n = semiOctets(pdu, n, String.format("%02d%02d%02d%02d%02d%02d00", c.get(Calendar.YEAR) % 100,
				c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY),
				c.get(Calendar.MINUTE), c.get(Calendar.SECOND)));
		pdu[n++] = (byte) text.length();
		for(int i = 0; i < text.length(); i++) {
			int septet = GSM.indexOf(text.charAt(i)) >= 0 ? GSM.indexOf(text.charAt(i)) : GSM.indexOf('?');
			int bit = i * 7;
			pdu[n + bit / 8] |= (byte) (septet << (bit % 8));
			if(bit % 8 > 1) {
				pdu[n + bit / 8 + 1] |= (byte) (septet >> (8 - bit % 8));
			}
		}
		return pdu;
	}

	/** Writes digits two to an octet, low nibble first, padding an odd one with F. */
	private static int semiOctets(byte[] pdu, int n, String digits) {
		for(int i = 0; i < digits.length(); i += 2) {
			int high = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF;
			pdu[n++] = (byte) ((high << 4) | (digits.charAt(i) - '0'));
		}
		return n;
	}
}
