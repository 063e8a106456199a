// Stands in for the user's eye while the phone runs the app: a view that starts an animation (a pulse) is seen.
package com.pelnolia.phone;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

class Pulses {

	private final Set<Animation> _seen = Collections.newSetFromMap(new IdentityHashMap<Animation, Boolean>());

	/** Adds "(phone) NAME pulses" to the events for each shown view under v with an animation not seen before. */
	void watch(View v, StringBuilder events) {
		if(v.getVisibility() != View.VISIBLE) {
			return;
		}
		for(Animation a : shadowOf(v).getAnimations()) {
			if(_seen.add(a)) {
				events.append("(phone) ").append(v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "a view")
						.append(" pulses\n");
			}
		}
		if(v instanceof ViewGroup) {
			for(int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				watch(((ViewGroup) v).getChildAt(i), events);
			}
		}
	}
}
