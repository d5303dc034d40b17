// Stand-in for Google Mobile Ads' AdRequest: keywords are kept, no request is ever sent.
package com.google.android.gms.ads;

import java.util.HashSet;
import java.util.Set;

public class AdRequest {
	public static final int ERROR_CODE_INTERNAL_ERROR = 0;
	public static final int ERROR_CODE_INVALID_REQUEST = 1;
	public static final int ERROR_CODE_NETWORK_ERROR = 2;
	public static final int ERROR_CODE_NO_FILL = 3;

	private AdRequest() {
	}

	public static class Builder {
		private final Set<String> _keywords = new HashSet<String>();

		public Builder addKeyword(String keyword) {
			_keywords.add(keyword);
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
