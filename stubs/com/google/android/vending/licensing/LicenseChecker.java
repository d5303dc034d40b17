// Stand-in for the licence server's checker: there is no licence server, so it always refuses.
package com.google.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {
	/** The reason given with each refusal: the server answered "not licensed". */
	public static final int NOT_LICENSED = 0x0231;

	public LicenseChecker(Context context, ServerManagedPolicy policy, String encodedPublicKey) {
	}

	public void checkAccess(LicenseCheckerCallback callback) {
		callback.dontAllow(NOT_LICENSED);
	}

	public void onDestroy() {
	}
}
