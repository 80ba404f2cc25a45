/*
 * Static holder of per-app settings kept in a private SharedPreferences file named with a prefix
 * plus the short app name. loadPreferences reads the values and compares the stored version code
 * with the installed one to set freshInstall and updateInstall. storePreferences writes the values
 * back, together with the installed version code. isLoaded tells BaseActivity whether a load is
 * still needed.
 */
package com.taldetor.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;

import com.taldetor.android.util.ResManager;

public class SinPreferenceManager {
	
	public static boolean freshInstall = false;
	public static boolean updateInstall = false;
	/**
	 * Set by loadPreferences, and cleared by BaseActivity.onStop to force a reload.
	 */
	public static boolean isLoaded = false;
	
	public static int versionCode = 0;
	/**
	 * Neither loaded nor stored here.
	 */
	public static int appUserId = -1;
	public static int storedVersionCode = 0;
	public static boolean soundOn = true;
	public static boolean hintOn = true;
	public static boolean fan = false;
	
	public static String accountEmail = "none";
	
	/**
	 * Values read and written here but changed elsewhere; BaseActivity shows fanUsers plus one in
	 * its fan dialog.
	 */
	public static int registeredUsers = 0;
	public static int fanUsers = 0;

	
	public static void loadPreferences(Context context) {
		
		Resources resources = context.getResources();
		
		SharedPreferences prefs = context.getSharedPreferences(SinContext.PREFFERENCE_FILE_PREFIX+resources.getString(ResManager.getResStringId(context, "app_name_short")), Context.MODE_PRIVATE);

		
		soundOn = prefs.getBoolean("soundOn", true);
		hintOn = prefs.getBoolean("hintOn", true);
		fan = prefs.getBoolean("fan", false);
		accountEmail = prefs.getString("accountEmail", "none");
		registeredUsers = prefs.getInt("registeredUsers", 0);
		fanUsers = prefs.getInt("fanUsers", 0);
		
		storedVersionCode = prefs.getInt("versionCode", 0);
		
		PackageManager packageManager = context.getPackageManager();

		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			
			// A stored code of 0, meaning nothing was saved yet, counts as a fresh install. For
			// example, stored 3 with installed 5 gives updateInstall true, and stored 5 with
			// installed 5 gives both flags false.
			freshInstall = storedVersionCode == 0;
			
			versionCode = packageInfo.versionCode;
			updateInstall = packageInfo.versionCode > storedVersionCode && !freshInstall;
			
			L.i("VersionCode:" + packageInfo.versionCode + " storeVersionCode:" + storedVersionCode + " freshInstall:"+freshInstall + " updateInstall:"+updateInstall);
			
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		// Each load replaces the context's keywords with the resource value, including any set
		// earlier from fetched configuration.
		SinContext.getContext(null).setKeyWords(resources.getString(ResManager.getResStringId(context, "adsence_keywords")));
		
		isLoaded = true;
	}
	
	public static void storePreferences(Context context) {
		
		Resources resources = context.getResources();
		
		SharedPreferences prefs = context.getSharedPreferences(SinContext.PREFFERENCE_FILE_PREFIX+resources.getString(ResManager.getResStringId(context, "app_name_short")), Context.MODE_PRIVATE);
	    SharedPreferences.Editor ed = prefs.edit();
	    
	    PackageManager packageManager = context.getPackageManager();

		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			// The installed version is saved so the next load can tell a fresh install from an
			// update.
			ed.putInt("versionCode", packageInfo.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		
		ed.putBoolean("soundOn", soundOn);
		ed.putBoolean("hintOn", hintOn);
		ed.putBoolean("fan", fan);
		ed.putString("accountEmail", accountEmail);
		ed.putInt("registeredUsers", registeredUsers);
		ed.putInt("fanUsers", fanUsers);
		    
		// commit writes synchronously and returns only after the file is saved.
		ed.commit(); 
	}
}
