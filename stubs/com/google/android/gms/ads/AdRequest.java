package com.google.android.gms.ads;

/**
 * Stand-in for the ad request of Google's ad SDK: it carries nothing, as no ad service is reached.
 */
public class AdRequest {

	public static class Builder {

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
