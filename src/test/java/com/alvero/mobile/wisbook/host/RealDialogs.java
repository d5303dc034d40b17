package com.alvero.mobile.wisbook.host;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Host set-up for managed dialogs (Activity.showDialog): Robolectric's ShadowActivity prepares a
 * dialog only the first time and before the dialog has made its views, so onPrepareDialog finds
 * none of an AlertDialog's views. This shadow does what Android does: create the dialog once
 * (with its onCreate), then onPrepareDialog before every show. Use with @Config(shadows = ...).
 */
@Implements(Activity.class)
public class RealDialogs extends ShadowActivity {
	@RealObject
	private Activity _act;
	private final Map<Integer, Dialog> _dialogs = new HashMap<>();

	@Implementation
	protected boolean showDialog(int id, Bundle args) {
		Dialog d = _dialogs.get(id);
		if (d == null) {
			d = ReflectionHelpers.callInstanceMethod(Activity.class, _act, "onCreateDialog",
					ClassParameter.from(int.class, id), ClassParameter.from(Bundle.class, args));
			if (d == null) return false;
			ReflectionHelpers.callInstanceMethod(Dialog.class, d, "dispatchOnCreate", ClassParameter.from(Bundle.class, null));
			_dialogs.put(id, d);
		}
		ReflectionHelpers.callInstanceMethod(Activity.class, _act, "onPrepareDialog", ClassParameter.from(int.class, id),
				ClassParameter.from(Dialog.class, d), ClassParameter.from(Bundle.class, args));
		d.show();
		return true;
	}

	@Implementation
	protected void dismissDialog(int id) {
		Dialog d = _dialogs.get(id);
		if (d == null) throw new IllegalArgumentException("no dialog with id " + id + " was ever shown");
		d.dismiss();
	}

	@Implementation
	protected void removeDialog(int id) {
		Dialog d = _dialogs.remove(id);
		if (d != null) d.dismiss();
	}
}
