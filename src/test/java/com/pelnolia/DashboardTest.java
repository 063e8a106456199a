/*
 * Robolectric tests of the main dashboard: the tip dialog, info popups, buttons, menus and exit
 * confirmation, and the advert banner for lite users. Progress dialog timing is checked by calling
 * MainDashAct directly and advancing the main looper.
 */
package com.pelnolia;

import static com.pelnolia.Steps.has;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pelnolia.phone.Device;
import com.pelnolia.phone.PhoneRunner;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PhoneRunner.class)
public class DashboardTest {

	private final Device phone = new Device();

	@Test
	public void dashboardOpensScreensPopupsAndMenus() {
		has(Steps.loggedIn(phone), "== EditLocationAct", "toast: You have 10 event sends left.");
		phone.run("type countryCodeBox 254");
		String dash = phone.run("click Save");
		// A fresh dashboard shows the tip both on the page and in a dialog; back closes only the
		// dialog.
		has(dash, "== MainDashAct", "info_box_textfield: \"Tip: ", "-- dialog\n  info_box_textfield: \"Tip: ");
		dash = phone.run("back");
		assertFalse(dash, dash.contains("-- dialog"));
		for(String info : new String[] {"Create", "List", "Targets", "Account", "Update", "Flush"}) {
			has(phone.run("click onClick" + info + "Info"), "-- popup");
			has(phone.run("press Close"), "== MainDashAct\n");
			assertFalse(phone.screen().contains("-- popup"));
		}
		// Each button must open its activity; two backs are run after each one before the next
		// button is tried.
		String[][] buttons = {{"Create event", "CreateEventWAct"}, {"Events", "EventListAct"}, {"Targets", "TargetsAct"},
				{"Account", "AccountViewAct"}, {"Contacts", "ContactsAct"}};
		for(String[] b : buttons) {
			has(phone.run("click " + b[0]), "== " + b[1] + "\n");
			phone.run("back");
			phone.run("back");
		}
		has(phone.run("click Update responses"), "\"Update responses\"\n");
		has(phone.run("menu main_dash_refresh_menu"), "== MainDashAct");
		assertFalse(phone.screen().contains("-- dialog"));
		has(phone.run("menu debug_menu"), "== DebugAct");
		phone.run("back");
		phone.run("back");
		has(phone.run("menu ad_test"), "== ParcelTestSrcAct", "\"Ad\"");
		phone.run("back");
		phone.run("back");
		has(phone.run("click Exit"), "Are you sure you want to exit?");
		has(phone.run("press No"), "== MainDashAct");
		has(phone.run("click Exit"), "Are you sure you want to exit?");
		has(phone.run("press Yes"), "== main\n");
	}

	@Test
	public void bannerShowsForLiteUserNotBeforeLogin() {
		String login = phone.boot();
		assertFalse(login, login.contains("\"Ad\""));
		String dash = Steps.dashboard(phone);
		has(dash, "== MainDashAct", "\"Ad\"");
		// indexOf equals lastIndexOf only when the banner text occurs once, so this rejects a
		// second banner; its presence was checked just before.
		assertEquals(dash, dash.indexOf("\"Ad\""), dash.lastIndexOf("\"Ad\""));
	}

	/**
	 * A delayed hide left over from the first show must not close the second: after the main
	 * looper idles for 2 seconds, the dialog opened with "two" is still showing.
	 */
	@Test
	public void progressShownAgainOutlastsEarlierDelayedHide() {
		Steps.dashboard(phone);
		MainDashAct dash = (MainDashAct) phone.top();
		dash.displayProgressDialog("one");
		dash.hideProgDialog();
		dash.displayProgressDialog("two");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(dash._progressDialog.isShowing());
	}
}
