// Stand-in for the licence library's obfuscator: holds nothing, since no licence is ever stored.
package com.google.android.vending.licensing;

public class AESObfuscator {
	public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
	}
}
