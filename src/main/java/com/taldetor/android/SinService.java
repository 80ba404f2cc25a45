/*
 * Service whose creation is only logged; onBind returns null, so clients cannot bind to it.
 */
package com.taldetor.android;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class SinService extends Service {

	@Override
	public void onCreate() {
		L.d("SinService.onCreate()");
	}
	
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

}
