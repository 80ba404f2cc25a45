package com.admob.android.ads;

import android.util.Log;

import java.util.Arrays;

/**
 * Stand-in for the AdMob SDK's settings, which no registry serves.
 */
public class AdManager {

	public static void setTestDevices(String[] devices) {
		Log.i("AdManager", "test devices " + Arrays.toString(devices));
	}
}
