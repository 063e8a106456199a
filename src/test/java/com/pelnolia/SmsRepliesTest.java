/*
 * Checks the phone's handling of replies to an SMS event. Replies arriving through the simulated
 * radio must be stored, counted and answered with the automated response when one is set. A failed
 * send must wait in the SMS queue and go out when an alarm fires. The inbox flush must remove
 * replies, and Update responses or the dashboard refresh must move replied messages from phase 2
 * to phase 3. Every test builds the same Party event with eventSent, and the counters read the
 * app's databases directly, so tests can check state the screen does not show.
 */
package com.pelnolia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import com.pelnolia.db.DbException;
import com.pelnolia.phone.Device;
import com.pelnolia.phone.PhoneRunner;

import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The phone's side of an event: SMS replies, the SMS queue, the inbox flush and the upload of replies.
 */
@RunWith(PhoneRunner.class)
public class SmsRepliesTest {

	/** Bob's number, as the app sends to it and as his replies come from it. */
	static final String BOB = "447700900001";

	/**
	 * From the dashboard, a yes/no event sent by SMS to Bob (and the other members given, first name and mobile),
	 * answering "yes" with "See you there!"; ends on its view.
	 */
	static String eventSent(Device phone, String... otherMembers) {
		EventSteps.yesNoEvent(phone, "Party", "Dear {#first_name}, will you come?");
		EventSteps.newTarget(phone, "Friends",
				Stream.concat(Stream.of("Bob", "07700900001"), Stream.of(otherMembers)).toArray(String[]::new));
		// Schedules the event, opens it, sets the automated response for a yes answer and then
		// sends from the event view; the final Yes confirms that send.
		for(String line : new String[] { "click Send later", "click Go to event", "click Yes",
				"click Add automated response", "type automatedResponseValue See you there!", "click Save response",
				"back", "click Send event" }) {
			phone.run(line);
		}
		return phone.run("press Yes");
	}

	/** The app's event messages (SMS sent to a number, with its reply) in the given phase. */
	static int messages(Device phone, int phase) {
		try {
			return ((MkLoopApp) phone.app()).getEventMessagesDb().getEventMessages(phase, "ann@example.com").size();
		} catch(DbException e) {
			return 0;
		}
	}

	/**
	 * Counts the SMS replies the app has stored, across all events; a DbException gives 0.
	 */
	static int storedReplies(Device phone) {
		try {
			return ((MkLoopApp) phone.app()).getSmsReplyDb().getAllSmsReplies().size();
		} catch(DbException e) {
			return 0;
		}
	}

	/**
	 * Counts the SMS still waiting in the app's send queue; a DbException gives 0.
	 */
	static int queued(Device phone) {
		try {
			return ((MkLoopApp) phone.app()).getSmsQueueDb().getAllSms().size();
		} catch(DbException e) {
			return 0;
		}
	}

	@Test
	public void replyIsStoredCountedAndAnswered() {
		Device phone = new Device();
		Steps.dashboard(phone, "United Kingdom", "44");
		String screen = eventSent(phone);
		assertTrue(screen, screen.contains("(phone) SMS to " + BOB + ": \n \nDear Bob, will you come?"));
		screen = phone.run("sms " + BOB + " Yes");
		assertTrue(screen, screen.contains("(phone) SMS from " + BOB + ": Yes\n(phone) SMS to " + BOB + ": See you there!"));
		// Receiving the reply puts the one message into phase 2, the phase that Update responses
		// later empties, and stores one reply.
		assertEquals(1, messages(phone, 2));
		assertEquals(1, storedReplies(phone));
		// Refresh reloads the event's counts: one yes, and nobody left awaiting an answer.
		screen = phone.run("click Refresh");
		assertTrue(screen, screen.contains("event_view_yes: \"1\""));
		assertTrue(screen, screen.contains("event_view_awaiting: \"0\""));
	}

	@Test
	public void replyWithoutAutomatedResponseIsCountedAndUnanswered() {
		Device phone = new Device();
		Steps.dashboard(phone, "United Kingdom", "44");
		eventSent(phone);
		// No automated response was set for no, so no SMS goes out, yet the reply is still
		// counted.
		String screen = phone.run("sms " + BOB + " no");
		assertFalse(screen, screen.contains("(phone) SMS to"));
		screen = phone.run("click Refresh");
		assertTrue(screen, screen.contains("event_view_no: \"1\""));
	}

	@Test
	public void queuedSmsIsSentInBatchesAndDeletedOrRequeuedWithRetryAlarm() {
		Device phone = new Device();
		Steps.dashboard(phone, "United Kingdom", "44");
		// Queue on, batch size 1, interval 30: the two messages go as two batches, 2 × 30 s = 60
		// 000 ms on the looper clock that Device.settle advances, which the uptime check below
		// expects.
		for(String line : new String[] { "click Account", "click SMS settings", "click sms_queue_enabled",
				"type sms_batch_size_field 1", "type sms_send_interval_field 30", "back", "back", "back" }) {
			phone.run(line);
		}
		long start = SystemClock.uptimeMillis();
		String screen = eventSent(phone, "Dan", "07700900002");
		assertTrue(screen, screen.contains("(phone) SMS to " + BOB + ": \n \nDear Bob, will you come?"));
		assertTrue(screen, screen.contains("(phone) SMS to 447700900002: \n \nDear Dan, will you come?"));
		assertTrue(SystemClock.uptimeMillis() - start >= 60000);
		assertEquals(0, queued(phone));
		// failsms makes the radio fail its next send, so the automated answer to Bob's yes stays
		// queued.
		phone.run("failsms");
		screen = phone.run("sms " + BOB + " yes");
		assertFalse(screen, screen.contains("(phone) SMS to"));
		assertEquals(1, queued(phone));
		// Firing the scheduled alarm retries the queue; the answer goes out and the queue empties.
		screen = phone.run("alarms");
		assertTrue(screen, screen.contains("(phone) alarm goes off\n(phone) SMS to " + BOB + ": See you there!"));
		assertEquals(0, queued(phone));
	}

	@Test
	public void flushDeletesStoredRepliesFromInboxAndDatabase() {
		Device phone = new Device();
		Steps.dashboard(phone, "United Kingdom", "44");
		eventSent(phone);
		phone.run("sms " + BOB + " yes");
		phone.run("back");
		phone.run("click Main menu");
		phone.run("back");
		// The inbox command lists the phone's SMS store, which holds Bob's reply beside the app's
		// own stored copy.
		String screen = phone.run("inbox");
		assertTrue(screen, screen.contains("(phone) inbox: " + BOB + ": yes"));
		assertEquals(1, storedReplies(phone));
		// Once confirmed, the flush must empty both the phone inbox and the app's reply table.
		phone.run("click Flush inbox");
		phone.run("press Yes");
		screen = phone.run("inbox");
		assertFalse(screen, screen.contains("(phone) inbox:"));
		assertEquals(0, storedReplies(phone));
	}

	@Test
	public void updateAndRefreshUploadRepliesAndMarkThemSent() {
		Device phone = new Device();
		Steps.dashboard(phone, "United Kingdom", "44");
		eventSent(phone);
		phone.run("back");
		phone.run("click Main menu");
		phone.run("back");
		// The reply arrives while the dashboard is showing, so its message waits in phase 2 until
		// an upload.
		phone.run("sms " + BOB + " yes");
		assertEquals(1, messages(phone, 2));
		// Update responses moves the message from phase 2 to phase 3.
		phone.run("click Update responses");
		assertEquals(0, messages(phone, 2));
		assertEquals(1, messages(phone, 3));
		// A second reply from Bob puts the message back in phase 2; the dashboard's refresh menu
		// item then moves it on, as Update responses did.
		phone.run("sms " + BOB + " Yes");
		assertEquals(1, messages(phone, 2));
		phone.run("menu main_dash_refresh_menu");
		assertEquals(0, messages(phone, 2));
		phone.run("click Events");
		// After both uploads the event still shows one yes for Bob.
		String screen = phone.run("row 0");
		assertTrue(screen, screen.contains("event_view_yes: \"1\""));
	}
}
