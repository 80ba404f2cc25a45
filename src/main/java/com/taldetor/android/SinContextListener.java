package com.taldetor.android;

import org.json.JSONObject;

/**
 * Callback that receives the JSON configuration once the shared context has fetched it.
 */
public interface SinContextListener {
	
	public void onSinConfigurationChange(JSONObject config);
	
}
