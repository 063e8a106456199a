/*
 * Boots a fresh simulated phone and checks that the app opens on the login screen, with English
 * selected among four languages and the log-in button shown.
 */
package com.pelnolia;

import static org.junit.Assert.assertTrue;

import com.pelnolia.phone.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.pelnolia.phone.PhoneRunner;

@RunWith(PhoneRunner.class)
public class StartTest {

	@Test
	public void appStartShowsLoginWithLanguages() {
		String screen = new Device().boot();
		assertTrue(screen, screen.startsWith("== main\n"));
		assertTrue(screen, screen.contains("spn_default_language: English (4 choices)"));
		assertTrue(screen, screen.contains("login_submit: \"Log in\""));
	}
}
