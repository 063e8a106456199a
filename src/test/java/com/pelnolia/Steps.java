package com.pelnolia;

import static org.junit.Assert.assertTrue;

import com.pelnolia.phone.Device;

/**
 * Steps many tests share, typed as a user does them.
 */
public class Steps {

	/** Registers an account from the login screen and returns to it. */
	public static String register(Device phone, String email, String password) {
		phone.run("click Register");
		phone.run("type account_create_email " + email);
		phone.run("type account_create_password " + password);
		phone.run("type account_create_confirmpw " + password);
		phone.run("type account_create_fullname Ann Lee");
		phone.run("type account_create_orgname Acme");
		return phone.run("click Register");
	}

	/** Boots the phone, registers a new account and logs in; returns the first screen after login. */
	public static String loggedIn(Device phone) {
		phone.boot();
		register(phone, "ann@example.com", "pw1");
		phone.run("type login_email ann@example.com");
		phone.run("type login_password pw1");
		return phone.run("click login_submit");
	}

	/** Logs in, gives the location the first start asks for and closes the tips dialog; returns the dashboard. */
	public static String dashboard(Device phone) {
		return dashboard(phone, "Kenya", "254");
	}

	/** The same, with the given country and dialling code. */
	public static String dashboard(Device phone, String country, String code) {
		loggedIn(phone);
		phone.run("type countryNameBox " + country);
		phone.run("type countryCodeBox " + code);
		phone.run("click Save");
		return phone.run("back");
	}

	/** Asserts that the screen shows each of the texts. */
	public static void has(String screen, String... texts) {
		for(String text : texts) {
			assertTrue(text + " in\n" + screen, screen.contains(text));
		}
	}
}
