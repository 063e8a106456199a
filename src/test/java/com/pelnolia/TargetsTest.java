/*
 * Exercises target groups, the member lists that events are sent to. The tests build a group from
 * phone contacts and typed members, edit, remove and export members, and duplicate and delete
 * groups. They also check the lite account's group limit, choosing groups for an event, and
 * non-Latin names. The first test fills the phone's contact book with the Device contact command.
 * The helpers createTarget and home move between the targets screens and the dashboard.
 */
package com.pelnolia;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelnolia.phone.Device;
import com.pelnolia.phone.PhoneRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PhoneRunner.class)
public class TargetsTest {

	/** From the targets screen: creates a target group by name; returns the screen after Next. */
	private static String createTarget(Device phone, String name) {
		phone.run("click Create target");
		phone.run("type target_group_name " + name);
		return phone.run("click Next");
	}

	/** Goes back to the dashboard and closes its tip. */
	private static void home(Device phone) {
		// Each back pops one screen and the loop stops on the first screen headed by MainDashAct;
		// the loop has no bound, so it only ends if the dashboard appears.
		while(!phone.run("back").startsWith("== MainDashAct")) {
			// back again
		}
		phone.run("back");
	}

	@Test
	public void targetGetsPhoneContactsAndTypedMember() {
		Device phone = new Device();
		// The dialling code is given with a plus; member numbers later read as +254 followed by
		// the local number without its leading 0, so 0722000003 becomes +254722000003.
		Steps.dashboard(phone, "Kenya", "+254");
		phone.run("contact Amy Ash 0722000001 amy@example.com");
		phone.run("contact Eve Lee 0722000002 eve@example.com");
		phone.run("contact Bob Orr 0722000003 bob@example.com");
		// The trailing word is an account type, so Hal is stored in an account; the Facebook list
		// shows him and the plain phone lists leave him out.
		phone.run("contact Hal Ward 0722000004 hal@example.com com.htc.socialnetwork.facebook");
		phone.run("click Targets");
		phone.run("click Create target");
		// A name containing $ is not accepted, and the field reads empty.
		String screen = phone.run("type target_group_name Team$");
		assertTrue(screen, screen.contains("target_group_name: \"\""));
		phone.run("type target_group_name Team");
		screen = phone.run("click Next");
		// Two more groups are allowed after this one, so the limit here is three, as
		// liteAccountAtItsLimitIsRefused confirms.
		assertTrue(screen, screen.contains("textTitle: \"Team\"") && screen.contains("toast: You can create 2 more target groups."));
		assertFalse(screen, screen.contains("doneBtn"));
		phone.run("click Add from phone");
		screen = phone.run("click chooseFacebookContacts");
		assertTrue(screen, screen.contains("list:\n    0: Hal Ward \nFacebook contact\n  \"Done\""));
		phone.run("back");
		// ABCD lists the phone contacts Amy Ash and Bob Orr, leaving out Eve and the account
		// contact Hal.
		screen = phone.run("click ABCD");
		assertTrue(screen, screen.contains("list:\n    0: Amy Ash\n    1: Bob Orr\n  \"Done\""));
		// The filter E leaves only Eve Lee; under the filter AB, row 1 is Bob, as the member list
		// below shows.
		phone.run("type edit E");
		screen = phone.run("click Filter");
		assertTrue(screen, screen.contains("list:\n    0: Eve Lee\n  \"Done\""));
		phone.run("type edit AB");
		phone.run("click Filter");
		phone.run("row 1");
		phone.run("click Done");
		screen = phone.run("click All phone contacts");
		assertTrue(screen, screen.contains("0: Amy Ash\n    1: Bob Orr\n    2: Eve Lee\n"));
		// Row 2 of All phone contacts adds Eve; members print as name, email and the number in
		// +254 form.
		screen = phone.run("row 2");
		assertTrue(screen, screen.contains("0: Bob Orr bob@example.com +254722000003\n    1: Eve Lee eve@example.com +254722000002\n"));
		phone.run("click Done");
		// A member typed in with only a first name and an email has an empty last name, hence the
		// two spaces after Dan, and no number.
		phone.run("click New contact");
		phone.run("type contact_first_name Dan");
		phone.run("type contact_email dan@example.com");
		phone.run("click Save");
		phone.run("back");
		phone.run("back");
		phone.run("click Target list");
		screen = phone.run("row 0");
		assertTrue(screen, screen.contains("textTitle: \"Team\"\n  list:\n    0: Bob Orr bob@example.com +254722000003\n"
				+ "    1: Eve Lee eve@example.com +254722000002\n    2: Dan  dan@example.com\n"));
	}

	@Test
	public void membersEditedAndRemovedTargetDuplicatedAndDeleted() {
		Device phone = new Device();
		Steps.dashboard(phone, "Kenya", "+254");
		phone.run("click Targets");
		createTarget(phone, "Team");
		for(String name : new String[] { "Dan", "Eve" }) {
			phone.run("click New contact");
			phone.run("type contact_first_name " + name);
			phone.run("type contact_mob_no 0711");
			phone.run("click Save");
		}
		// A tap on a member opens a choice list, and the second tap picks from that list.
		phone.run("row 0");
		phone.run("row 0"); // Edit
		phone.run("type contact_last_name Doe");
		String screen = phone.run("click Save");
		// Rows print first name, last name, email and mobile separated by spaces, so an empty
		// email leaves two spaces; 0711 with code +254 becomes +254711.
		assertTrue(screen, screen.contains("0: Dan Doe  +254711\n    1: Eve   +254711\n"));
		phone.run("row 1");
		screen = phone.run("row 1"); // Remove
		assertTrue(screen, screen.contains("list:\n    0: Dan Doe  +254711\n  \"Add"));
		// Email list attaches the group as CSV with a header row, which the device prints after
		// reading the file back.
		screen = phone.run("click Email list");
		assertTrue(screen, screen.contains("(phone) attachment:\nfirst_name, last_name, email, mobile, pin\nDan, Doe, "));
		// The duplicate, titled Team2, carries the same single member, Dan Doe.
		phone.run("click Duplicate");
		phone.run("type target_title Team2");
		screen = phone.run("click Save");
		assertTrue(screen, screen.contains("toast: Target created."));
		phone.run("back");
		phone.run("back");
		screen = phone.run("click Target list");
		assertTrue(screen, screen.contains("0: Team\n    1: Team2\n"));
		screen = phone.run("row 1");
		assertTrue(screen, screen.contains("textTitle: \"Team2\"\n  list:\n    0: Dan Doe  +254711\n"));
		// Deleting Team2 leaves Team; deleting Team as well leaves the target list empty.
		phone.run("click Delete target");
		screen = phone.run("press Yes");
		assertTrue(screen, screen.endsWith("list:\n    0: Team\n"));
		phone.run("row 0");
		phone.run("click Delete target");
		screen = phone.run("press Yes");
		assertTrue(screen, screen.endsWith("== TargetListAct\n  title: \"Pelnolia\"\n  list:\n"));
	}

	@Test
	public void liteAccountAtItsLimitIsRefused() {
		Device phone = new Device();
		Steps.dashboard(phone, "Kenya", "+254");
		phone.run("click Targets");
		createTarget(phone, "A");
		phone.run("back");
		phone.run("back");
		// The second group leaves one more allowed, and the third reaches the limit but is still
		// created.
		assertTrue(createTarget(phone, "B").contains("toast: You can create 1 more target group."));
		phone.run("back");
		phone.run("back");
		assertTrue(createTarget(phone, "C").contains("toast: You have reached your target group limit."));
		phone.run("back");
		phone.run("back");
		// A fourth group is refused, and the screen stays on CreateTargetAct, so the list ends
		// with A, B and C.
		String screen = createTarget(phone, "D");
		assertTrue(screen, screen.startsWith("== CreateTargetAct") && screen.contains("toast: You have reached your target group limit."));
		phone.run("back");
		screen = phone.run("click Target list");
		assertTrue(screen, screen.endsWith("list:\n    0: A\n    1: B\n    2: C\n"));
	}

	@Test
	public void selectModesReturnTheChosenTarget() {
		Device phone = new Device();
		Steps.dashboard(phone, "Kenya", "+254");
		phone.run("click Targets");
		createTarget(phone, "Team");
		phone.run("back");
		phone.run("back");
		createTarget(phone, "Club");
		home(phone);
		EventSteps.yesNoEvent(phone, "Party", "Coming?");
		// From the yes/no event's setup, Team, the first group, is picked, and addTargets returns
		// to the launch screen.
		phone.run("click Use existing targets");
		phone.run("row 0");
		String screen = phone.run("click addTargets");
		assertTrue(screen, screen.startsWith("== LaunchSiteAct"));
		home(phone);
		phone.run("click Events");
		phone.run("row 0");
		// The event's targets list shows only Team, and Add target lists both groups without the
		// addTargets button.
		screen = phone.run("click Targets");
		assertTrue(screen, screen.contains("list:\n    0: Team\n  \"Add target\""));
		screen = phone.run("click Add target");
		assertTrue(screen, screen.contains("list:\n    0: Team\n    1: Club\n") && !screen.contains("addTargets"));
		// Tapping Club adds it at once and returns to the event's targets, which now list both
		// groups.
		screen = phone.run("row 1");
		assertTrue(screen, screen.startsWith("== EventTargetsViewAct") && screen.contains("list:\n    0: Team\n    1: Club\n"));
	}

	@Test
	public void nonLatinTargetAndMemberNamesAreKept() {
		Device phone = new Device();
		Steps.dashboard(phone, "Kenya", "+254");
		phone.run("click Targets");
		// Polish letters in both the group title and a member's name must survive saving and the
		// return to the target list.
		createTarget(phone, "Łódź");
		phone.run("click New contact");
		phone.run("type contact_first_name Żaneta");
		phone.run("type contact_mob_no 0711");
		String screen = phone.run("click Save");
		assertTrue(screen, screen.contains("textTitle: \"Łódź\"\n  list:\n    0: Żaneta   +254711\n"));
		phone.run("back");
		phone.run("back");
		screen = phone.run("click Target list");
		assertTrue(screen, screen.endsWith("list:\n    0: Łódź\n"));
	}
}
