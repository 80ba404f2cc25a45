package com.taldetor.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.taldetor.android.puzzle.PuzzlePreferenceManager;
import com.taldetor.android.puzzle.kittens.R;
import com.taldetor.android.util.SoundUtils;

public class SplashWebActivity extends Activity {

	private WebView mWebView;
	private Handler mHandler = new Handler();
	
	/**
	 * Delay in milliseconds, counted from the JavaScript call rather than from onCreate.
	 */
	private final int SPLASH_DISPLAY_LENGHT = 2000;
	
	@Override
	public void onCreate(Bundle icicle) 
	{
		super.onCreate(icicle);
						
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.splashweb);
				
		mWebView = (WebView) findViewById(R.id.webview);
		mWebView.setHorizontalScrollBarEnabled(false);
		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.setInitialScale(100);
		
		//disable background
		mWebView.setBackgroundDrawable(null);
		
		//config web view
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setSavePassword(false);
		webSettings.setSaveFormData(false);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(false);
		// Without a chrome client, JavaScript alert() calls would not reach onJsAlert for logging.
		mWebView.setWebChromeClient(new MyWebChromeClient());
		
		// Inject the SplashJavaScript object into this pages JavaScript runtime environment. 
		// It will be accessed from the client-side JavaScript with the variable name splash
		mWebView.addJavascriptInterface(new SplashJavaScriptInterface(), "splash");
				
		//load web content
		boolean loadDefault = true;
		
		// loadDefault is always true here, so the bundled asset page is always loaded.
		if(loadDefault) {
			Log.d(L.LOGTAG, "splash loading default");
			mWebView.loadUrl("file:///android_asset/index.html");
		}
		
		//load up preferences
		if(!SinPreferenceManager.isLoaded)
			SinPreferenceManager.loadPreferences(this);
		// Preferences load after the page request is made; sound again depends on soundOn being
		// loaded first.
		if(!PuzzlePreferenceManager.isLoaded)
			PuzzlePreferenceManager.loadPreferences(this);
		
		if(SinPreferenceManager.soundOn) SoundUtils.getInstance().playFromResource(this, R.raw.appear);	
	}
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		// a splash left before its 2 s opens nothing
		mHandler.removeCallbacksAndMessages(null);
	}
	
	/**
	 * Called only from JavaScript through splash.goToNextActivity(); if the page never calls it,
	 * the splash stays open.
	 */
	public void startNextActivity()
	{
		//---wait a period of time before starting the next activity---
		mHandler.postDelayed(new Runnable() 
		{
			public void run() 
			{
				Class cls = null;
				try {
					cls = Class.forName(getPackageName()+".PuzzleActivity");
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
				if (cls != null) {
					Intent mainIntent = new Intent(SplashWebActivity.this, cls);
					SplashWebActivity.this.startActivity(mainIntent);
				}
				SplashWebActivity.this.finish();
			}
		}, SPLASH_DISPLAY_LENGHT);
	}
	
	/**
	 * Provides a hook for calling "alert" from javascript. Useful for
	 * debugging your javascript.
	 */
	final class MyWebChromeClient extends WebChromeClient {
		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
			Log.d(L.LOGTAG, message);
			// confirm() releases the page script waiting on the alert; without it the script stays
			// blocked.
			result.confirm();
			return true;
		}
	}
	
	/**
	 * Provides a way to communicate from the JavaScript environment to the Android environment.
	 */
	final class SplashJavaScriptInterface {
	
		/**
		 * This is not called on the UI thread. Posts a runnable to invoke 
		 * startNextActivity on the UI thread.
		 */
		public void goToNextActivity() {
			// JavaScript interface calls arrive off the UI thread, so the work is posted to
			// mHandler, which was created on the UI thread with the activity.
			mHandler.post(new Runnable() {
				public void run() {
					Log.d(L.LOGTAG, "goToNextActivity() called from JS");
					startNextActivity();
				}
			});
		}
	}
}
