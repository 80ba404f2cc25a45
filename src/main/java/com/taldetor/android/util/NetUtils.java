/*
 * Network helpers: a connectivity check, opening a URL in whatever activity views it, and GET or
 * form-POST requests whose whole body is parsed as one JSON object. Request and parse failures are
 * logged and give null instead of throwing.
 */
package com.taldetor.android.util;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.taldetor.android.L;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONObject;

public class NetUtils {

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing connectivity service and a missing active network both count as offline.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static void openUrl(Context context, String url) {
		L.d("NetUtils.openUrl() - ", url);
		// An exception, for instance when no activity can view the URL, is logged and does not
		// reach the caller.
		try {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (Exception e) {
			L.e("NetUtils.openUrl() - no activity for ", url, " ", e);
		}
	}

	/**
	 * GETs url and returns its body as JSON, or null when the request or the parsing fails.
	 */
	public static JSONObject getToJson(String url) {
		return requestJson(url, null);
	}

	/**
	 * POSTs params form-encoded to url and returns the body as JSON, or null on failure.
	 */
	public static JSONObject postToJson(String url, Map<String, String> params) {
		StringBuilder form = new StringBuilder();
		try {
			// Pairs are joined with '&' in the map's iteration order, and each key and value is
			// UTF-8 URL-encoded. A map that iterates {"name": "a b", "n": "1"} gives name=a+b&n=1.
			for (Map.Entry<String, String> p : params.entrySet()) {
				if (form.length() > 0)
					form.append('&');
				form.append(URLEncoder.encode(p.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(p.getValue(), "UTF-8"));
			}
		} catch (IOException e) {
			L.e("NetUtils.postToJson() - ", e);
			return null;
		}
		return requestJson(url, form.toString());
	}

	/**
	 * A null form means GET. A form turns on output, which makes HttpURLConnection send a POST
	 * with the form as its body.
	 */
	private static JSONObject requestJson(String url, String form) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			// Connecting and reading each give up after 10 s, so a silent server ends in null.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			if (form != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = connection.getOutputStream();
				out.write(form.getBytes("UTF-8"));
				out.close();
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			// An error status of 400 or more makes getInputStream throw, which also yields null.
			// copyInputStream closes the response stream.
			FileUtils.copyInputStream(connection.getInputStream(), body);
			return new JSONObject(body.toString("UTF-8"));
		} catch (Exception e) {
			L.e("NetUtils - request failed: ", url, " ", e);
			return null;
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}
}
