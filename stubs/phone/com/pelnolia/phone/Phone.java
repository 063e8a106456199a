// Stands in for the phone: the start of the app here. It boots the app under Robolectric and reads the user's
// commands, one a line, from standard input, printing the screen after each.
package com.pelnolia.phone;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;


public class Phone {

	public static void main(String[] args) {
		Result result = new JUnitCore().run(Session.class);
		for(Failure f : result.getFailures()) {
			System.out.println(f.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(PhoneRunner.class)
	public static class Session {
		@Test
		public void run() throws Exception {
			Device phone = new Device();
			System.out.print(phone.boot());
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
			String line;
			while((line = in.readLine()) != null) {
				if(line.trim().isEmpty() || line.startsWith("#")) {
					continue;
				}
				System.out.println("> " + line);
				try {
					System.out.print(phone.run(line));
				} catch(RuntimeException e) {
					System.out.println("! " + e);
				}
			}
		}
	}
}
