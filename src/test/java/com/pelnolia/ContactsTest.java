/*
 * Robolectric tests of the contact screens, started from a Kenya dashboard with prefix +254.
 * Contacts are created, listed, edited and deleted by typed commands, and the contact list text is
 * checked after each step.
 */
package com.pelnolia;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelnolia.phone.Device;
import com.pelnolia.phone.PhoneRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PhoneRunner.class)
public class ContactsTest {

	@Test
	public void contactIsCreatedEditedAndDeleted() {
		Device phone = new Device();
		Steps.dashboard(phone, "Kenya", "+254");
		phone.run("click Contacts");
		phone.run("click Create contact");
		String screen = phone.run("click Save");
		assertTrue(screen, screen.startsWith("== CreateContactAct") && screen.contains("toast: Please enter a first name"));
		phone.run("type contact_first_name Bob");
		phone.run("type contact_last_name Kim");
		phone.run("type contact_email bob@example.com");
		phone.run("type contact_mob_no 0712345678");
		phone.run("click Save");
		phone.run("click Create contact");
		phone.run("type contact_first_name Cat");
		phone.run("type contact_mob_no 0799");
		phone.run("click Save");
		screen = phone.run("click Contact list");
		// The stored number drops its leading zero and takes the default prefix, so 0712345678
		// becomes +254712345678 and 0799 becomes +254799. Missing fields leave blank gaps in the
		// row.
		assertTrue(screen, screen.contains("0: Bob Kim bob@example.com +254712345678\n    1: Cat   +254799\n"));
		// The first row command opens the contact's option list and the second picks from it.
		phone.run("row 0");
		screen = phone.run("row 0"); // Edit
		assertTrue(screen, screen.contains("contact_first_name: \"Bob\""));
		phone.run("type contact_first_name Bobby");
		screen = phone.run("click Save");
		assertTrue(screen, screen.contains("0: Bobby Kim bob@example.com +254712345678\n"));
		phone.run("row 1");
		screen = phone.run("row 1"); // Delete
		assertFalse(screen, screen.contains("Cat"));
		phone.run("back");
		screen = phone.run("click Contact list");
		assertTrue(screen, screen.endsWith("list:\n    0: Bobby Kim bob@example.com +254712345678\n"));
	}

	@Test
	public void nonLatinNamesAndChosenCountryAreKept() {
		Device phone = new Device();
		Steps.dashboard(phone, "Kenya", "+254");
		phone.run("click Contacts");
		phone.run("click Create contact");
		phone.run("type contact_first_name Łucja");
		phone.run("row 14 contact_mob_prefix"); // Netherlands
		phone.run("type contact_mob_no 0612");
		phone.run("click Save");
		String screen = phone.run("click Contact list");
		// The country chosen in the prefix spinner replaces the default, so 0612 on the +31 row is
		// stored as +31612, and the choice survives a later edit of the name.
		assertTrue(screen, screen.contains("0: Łucja   +31612\n"));
		phone.run("row 0");
		phone.run("row 0"); // Edit
		phone.run("type contact_last_name Żak");
		screen = phone.run("click Save");
		assertTrue(screen, screen.contains("0: Łucja Żak  +31612\n"));
	}
}
