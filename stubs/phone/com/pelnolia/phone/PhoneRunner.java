// Stands in for the phone's network: runs the app under Robolectric with the backend stand-in on 127.0.0.1, one
// server a run, and points the app's settings pelnolia.api and pelnolia.apiv2 at it.
package com.pelnolia.phone;

import com.pelnolia.server.Server;

import java.lang.reflect.Method;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.Sandbox;

public class PhoneRunner extends RobolectricTestRunner {

	private Server _server;

	public PhoneRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
		_server = new Server();
		_server.start();
		System.setProperty("pelnolia.apiv2", _server.v2Url());
		System.setProperty("pelnolia.api", _server.v1Url());
		super.beforeTest(sandbox, method, bootstrappedMethod);
	}

	@Override
	protected void finallyAfterTest(FrameworkMethod method) {
		super.finallyAfterTest(method);
		_server.stop();
	}
}
