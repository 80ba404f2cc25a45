package com.taldetor.android.util;

import org.json.JSONObject;

public class RestClient {

	/**
	 * GETs url and returns the answer as JSON, or null on failure.
	 */
	public static JSONObject toJSON(String url) {
		return NetUtils.getToJson(url);
	}
}
