package com.pelnolia;

import com.pelnolia.phone.Device;

/**
 * Event steps the event tests share, typed as a user does them.
 */
public class EventSteps {

	/** From the dashboard, makes a yes/no SMS event signed "Ann" through the wizard; returns SelectTargetsAct. */
	public static String yesNoEvent(Device phone, String title, String question) {
		phone.run("click Create event");
		phone.run("type ce_titleEt " + title);
		phone.run("click Next");
		phone.run("click Yes or no question");
		phone.run("type ce_3_yn_question " + question);
		phone.run("type question_signoff_box Ann");
		phone.run("click Next");
		phone.run("click SMS");
		phone.run("type timeLimitField 3");
		return phone.run("click Done");
	}

	/** From the dashboard, makes a poll SMS event with the given options through the wizard; returns SelectTargetsAct. */
	public static String pollEvent(Device phone, String title, String... options) {
		phone.run("click Create event");
		phone.run("type ce_titleEt " + title);
		phone.run("click Next");
		phone.run("click Poll");
		phone.run("type ce_poll_question {#first_name}, which day?");
		phone.run("type question_signoff_box Ann");
		phone.run("click Next");
		for(int i = 0; i < options.length; i++) {
			phone.run("type ce_poll_options." + i + " " + options[i]);
		}
		phone.run("click Done");
		phone.run("click SMS");
		phone.run("type timeLimitField 3");
		return phone.run("click Done");
	}

	/** From SelectTargetsAct, makes a new target with members typed by hand (first name, mobile, ...); returns LaunchSiteAct. */
	public static String newTarget(Device phone, String name, String... firstNamesAndMobNos) {
		phone.run("click Create target");
		phone.run("type target_group_name " + name);
		phone.run("click Next");
		for(int i = 0; i < firstNamesAndMobNos.length; i += 2) {
			phone.run("click New contact");
			phone.run("type contact_first_name " + firstNamesAndMobNos[i]);
			phone.run("type contact_last_name Smith");
			phone.run("type contact_mob_no " + firstNamesAndMobNos[i + 1]);
			phone.run("click Save");
		}
		return phone.run("click Done");
	}

	/** From SelectTargetsAct, picks the first existing target; returns LaunchSiteAct. */
	public static String existingTarget(Device phone) {
		phone.run("click Use existing targets");
		phone.run("row 0");
		return phone.run("click addTargets");
	}

	/** From LaunchSiteAct, sends the event and confirms the SMS count; returns the finish page. */
	public static String sendNow(Device phone) {
		phone.run("click Send event");
		return phone.run("press Yes");
	}

	/**
	 * Logs in and sends the yes/no event "Party" ("Dear {#first_name}, will you come?") to a new target
	 * "Friends" with one member, Bob (07700900001, sent to 447700900001); returns the finish page.
	 */
	public static String sentEvent(Device phone) {
		Steps.dashboard(phone, "United Kingdom", "44");
		yesNoEvent(phone, "Party", "Dear {#first_name}, will you come?");
		newTarget(phone, "Friends", "Bob", "07700900001");
		return sendNow(phone);
	}
}
