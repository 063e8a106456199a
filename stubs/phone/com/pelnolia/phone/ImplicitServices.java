// Stands in for Android's check of service intents: an app that targets an SDK before 21 (this one targets 8) may
// start a service by an implicit intent, which Android resolves among the installed services; Robolectric refuses it.
package com.pelnolia.phone;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ImplicitServices extends ShadowContextImpl {

	@Implementation
	@Override
	protected ComponentName startService(Intent service) {
		String app = RuntimeEnvironment.getApplication().getPackageName();
		if(service.getComponent() == null && service.getPackage() == null
				&& RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.LOLLIPOP) {
			service = new Intent(service).setPackage(app);
		}
		return super.startService(service);
	}
}
