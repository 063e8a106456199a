/*
 * Robolectric tests of the account screens, driven by typed commands to a Device whose run returns
 * the screen as text for Steps.has to check. Tests either boot the phone and register users
 * themselves or start from Steps.dashboard. Some also read app state directly: shared preferences,
 * the EventMessages database and the started-service queue.
 */
package com.pelnolia;

import static com.pelnolia.Steps.has;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;

import com.pelnolia.db.EventMessages;
import com.pelnolia.phone.Device;
import com.pelnolia.phone.PhoneRunner;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PhoneRunner.class)
public class AccountTest {

	/**
	 * JUnit builds a new test instance for each test method, so each test gets a fresh Device.
	 */
	private final Device phone = new Device();

	/**
	 * A wrong password keeps the login screen and shows an error toast; the registered password
	 * moves on to EditLocationAct, and saving a country code there reaches the dashboard.
	 */
	@Test
	public void registeredUserLogsInOnlyWithHerPassword() {
		phone.boot();
		has(Steps.register(phone, "ann@example.com", "pw1"), "== main", "toast: Account created.");
		phone.run("type login_email ann@example.com");
		phone.run("type login_password pw2");
		has(phone.run("click login_submit"), "== main", "toast: Wrong email or password", "login_submit: \"Log in\"\n");
		phone.run("type login_password pw1");
		has(phone.run("click login_submit"), "== EditLocationAct");
		phone.run("type countryCodeBox 254");
		has(phone.run("click Save"), "== MainDashAct", "welcomeMessage: \"Welcome Ann Lee\"");
	}

	/**
	 * With ann already registered, the form fails in turn on the empty full name, the mismatched
	 * confirmation and the taken email. A new email then succeeds, and the non-Latin name reaches
	 * the welcome line.
	 */
	@Test
	public void registerRefusesMissingDataMismatchAndTakenEmail() {
		phone.boot();
		Steps.register(phone, "ann@example.com", "pw1");
		phone.run("click Register");
		phone.run("type account_create_email ann@example.com");
		phone.run("type account_create_password pw1");
		phone.run("type account_create_confirmpw pw1");
		has(phone.run("click Register"), "== CreateAccountAct", "Missing data please try again.");
		phone.run("press OK");
		phone.run("type account_create_fullname Łucja Lee");
		phone.run("type account_create_confirmpw pw2");
		has(phone.run("click Register"), "== CreateAccountAct", "Passwords dont match");
		phone.run("press OK");
		phone.run("type account_create_confirmpw pw1");
		has(phone.run("click Register"), "== CreateAccountAct", "toast: An account with this email already exists");
		phone.run("type account_create_email lucja@example.com");
		has(phone.run("click Register"), "== main", "toast: Account created.");
		phone.run("type login_email lucja@example.com");
		phone.run("type login_password pw1");
		phone.run("click login_submit");
		phone.run("type countryCodeBox 48");
		has(phone.run("click Save"), "welcomeMessage: \"Welcome Łucja Lee\"");
	}

	/**
	 * Row 1 of the language spinner stores "de" in MkLoopPrefsFile and reloads the login screen,
	 * which is why the email typed before comes back empty.
	 */
	@Test
	public void otherLanguageIsStoredAndReloadsLogin() {
		phone.boot();
		phone.run("type login_email ann@example.com");
		has(phone.run("row 1 spn_default_language"), "== main", "login_email: \"\"", "spn_default_language: Deutsch");
		assertEquals("de", phone.app().getSharedPreferences("MkLoopPrefsFile", 0).getString(MkLoopApp.DEFAULT_LOCALE_KEY, null));
	}

	/**
	 * After logging out, the debug menu still lands on the login screen, so screens behind the
	 * login send the user back.
	 */
	@Test
	public void logOutLeavesForLoginAndLaterScreensRedirect() {
		Steps.dashboard(phone);
		has(phone.run("click Log out"), "== main");
		has(phone.run("menu debug_menu"), "== main");
	}

	@Test
	public void editedDetailsShowOnAccountView() {
		Steps.dashboard(phone);
		has(phone.run("click Account"), "account_view_email: \"ann@example.com\"", "account_view_fullname: \"Ann Lee\"",
				"account_view_orgname: \"Acme\"", "account_type_value: \"lite account\"");
		phone.run("click Edit");
		phone.run("type account_edit_fullname Łucja Smith");
		phone.run("type account_edit_orgname Beta");
		has(phone.run("click Save"), "== AccountViewAct", "account_view_fullname: \"Łucja Smith\"", "account_view_orgname: \"Beta\"");
		has(phone.run("click Main menu"), "welcomeMessage: \"Welcome Łucja Smith\"");
	}

	/**
	 * bob is registered first, so changing ann's email to his is refused and the message appears
	 * in account_edit_status. The single event message, at index 0, is then rekeyed to the new
	 * email.
	 */
	@Test
	public void editToTakenEmailShowsServersErrorAndSavingAgainRekeysMessages() throws Exception {
		phone.boot();
		Steps.register(phone, "bob@example.com", "pw2");
		Steps.dashboard(phone);
		EventMessages db = ((MkLoopApp) phone.app()).getEventMessagesDb();
		db.addEventMessage("254700900001", "1", "ann@example.com", 3, "yes,no", "question_type");
		phone.run("click Account");
		phone.run("click Edit");
		phone.run("type account_edit_username bob@example.com");
		has(phone.run("click Save"), "== AccountEditAct", "account_edit_status: \"An account with this email already exists\"");
		phone.run("type account_edit_username ann2@example.com");
		has(phone.run("click Save"), "== AccountViewAct", "account_view_email: \"ann2@example.com\"");
		assertEquals("ann2@example.com", db.getAllEventMessages().get(0).getUser());
	}

	@Test
	public void guideAndRecommendationReachServer() {
		Steps.dashboard(phone);
		phone.run("click Account");
		has(phone.run("click Send user guide"), "== AccountViewAct", "toast: The user guide has been sent");
		phone.run("click Recommend app");
		has(phone.run("click Recommend"), "== RecommendUserAct", "toast: Please enter an email address.");
		phone.run("type recommend_email_address bob@example.com");
		has(phone.run("click Recommend"), "== AccountViewAct", "toast: Recommendation sent.");
	}

	/**
	 * The country code saved on the location screen is the value it shows when opened again.
	 */
	@Test
	public void locationIsStored() {
		Steps.dashboard(phone);
		phone.run("click Account");
		has(phone.run("click Edit location"), "countryNameBox: \"Kenya\"", "countryCodeBox: \"254\"");
		phone.run("type countryCodeBox 44");
		phone.run("click Save");
		has(phone.run("click Edit location"), "countryNameBox: \"Kenya\"", "countryCodeBox: \"44\"");
	}

	/**
	 * The queue checkbox reads "[ ]" when off and "[x]" when on; leaving with back keeps the
	 * checkbox and both numbers.
	 */
	@Test
	public void smsQueueSettingsAreStoredAndMenuPushesQueue() {
		Steps.dashboard(phone);
		phone.run("click Account");
		has(phone.run("click SMS settings"), "sms_queue_enabled: \"Queue outgoing SMS\" [ ]");
		phone.run("click sms_queue_enabled");
		phone.run("type sms_batch_size_field 3");
		phone.run("type sms_send_interval_field 20");
		phone.run("back");
		has(phone.run("click SMS settings"), "[x]", "sms_batch_size_field: \"3\"", "sms_send_interval_field: \"20\"");
		// the phone runs the started service at once, so the push is seen before the phone settles
		shadowOf(phone.top()).clickMenuItem(phone.idOf("flush_queue_menu"));
		// The queued service intent carries the dispatcher service's class name as its action;
		// settle lets the phone finish after the check.
		assertEquals("com.pelnolia.services.SmsDispatcherService", shadowOf(phone.app()).peekNextStartedService().getAction());
		phone.settle();
	}

	/**
	 * The checkout for silver_account_upgrade is reported unpaid, so going back leaves the account
	 * type lite.
	 */
	@Test
	public void upgradeGoesToMarketCheckoutUnpaid() {
		Steps.dashboard(phone);
		phone.run("click Account");
		has(phone.run("click Upgrade"), "== UpgradeAccountAct", "btn_silver_account: \"Silver account\"");
		has(phone.run("click Silver account"), "(market) checkout silver_account_upgrade for ann@example.com: not paid");
		phone.run("back");
		has(phone.run("screen"), "account_type_value: \"lite account\"");
	}

	/**
	 * The test checks for the file the dump writes: mkloop.log under
	 * Android/data/com.pelnolia.util/files on external storage.
	 */
	@Test
	public void debugDumpsLogToExternalStorage() {
		Steps.dashboard(phone);
		phone.run("menu debug_menu");
		phone.run("click Clear log");
		has(phone.run("click Dump log"), "toast: Log dump successful!!");
		assertTrue(new File(Environment.getExternalStorageDirectory(), "Android/data/com.pelnolia.util/files/mkloop.log").exists());
	}
}
