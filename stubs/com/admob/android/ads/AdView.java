package com.admob.android.ads;

import android.app.Activity;
import android.util.Log;
import android.view.View;

/**
 * Stand-in for the AdMob SDK's ad view, which no registry serves: a plain view whose requests
 * never bring an ad, so each one is reported to the listener as failed.
 */
public class AdView extends View {

	private SimpleAdListener listener;
	private String keywords;

	public AdView(Activity activity) {
		super(activity);
	}

	public void setAdListener(SimpleAdListener listener) {
		this.listener = listener;
	}

	public void setKeywords(String keywords) {
		this.keywords = keywords;
	}

	public boolean hasAd() {
		return false;
	}

	public void requestFreshAd() {
		Log.i("AdView", "request keywords=" + keywords);
		if (listener != null)
			listener.onFailedToReceiveRefreshedAd(this);
	}
}
