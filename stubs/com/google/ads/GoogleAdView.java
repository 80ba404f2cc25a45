package com.google.ads;

import android.content.Context;
import android.util.Log;
import android.view.View;

/**
 * Stand-in for the AdSense SDK's ad view, which no registry serves: a plain view that logs the
 * parameters of the request it is asked to make; no ad ever arrives.
 */
public class GoogleAdView extends View {

	public GoogleAdView(Context context) {
		super(context);
	}

	public void showAds(AdSenseSpec spec) {
		Log.i("GoogleAdView", "request " + spec.generateParameters(getContext()));
	}
}
