package com.taldetor.android.puzzle;

import android.app.Activity;
import android.webkit.WebView;

import com.taldetor.android.L;
import com.taldetor.android.SinContext;
import com.taldetor.android.puzzle.kittens.R;

/**
 * Shows the portal's banner for this app in the main layout's banner web view.
 */
public class BannerManager {

	public void initBanner(Activity activity) {
		WebView bannerWebView = (WebView) activity.findViewById(R.id.bannerWebView);
		String url = SinContext.appsUrl + "banner.php?app_short_name=" + activity.getString(R.string.app_name_short)
				+ "&app_type=" + activity.getString(R.string.app_type) + "&app_package=" + activity.getPackageName();
		L.d("BannerManager.initBanner() - ", url);
		bannerWebView.loadUrl(url);
	}
}
