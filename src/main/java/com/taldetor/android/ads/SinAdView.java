/*
 * Holds one ad provider's view inside a LinearLayout and routes keyword, refresh and has-ad calls
 * to whichever provider is active. startProvider must run first. It records the provider, clears
 * any previous child view, builds a GoogleAdView for ADSENSE or an AdMob AdView for ADMOB, and
 * then pushes the keywords from SinContext. restartAdProvider rebuilds the same provider, and
 * refreshAds retries AdMob requests on a background thread until an ad arrives or the attempt
 * limit is reached. NONE and TALDETOR create no view, so the per-provider methods take no action
 * for them and hasAd reports true.
 */
package com.taldetor.android.ads;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.admob.android.ads.AdManager;
import com.admob.android.ads.AdView;
import com.admob.android.ads.SimpleAdListener;
import com.google.ads.AdSenseSpec;
import com.google.ads.GoogleAdView;
import com.taldetor.android.L;
import com.taldetor.android.SinContext;
import com.taldetor.android.util.ResManager;

//universal ad view
public class SinAdView extends LinearLayout {
	
	public enum SinAdProvider {NONE, ADSENSE, ADMOB, TALDETOR};
	
	private GoogleAdView googleAdView = null;
	private AdView admobAdView = null;
	
	/**
	 * Counts AdMob request attempts since the last refreshAds call; retries stop once the count
	 * reaches 10.
	 */
	int refreshTrys = 0;
	/**
	 * When false, refreshAdsInternal starts no new AdMob request, which also ends a retry loop
	 * already under way.
	 */
	boolean refreshEnabled = true;
	/**
	 * Passed to AdSense as its test flag each time keywords are set.
	 */
	boolean testMode = false;
	
	public SinAdProvider sinAdProvider = SinAdProvider.NONE;
	
	public SinAdView(Context context) {
		super(context);
	}
	
	public SinAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void startProvider(SinAdProvider provider, boolean testMode)
	{
		L.d("SinAd.startProvider() - provider:",provider.toString()," testMode:",testMode);
		sinAdProvider = provider;
		this.testMode = testMode;
		// Old children and references are dropped first, so switching provider leaves only the new
		// view attached.
		removeAllViews();
		googleAdView = null;
		admobAdView = null;
		
		switch(sinAdProvider)
		{
		case ADSENSE:
			googleAdView = new GoogleAdView(getContext());
			addView(googleAdView);
			break;
		case ADMOB:
			AdManager.setTestDevices(new String[] { "emulator" } );
			// The AdView constructor takes an Activity, so this view must sit in an Activity
			// context, or the cast throws ClassCastException.
			admobAdView = new AdView((Activity)getContext());
			admobAdView.setAdListener(new AdMobListener());
			addView(admobAdView);
			break;
		case TALDETOR:
			break;
		}
		
		// Keywords are sent to whichever provider was just created; for NONE and TALDETOR nothing
		// happens.
		setKeywords(SinContext.getContext(null).getKeyWords());
	}
	
	/**
	 * With force true the provider is always rebuilt; otherwise it is rebuilt only when SinContext
	 * reports isAdRefreshForce. Either way the rebuild resets testMode to false.
	 */
	public void restartAdProvider(boolean force)
	{
		//update ads if restart of activity
		if(force)
		{
			L.d("SinAdView.restartAdProvider() force:",force);
			startProvider(sinAdProvider, false);
		}
		else if(SinContext.getContext(null).isAdRefreshForce())
		{
			L.d("SinAdView.restartAdProvider() force:",force);
			startProvider(sinAdProvider, false);
		}
	}
	
	public void setKeywords(String keywords)
	{
		L.d("SinAd.setKeywords() - kewords:",keywords);
		Context context = getContext();
		switch(sinAdProvider)
		{
		case ADSENSE:
			// Each call builds a new spec from string resources looked up by name, with the
			// keywords read from SinContext.
			ExtendedAdSenseSpec spec = (ExtendedAdSenseSpec) new ExtendedAdSenseSpec( context.getString(ResManager.getResStringId(context, "adsence_client_id")) )
			.setCompanyName( context.getString(ResManager.getResStringId(context, "adsence_company_name") ))
			.setAppName( context.getString(ResManager.getResStringId(context, "app_name")) )
			.setKeywords( SinContext.getContext(null).getKeyWords() )
			.setChannel( context.getString(ResManager.getResStringId(context, "adsence_channel_id")) )
			.setAdType( AdSenseSpec.AdType.TEXT_IMAGE )
			.setAdTestEnabled(testMode);
			googleAdView.showAds(spec);
			break;
		case ADMOB:
			admobAdView.setKeywords(SinContext.getContext(null).getKeyWords());
			break;
		case TALDETOR:
			break;
		}

	}
	
	public void refreshAds()
	{
		L.d("SinAd.refreshAds() called");
		// Resetting the counter gives each outside refresh call a new budget of attempts.
		refreshTrys = 0;
		refreshAdsInternal();
	}
	
	private void refreshAdsInternal()
	{
		refreshTrys++;
		L.d("SinAd.refreshAdsInternal() called trys:"+refreshTrys);
		switch(sinAdProvider)
		{
		case ADSENSE:
			L.d("SinAd.refreshAdsInternal() success");
			break;
		case ADMOB:
			
			// Worked trace: the first call raises refreshTrys to 1, and each failed attempt
			// re-enters through onPostExecute. Requests therefore run for counts 1 to 9, and count
			// 10 stops the loop. Nothing runs if an ad is already present.
			if(refreshEnabled && refreshTrys < 10 && !admobAdView.hasAd())
			{
				//perform on background thread
				new AsyncTask(){
					@Override
					protected Object doInBackground(Object... arg0) {
						// The request is made, and the background thread then sleeps 3 s before
						// onPostExecute checks hasAd on the UI thread.
						admobAdView.requestFreshAd();
						try {
							L.d("SinAd.refreshAdsInternal() fail.. wait a moment and start again");
							Thread.sleep(3000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						return null;
					}
					protected void onPostExecute(Object result) { 
						if(!admobAdView.hasAd()) refreshAdsInternal(); //recursive call if fail
						else L.d("SinAd.refreshAdsInternal() success");
					}
				}.execute();		
			}
			break;
		case TALDETOR:
			break;
		}
	}

	public boolean hasAd()
	{
		// Defaults to true, so ADSENSE, NONE and TALDETOR always report an ad; only ADMOB asks its
		// view.
		boolean hasAd = true;
		switch(sinAdProvider)
		{
		case ADSENSE:
			break;
		case ADMOB:
			hasAd = admobAdView.hasAd();
			break;
		case TALDETOR:
			break;
		}	
		return hasAd;
	}

	public boolean isRefreshEnabled() {
		return refreshEnabled;
	}
	public void setRefreshEnabled(boolean refreshEnabled) {
		this.refreshEnabled = refreshEnabled;
	}
	
    /**
     * Each callback only defers to SimpleAdListener; none of them feeds the retry loop, which
     * polls hasAd instead.
     */
    private class AdMobListener extends SimpleAdListener 
    {
        public void onFailedToReceiveAd(AdView adView) {
            super.onFailedToReceiveAd(adView);
        }

        public void onFailedToReceiveRefreshedAd(AdView adView) {
            super.onFailedToReceiveRefreshedAd(adView);
        }

        public void onReceiveAd(AdView adView) {
            super.onReceiveAd(adView);
        }

        public void onReceiveRefreshedAd(AdView adView) {
            super.onReceiveRefreshedAd(adView);
        }
    }
}
