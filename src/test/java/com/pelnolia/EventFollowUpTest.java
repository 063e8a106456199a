/*
 * Robolectric tests of what happens to an event after it is sent: resending, duplicating and
 * deleting it, editing its question and options, removing and re-adding targets, and handling SMS
 * replies. Each test starts from partyView or lunchView, which build a sent yes/no event or poll
 * for Bob and open its view. Replies are injected with the "sms" command and read after a Refresh
 * or on reopening the event.
 */
package com.pelnolia;

import static com.pelnolia.Steps.has;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelnolia.phone.Device;
import com.pelnolia.phone.PhoneRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * What a user does with an event after creating it (jobs 25-34).
 */
@RunWith(PhoneRunner.class)
public class EventFollowUpTest {

	/**
	 * One Device per test instance, shared by the helpers and the test body.
	 */
	private final Device phone = new Device();

	/** The event "Party" sent to Bob (447700900001); returns its event view. */
	private String partyView() {
		EventSteps.sentEvent(phone);
		return run("click Go to event");
	}

	/** The poll "Lunch" (Pizza, Sushi, Tacos) sent to Bob (447700900001); returns its event view. */
	private String lunchView() {
		Steps.dashboard(phone, "United Kingdom", "44");
		// Options 0 and 1 are typed straight away, and Add option then makes box 2 for Tacos.
		run("click Create event", "type ce_titleEt Lunch", "click Next", "click Poll", "type ce_poll_question Where to eat?",
				"type question_signoff_box Ann", "click Next", "type ce_poll_options.0 Pizza", "type ce_poll_options.1 Sushi",
				"click Add option", "type ce_poll_options.2 Tacos", "click Done", "click SMS", "type timeLimitField 3", "click Done");
		EventSteps.newTarget(phone, "Friends", "Bob", "07700900001");
		EventSteps.sendNow(phone);
		return run("click Go to event");
	}

	/** Runs the lines in turn; returns the last screen. */
	private String run(String... lines) {
		// With no lines the result stays null.
		String screen = null;
		for(String line : lines) {
			screen = phone.run(line);
		}
		return screen;
	}

	/**
	 * A new send shows zero yes, zero no and one awaiting reply; the results email counts the
	 * awaiting reply as Pending: 1.
	 */
	@Test
	public void resendAndEmailResults() {
		has(partyView(), "event_view_yes: \"0\"", "event_view_no: \"0\"", "event_view_awaiting: \"1\"",
				"btn_send_event: \"Resend event\"");
		has(run("click Send results"), "(phone) chooser: Event results / Results for Party\nYes: 0\nNo: 0\nPending: 1");
		has(run("click Resend event", "press Yes"), "(phone) SMS to 447700900001: \n \nDear Bob, will you come?");
	}

	/**
	 * The duplicate copies no targets, so it awaits nobody and refuses to send. Deleting the
	 * original leaves Party 2 as the only row, and deleting that one empties the list.
	 */
	@Test
	public void duplicateWithoutTargetsAndDelete() {
		partyView();
		has(run("click Duplicate", "type event_title Party 2", "click btn_save"), "toast: Event created.");
		has(run("click Delete event", "press Yes"), "== LaunchSiteAct");
		String list = run("click Main menu", "back", "click Events");
		has(list, "0: Party 2");
		assertFalse(list, list.contains("1: "));
		has(run("row 0"), "ev_title: \"Party 2\"", "event_view_awaiting: \"0\"", "btn_send_event: \"Send event\"");
		has(run("click Send event"), "toast: This event has no targets yet.");
		String emptied = run("click Delete event", "press Yes");
		has(emptied, "== EventListAct");
		assertFalse(emptied, emptied.contains("0: "));
	}

	/**
	 * The edited question, placeholder included, is what the next resend puts in Bob's SMS.
	 */
	@Test
	public void questionEditedReachesTheSms() {
		partyView();
		has(run("click Question"), "event_question: \"Dear {#first_name}, will you come?\"", "Sent by SMS");
		run("click Edit question", "type ce_3_yn_question {#first_name}, are you in?");
		has(run("click Save"), "== EventQuestionViewAct", "event_question: \"{#first_name}, are you in?\"");
		has(run("back", "click Resend event", "press Yes"), "(phone) SMS to 447700900001: \n \nBob, are you in?");
	}

	/**
	 * Removing the only target drops the awaiting count to 0, and adding it back restores it to 1.
	 */
	@Test
	public void targetRemovedAndAddedBack() {
		partyView();
		has(run("click Targets"), "0: Friends");
		String targets = run("row 0", "row 0", "press Yes");
		assertFalse(targets, targets.contains("0: Friends"));
		has(run("back"), "event_view_awaiting: \"0\"");
		has(run("click Targets", "click Add target", "row 0"), "0: Friends");
		has(run("back"), "event_view_awaiting: \"1\"");
	}

	/**
	 * One "Yes" reply flags the event as [new_reply] in the list and moves Bob from awaiting to
	 * yes. The target made from the yes list becomes row 1 of the target list, after Friends.
	 */
	@Test
	public void repliesUploadedCountedAndMadeATarget() {
		EventSteps.sentEvent(phone);
		run("sms 447700900001 Yes", "click Main menu", "back");
		has(run("click Events"), "0: [new_reply] Party");
		has(run("row 0"), "event_view_yes: \"1\"", "event_view_no: \"0\"", "event_view_awaiting: \"0\"");
		has(run("click Send results"), "Yes: 1\nNo: 0\nPending: 0");
		has(run("click Yes"), "responseTitle: \"Responses: Yes\"", "0: Bob Smith");
		has(run("click Email list"), "(phone) chooser: Event responses / Contacts who responded yes\nBob Smith\n");
		run("click Create target from list", "type target_group_name Coming");
		has(run("click Next"), "Target created from responses!");
		has(run("press OK", "back", "back"), "0: Party");
		has(run("back", "back", "click Targets", "click Target list", "row 1"), "textTitle: \"Coming\"", "0: Bob Smith");
	}

	/**
	 * Bob's reply changes from yes to no between refreshes; this beeps once and is logged as a
	 * changed response. Reopening the event through Go to event does not beep again, and the
	 * lowercase reply still counts as yes.
	 */
	@Test
	public void changedReplyRefreshedAndShownInTheLog() {
		partyView();
		run("sms 447700900001 yes");
		has(run("click Refresh"), "event_view_yes: \"1\"");
		run("sms 447700900001 no");
		has(run("click Refresh"), "event_view_yes: \"0\"", "event_view_no: \"1\"", "(phone) beep");
		has(run("click Event log"), "First send", "new_changedReply (ImageView)");
		has(run("click Changed responses"), "0: Bob Smith  447700900001 From: yes To: no");
		String view = run("click Go to event");
		has(view, "event_view_no: \"1\"");
		assertFalse(view, view.contains("beep"));
	}

	/**
	 * Lowercase "sushi" counts for Sushi, and the poll list ends with a Pending row. Renaming
	 * option 2 keeps Sushi's count, and each resend lists the options as edited, including the
	 * non-Latin question.
	 */
	@Test
	public void pollCountedEditedAndItsRespondentsListed() {
		lunchView();
		run("sms 447700900001 sushi");
		has(run("click Refresh"), "0: Pizza 0", "1: Sushi 1", "2: Tacos 0", "3: Pending 0");
		has(run("click Poll results", "row 1"), "responseTitle: \"Responses for Sushi\"", "0: Bob Smith");
		run("back", "back", "click Question", "click Edit poll question", "type ce_poll_question Gdzie zjemy w Łodzi?");
		has(run("click Save"), "event_question: \"Gdzie zjemy w Łodzi?\"");
		run("click Edit options", "type ce_poll_options.2 Curry", "click Done");
		has(run("back"), "1: Sushi 1", "2: Curry 0");
		has(run("click Resend event", "press Yes"), "\n \nGdzie zjemy w Łodzi?\n\nPizza\nSushi\nCurry\n");
		run("click Question", "click Edit poll question", "click Edit options", "type ce_poll_options.0 Pasta", "click Done",
				"click Save", "back");
		has(run("click Resend event", "press Yes"), "\n \nGdzie zjemy w Łodzi?\n\nPasta\nSushi\nCurry\n");
	}

	/**
	 * "Pizza please" matches no option, so it stays pending, flags the log button and is listed as
	 * not allocated. Allocating it to Pizza sends the automated reply saved for option 0 and moves
	 * the count. Once the event is deleted, allocating from the still-open incorrect reply screen
	 * fails with a toast.
	 */
	@Test
	public void incorrectReplyAlertsAndIsAllocatedWithItsAutomatedReply() {
		lunchView();
		run("row 0", "click Add automated response", "type automatedResponseValue Pizza it is", "click Save response", "back");
		run("sms 447700900001 Pizza please");
		has(run("click Refresh"), "eventLogBtn: \"!\"", "(phone) beep", "(phone) eventLogBtn pulses", "3: Pending 1");
		has(run("click eventLogBtn"), "Pizza please Incorrect response", "new_incorrectReply (ImageView)");
		has(run("click Incorrect responses"), "0: Bob Pizza please Not allocated");
		has(run("row 0"), "incorrectResponseContactName: \"447700900001\"", "0: Pizza", "2: Tacos");
		run("row 0");
		has(run("press Yes"), "(phone) SMS to 447700900001: Pizza it is", "0: Bob Pizza please Allocated to Pizza");
		String view = run("back", "back");
		has(view, "0: Pizza 1", "3: Pending 0", "eventLogBtn: \"Event log\"");
		assertFalse(view, view.contains("beep"));
		run("click eventLogBtn", "click Incorrect responses", "row 0", "click Go to event", "click Delete event", "press Yes", "row 1");
		has(run("press Yes"), "== ViewIncorrectResponseAct", "toast: The event could not be updated.");
	}
}
