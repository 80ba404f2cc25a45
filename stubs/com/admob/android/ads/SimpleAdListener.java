package com.admob.android.ads;

import android.util.Log;

/**
 * Stand-in for the AdMob SDK's listener adapter, which no registry serves: it logs what it hears.
 */
public class SimpleAdListener {

	public void onFailedToReceiveAd(AdView adView) {
		Log.i("SimpleAdListener", "failed to receive ad");
	}

	public void onFailedToReceiveRefreshedAd(AdView adView) {
		Log.i("SimpleAdListener", "failed to receive refreshed ad");
	}

	public void onReceiveAd(AdView adView) {
		Log.i("SimpleAdListener", "received ad");
	}

	public void onReceiveRefreshedAd(AdView adView) {
		Log.i("SimpleAdListener", "received refreshed ad");
	}
}
