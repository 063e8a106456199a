/*
 * Robolectric tests of the event creation wizard from a United Kingdom dashboard, mostly driven
 * through EventSteps. They check the SMS text the phone reports sending and the wizard's refusal
 * of an empty subject, a duplicate title, too many options and an out-of-range time limit. They
 * also cover sending to both a new target and an existing one.
 */
package com.pelnolia;

import static org.junit.Assert.assertTrue;

import com.pelnolia.phone.Device;
import com.pelnolia.phone.PhoneRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PhoneRunner.class)
public class CreateEventTest {

	/**
	 * The start of each SMS the phone reports sending to Bob's number; the expected message body
	 * follows it.
	 */
	static final String BOB = "(phone) SMS to 447700900001: \n \n";

	@Test
	public void yesNoEventGoesToNewTargetMadeOnTheWay() {
		Device phone = new Device();
		Steps.dashboard(phone, "United Kingdom", "44");
		String screen = EventSteps.yesNoEvent(phone, "Party", "Dear {#first_name}, will you come?");
		assertTrue(screen, screen.startsWith("== SelectTargetsAct\n"));
		screen = EventSteps.newTarget(phone, "Friends", "Bob", "07700900001");
		assertTrue(screen, screen.startsWith("== LaunchSiteAct\n"));
		screen = phone.run("click Send event");
		assertTrue(screen, screen.contains("This sends 1 SMS in all (1 per recipient)"));
		screen = phone.run("press Yes");
		assertTrue(screen, screen.contains("Your event has been sent."));
		// {#first_name} is replaced by the recipient's first name, and the question is followed by
		// the reply hint, the sign-off and the sent-by line.
		assertTrue(screen, screen.contains(BOB + "Dear Bob, will you come?\n\nReply YES or NO\n\nAnn\n- sent by Pelnolia\n"));
	}

	/**
	 * Choosing Email with no subject is refused with a toast and the subject box stays empty. This
	 * is checked once for a yes/no question and once for a poll.
	 */
	@Test
	public void anEmptyEmailSubjectIsAskedForAgain() {
		Device phone = new Device();
		Steps.dashboard(phone, "United Kingdom", "44");
		phone.run("click Create event");
		phone.run("type ce_titleEt Party");
		phone.run("click Next");
		phone.run("click Yes or no question");
		phone.run("type ce_3_yn_question Will you come?");
		phone.run("type question_signoff_box Ann");
		phone.run("click Next");
		phone.run("click Email");
		String screen = phone.run("click Next");
		assertTrue(screen, screen.contains("toast: Title box is empty!"));
		assertTrue(screen, screen.contains("ce_email_subject: \"\""));
		phone.run("back");
		phone.run("back");
		phone.run("click Create event");
		phone.run("type ce_titleEt Lunch");
		phone.run("click Next");
		phone.run("click Poll");
		phone.run("type ce_poll_question Which day?");
		phone.run("type question_signoff_box Ann");
		phone.run("click Next");
		phone.run("type ce_poll_options.0 Monday");
		phone.run("click Done");
		phone.run("click Email");
		screen = phone.run("click Next");
		assertTrue(screen, screen.contains("toast: Title box is empty!"));
		assertTrue(screen, screen.contains("ce_poll_email_subject: \"\""));
	}

	@Test
	public void pollEventWithUpToEightOptionsGoesToExistingTarget() {
		Device phone = new Device();
		EventSteps.sentEvent(phone);
		phone.run("click Main menu");
		phone.run("back");
		phone.run("click Create event");
		phone.run("type ce_titleEt party");
		String screen = phone.run("click Next");
		// The duplicate check ignores case: "party" is refused because the sent event is titled
		// "Party", and the typed title stays in the box.
		assertTrue(screen, screen.contains("toast: An event with this title already exists."));
		assertTrue(screen, screen.contains("ce_titleEt: \"party\""));
		phone.run("type ce_titleEt Dinner");
		phone.run("click Next");
		phone.run("click Poll");
		phone.run("type ce_poll_question Hi");
		screen = phone.run("click Insert first name");
		assertTrue(screen, screen.contains("ce_poll_question: \"Hi{#first_name}\""));
		phone.run("type ce_poll_question {#first_name}, which day?");
		phone.run("type question_signoff_box Ann");
		phone.run("click Next");
		// The poll page starts with two option boxes, so six Add option clicks reach eight boxes,
		// numbered 0 to 7. The seventh click is refused with a toast.
		for (int i = 2; i < 8; i++)
			phone.run("click Add option");
		screen = phone.run("click Add option");
		assertTrue(screen, screen.contains("toast: A poll can have at most 8 options."));
		assertTrue(screen, screen.contains("ce_poll_options.7: \"\""));
		phone.run("type ce_poll_options.0 Monday");
		phone.run("type ce_poll_options.7 Friday");
		phone.run("click Done");
		phone.run("click SMS");
		phone.run("type timeLimitField 0");
		screen = phone.run("click Done");
		assertTrue(screen, screen.contains("toast: The time limit must be at least 1 day."));
		// 99999999999 is beyond the int range (2147483647) and gets the same refusal as 0.
		phone.run("type timeLimitField 99999999999");
		screen = phone.run("click Done");
		assertTrue(screen, screen.contains("toast: The time limit must be at least 1 day."));
		phone.run("type timeLimitField 2");
		phone.run("click Done");
		EventSteps.existingTarget(phone);
		screen = EventSteps.sendNow(phone);
		// Empty boxes 1 to 6 are left out of the SMS, so only Monday and Friday are listed.
		assertTrue(screen, screen.contains(BOB + "Bob, which day?\n\nMonday\nFriday\n\nReply with one of the options\n\nAnn\n"));
	}
}
