/*
 * Builds a link for more games and offers it in an OK/Cancel dialog. The market query comes from
 * the config category that matches this app's type, or else from SinContext, and OK hands the link
 * to NetUtils.openUrl.
 */
package com.taldetor.android.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.taldetor.android.SinContext;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class DialogUtils {

	/**
	 * Offers more games of this kind. The promo query is the marketQuery of config's category for
	 * this app's type, else SinContext's market query.
	 */
	public static void showPromoMoreDialog(final Activity activity, JSONObject config) {
		final String appType = activity.getString(ResManager.getResStringId(activity, "app_type"));
		final String appId = activity.getString(ResManager.getResStringId(activity, "app_name_short"));

		String promoQuery = SinContext.getContext(null).getMarketQuery();
		JSONArray categories = config == null ? null : config.optJSONArray("categories");
		// Every category is checked and the last match wins. With appType "puzzle" and categories
		// [{puzzle, "a"}, {puzzle, "b"}], the query ends as "b". A null config or a missing
		// categories array leaves SinContext's query.
		for (int i = 0; categories != null && i < categories.length(); i++) {
			JSONObject category = categories.optJSONObject(i);
			// A category with an empty or absent marketQuery is passed over, because optString
			// gives an empty string for it.
			if (category != null && appType.equals(category.optString("category")) && category.optString("marketQuery").length() > 0)
				promoQuery = category.optString("marketQuery");
		}

		// promoQuery is URL-encoded, since a market query can hold spaces and symbols; promoKey is
		// "other_" followed by the app type.
		final String url = SinContext.appsUrl + "?app_short_name=" + appId + "&app_type=" + appType + "&app_package="
				+ activity.getPackageName() + "&promoQuery=" + URLEncoder.encode(promoQuery) + "&promoKey=other_" + appType;

		new AlertDialog.Builder(activity)
				.setIcon(ResManager.getResDrawableId(activity, "icon"))
				.setTitle(ResManager.getResStringId(activity, "menu_getMore"))
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						NetUtils.openUrl(activity, url);
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
					}
				})
				.create().show();
	}
}
