/*
 * Drives the app on the simulated phone to check event sending. It checks that Send now uses one
 * of the account's event sends while Send later uses none, and that a recipient who still awaits a
 * reply brings up a conflict screen. It also checks that a send the server refuses is reported,
 * and that personalised messages still go out with the SMS queue on. Each test builds its own
 * Device, reaches an event's send screen through EventSteps, then presses a button and reads the
 * printed screen.
 */
package com.pelnolia;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelnolia.phone.Device;
import com.pelnolia.phone.PhoneRunner;
import com.pelnolia.server.Server;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PhoneRunner.class)
public class SendEventTest {

	@Test
	public void sendNowCountsASendAndSendLaterSendsNothing() {
		Device phone = new Device();
		// The toast after this first sent event reads 9 sends left; scheduling the second event
		// with Send later must leave that number unchanged.
		EventSteps.sentEvent(phone);
		String screen = phone.run("click Main menu");
		assertTrue(screen, screen.contains("toast: You have 9 event sends left."));
		phone.run("back");
		EventSteps.yesNoEvent(phone, "Lunch", "Lunch, {#first_name}?");
		EventSteps.newTarget(phone, "Family", "Cy", "07700900002");
		// Send later must produce neither an SMS line nor the sent confirmation.
		screen = phone.run("click Send later");
		assertFalse(screen, screen.contains("SMS to"));
		assertFalse(screen, screen.contains("Your event has been sent."));
		screen = phone.run("click Main menu");
		assertTrue(screen, screen.contains("toast: You have 9 event sends left."));
	}

	@Test
	public void conflictIsShownAndBothChoicesWork() {
		Device phone = new Device();
		EventSteps.sentEvent(phone);
		phone.run("click Main menu");
		phone.run("back");
		EventSteps.yesNoEvent(phone, "Lunch", "Lunch, {#first_name}?");
		EventSteps.existingTarget(phone);
		// Bob already awaits a reply to the Party event, so sending to the same existing target
		// opens the conflict screen, whose row names his number and that event.
		String screen = EventSteps.sendNow(phone);
		assertTrue(screen, screen.startsWith("== ConflictViewAct\n"));
		assertTrue(screen, screen.contains("0: 447700900001 Party"));
		// Choosing Send later on the conflict screen goes back to the launch screen and sends
		// nothing.
		screen = phone.run("click Send later");
		assertTrue(screen, screen.startsWith("== LaunchSiteAct\n"));
		assertFalse(screen, screen.contains("SMS to"));
		// Reaching the conflict again and choosing Send now sends Lunch to Bob, with his first
		// name put in.
		EventSteps.sendNow(phone);
		screen = phone.run("click Send now");
		assertTrue(screen, screen.startsWith("== LaunchSiteAct\n"));
		assertTrue(screen, screen.contains(CreateEventTest.BOB + "Lunch, Bob?\n"));
		// Bob now awaits Lunch (yes/no), then Dinner: a new poll is checked against the most recent.
		phone.run("click Main menu");
		phone.run("back");
		EventSteps.pollEvent(phone, "Dinner", "Monday", "Friday");
		EventSteps.existingTarget(phone);
		// Dinner reaches Bob without a conflict screen even though Lunch still awaits his answer;
		// the Picnic poll then conflicts, and the row names Dinner.
		assertTrue(EventSteps.sendNow(phone).contains(CreateEventTest.BOB));
		phone.run("click Main menu");
		phone.run("back");
		EventSteps.pollEvent(phone, "Picnic", "Monday", "Sunday");
		EventSteps.existingTarget(phone);
		screen = EventSteps.sendNow(phone);
		assertTrue(screen, screen.contains("0: 447700900001 Dinner"));
	}

	@Test
	public void aSendTheServerRefusesIsShownAsFailed() {
		Device phone = new Device();
		EventSteps.sentEvent(phone);
		phone.run("click Go to event");
		// Together with the send made in sentEvent, the loop makes SENDS_LEFT sends, so the test
		// expects the resend after it to be refused with the no-sends-left toast.
		for (int i = 1; i < Server.SENDS_LEFT; i++) {
			phone.run("click Resend event");
			phone.run("press Yes");
		}
		phone.run("click Resend event");
		String screen = phone.run("press Yes");
		assertTrue(screen, screen.contains("toast: No event sends left"));
		phone.run("back");
		// With the allowance used up, a further event send is expected to be reported as failed by
		// toast.
		screen = EventSteps.sendNow(phone);
		assertTrue(screen, screen.contains("toast: The event could not be sent."));
	}

	@Test
	public void withTheSmsQueueOnMessagesGoThroughTheQueue() {
		Device phone = new Device();
		Steps.dashboard(phone, "United Kingdom", "44");
		phone.run("click Account");
		phone.run("click SMS settings");
		// The SMS queue is switched on before the event exists, so the sends below go through it.
		phone.run("click sms_queue_enabled");
		phone.run("back");
		phone.run("click Main menu");
		phone.run("back");
		EventSteps.yesNoEvent(phone, "Party", "Dear {#first_name}, will you come?");
		// Cy's name holds $1 and a backslash, which are special in Java regex replacement strings;
		// the expected SMS shows them unchanged, so the {#first_name} substitution must insert
		// them literally.
		String screen = EventSteps.newTarget(phone, "Friends", "Bob", "07700900001", "Cy$1\\", "07700900002");
		screen = EventSteps.sendNow(phone);
		assertTrue(screen, screen.contains(CreateEventTest.BOB + "Dear Bob, will you come?\n"));
		assertTrue(screen, screen.contains("(phone) SMS to 447700900002: \n \nDear Cy$1\\, will you come?\n"));
	}
}
