// Stand-in for Google Mobile Ads' AdSize: the banner sizes the app asks for.
package com.google.android.gms.ads;

public class AdSize {
	public static final AdSize BANNER = new AdSize(50);
	public static final AdSize FULL_BANNER = new AdSize(60);
	public static final AdSize SMART_BANNER = new AdSize(50);

	private final int _height;

	private AdSize(int height) {
		_height = height;
	}

	public int getHeight() {
		return _height;
	}
}
