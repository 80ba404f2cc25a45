/*
 * Receiver that logs each broadcast it gets, with its context and intent, and does nothing else.
 */
package com.taldetor.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SinBrodcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		
		L.d("SinBrodcastReceiver.onReceive() - context:",context," intent:", intent);

	}

}
