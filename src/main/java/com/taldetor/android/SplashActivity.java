package com.taldetor.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.taldetor.android.puzzle.PuzzlePreferenceManager;
import com.taldetor.android.puzzle.kittens.R;
import com.taldetor.android.util.SoundUtils;

public class SplashActivity extends Activity {
	
	/**
	 * Delay in milliseconds (2000 = 2 s) before PuzzleActivity is started.
	 */
	private final int SPLASH_DISPLAY_LENGHT = 2000;
	
	private final Handler handler = new Handler();
	
	@Override
	public void onCreate(Bundle icicle) 
	{
		super.onCreate(icicle);
						
		// requestWindowFeature must come before setContentView or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		//load up preferences
		Log.d(L.LOGTAG, "Splash.onCreate SinPreferenceLoaded:"+SinPreferenceManager.isLoaded
				+" PuzzlePreferenceLoaded:"+PuzzlePreferenceManager.isLoaded);
		// Each manager is loaded only once per process; a second splash reuses the already-loaded
		// static state.
		if(!SinPreferenceManager.isLoaded)
			SinPreferenceManager.loadPreferences(this);
		if(!PuzzlePreferenceManager.isLoaded)
			PuzzlePreferenceManager.loadPreferences(this);
		
		// Sound is played only after preferences are loaded, since soundOn comes from
		// SinPreferenceManager.
		if(SinPreferenceManager.soundOn) SoundUtils.getInstance().playFromResource(this, R.raw.appear);	
		
		//show splash screen
		setContentView(R.layout.splashscreen);
				
		//---wait a period of time before starting the next activity---
		handler.postDelayed(new Runnable() 
		{
			public void run() 
			{
				// If the class lookup fails, cls stays null and nothing is started; the splash
				// still finishes.
				Class cls = null;
				try {
					cls = Class.forName(getPackageName()+".PuzzleActivity");
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
				if (cls != null) {
					Intent mainIntent = new Intent(SplashActivity.this, cls);
					SplashActivity.this.startActivity(mainIntent);
				}
				SplashActivity.this.finish();
			}
		}, SPLASH_DISPLAY_LENGHT);
	}
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		// a splash left before its 2 s opens nothing
		handler.removeCallbacksAndMessages(null);
	}
}
