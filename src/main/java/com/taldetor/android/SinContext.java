/*
 * Process-wide singleton holding app settings: market query, ad keywords, the ad refresh flag, the
 * latest version code, screen size, user account and the fetched JSON configuration. The first
 * getContext call that passes an Application stores it and starts one background fetch of the
 * configuration. When the fetch finishes, the result is stored and each registered listener is
 * called on that background thread while the lock is held. Later callers may pass null and get the
 * same instance.
 */
package com.taldetor.android;

import android.app.Application;
import android.os.AsyncTask;

import com.taldetor.android.util.NetUtils;
import com.taldetor.android.util.ResManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SinContext {
	
	public static final String PREFFERENCE_FILE_PREFIX = "sinPref_";
	public static String serverUrl = "http://portal.example/android-apps/service.php";
	public static String appsUrl = "http://portal.example/";
	
	/**
	 * The single instance, created on the first getContext call whatever argument is passed.
	 */
	private static SinContext context = null;
	
	private String marketQuery = "ExampleStudio";
	private String keyWords = "coca cola";
	private boolean adRefreshForce = false;
	private int versionLatest = 0;
	
	private int screenWidth = 320;
	private int screenHeight = 320;
	
	
	private String userAccount = null;
	private String userName = null;
	
	private JSONObject jsonConfig = null;
	
	/**
	 * Guards contextListeners between addListener and the notification loop in the fetch task.
	 */
	private Object lock = new Object();
	
	private Application application = null;
	
	/**
	 * Only listeners added before the fetch finishes are called; the list is walked once and never
	 * replayed.
	 */
	private ArrayList<SinContextListener> contextListeners = new ArrayList<SinContextListener>();
	
	private SinContext() {
		
	}
	
	//makes sure that context is just one instance 
	public static SinContext getContext(Application app) {
		if (context == null) {
			context = new SinContext();
		}
		
		// The Application is stored only once, so the configuration is fetched at most once per
		// process.
		if (context.application == null && app != null) {
			context.application = app;
			context.fetchConfiguration();
		}
		
		
		return context;
	}
	
	public void addListener(SinContextListener listener) {
		synchronized (lock) {
			contextListeners.add(listener);
		}
	}
	
	private void fetchConfiguration() {
		new AsyncTask() {
			@Override
			protected Object doInBackground(Object... arg0) {
				String appType = application.getString(ResManager.getResStringId(application, "app_type"));
				String appShortName = application.getString(ResManager.getResStringId(application, "app_name_short"));
				
				String url = "http://stats.example/android/settings.php?appType="+appType+"&appId="+appShortName;
				
				L.d("Activity.loadAds() - fetch settings from url:", url);
				
				// Stored before the listeners are notified, so getMarketQueryForCategory called
				// from a callback already sees the new configuration.
				jsonConfig = NetUtils.getToJson(url);
				
				//now inform listeners
				synchronized (lock) {
					for (SinContextListener l : contextListeners) {
						l.onSinConfigurationChange(jsonConfig);
					}
				}
				
				return null;
			}
		}.execute();
	}
	
	/**
	 * Before any configuration arrives this returns the default marketQuery. Afterwards it returns
	 * the marketQuery of the first category matching the argument, an empty string if that
	 * category lacks the key, or null if nothing matches or parsing fails.
	 */
	public String getMarketQueryForCategory(String category) {
		
		if (jsonConfig == null) {
			return marketQuery;
		}
		
		try {
			JSONArray jsonCategories = jsonConfig.optJSONArray("categories");
			
			if (jsonCategories != null) {
				for (int i=0; i<jsonConfig.getJSONArray("categories").length(); i++) {
					if (jsonCategories.getJSONObject(i).getString("category").equals(category)) {
						return jsonCategories.getJSONObject(i).optString("marketQuery");
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			L.e("SinContext.getMarketQueryForCategory() - Failed partsing json", e);
		}
		
		return null;
		
	}

	public int getScreenWidth() {
		return screenWidth;
	}

	public void setScreenWidth(int screenWidth) {
		this.screenWidth = screenWidth;
	}

	public int getScreenHeight() {
		return screenHeight;
	}

	public void setScreenHeight(int screenHeight) {
		this.screenHeight = screenHeight;
	}

	public String getMarketQuery() {
		return marketQuery;
	}

	public void setMarketQuery(String marketQuery) {
		this.marketQuery = marketQuery;
	}

	public String getKeyWords() {
		return keyWords;
	}

	public void setKeyWords(String keyWords) {
		this.keyWords = keyWords;
	}

	public void setVersionLatest(int versionCode) {
		this.versionLatest = versionCode;
		
	}

	public int getVersionLatest() {
		return versionLatest;
	}

	public String getUserAccount() {
		return userAccount;
	}

	public void setUserAccount(String userAccount) {
		this.userAccount = userAccount;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public JSONObject getJsonConfig() {
		return jsonConfig;
	}

	public void setJsonConfig(JSONObject jsonConfig) {
		this.jsonConfig = jsonConfig;
	}

	public void setAdRefreshForce(boolean adRefreshForce) {
		this.adRefreshForce = adRefreshForce;
	}

	public boolean isAdRefreshForce() {
		return adRefreshForce;
	}
}
