package com.alvero.mobile.wisbook.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Host set-up (registered in robolectric.properties): Robolectric's ShadowActivity fakes two
 * things the app relies on, so this shadow runs the framework's own code for them, as on a device.
 * Its showDialog calls onPrepareDialog before the dialog's onCreate (an AlertDialog has no views yet)
 * and only on the first show; its getParent ignores the parent a tab's activity is attached with.
 */
@Implements(Activity.class)
public class RealActivity extends ShadowActivity {

	@Implementation
	protected Activity getParent() {
		return reflector(Framework.class, realActivity).getParent();
	}

	@Implementation
	protected boolean showDialog(int id, Bundle args) {
		return reflector(Framework.class, realActivity).showDialog(id, args);
	}

	@Implementation
	protected void dismissDialog(int id) {
		reflector(Framework.class, realActivity).dismissDialog(id);
	}

	@Implementation
	protected void removeDialog(int id) {
		reflector(Framework.class, realActivity).removeDialog(id);
	}

	@ForType(Activity.class)
	interface Framework {
		@Direct
		Activity getParent();

		@Direct
		boolean showDialog(int id, Bundle args);

		@Direct
		void dismissDialog(int id);

		@Direct
		void removeDialog(int id);
	}
}
