/*
 * Shared base activity that sets up each screen and handles the fan menu, the update and exit
 * dialogs, account replies and remote configuration. onCreate reads the app name, type and short
 * id from string resources and sets the log tag and debug flag. It then starts the shared
 * SinContext, which fetches remote configuration, asks for a user account, starts the analytics
 * tracker, stores the screen size and loads preferences if needed. The options menu shows one fan
 * item, which opens one of two dialogs depending on the stored fan flag. Shared state lives in the
 * SinContext singleton and the static SinPreferenceManager fields, which onDestroy writes back to
 * storage.
 */
package com.taldetor.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.taldetor.android.util.NetUtils;
import com.taldetor.android.util.ReflectionUtils;
import com.taldetor.android.util.ResManager;
import com.taldetor.android.util.Utils;

import java.net.URLEncoder;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public class BaseActivity extends Activity implements SinContextListener {
	
	/**
	 * Dialog ids passed to showDialog and built in onCreateDialog. MENU_BE_A_FAN is a menu item id
	 * with its own numbering, so sharing the value 100 with DIALOG_UPDATE_AVAILABLE causes no
	 * clash.
	 */
	public static final int DIALOG_UPDATE_AVAILABLE = 100;
	public static final int DIALOG_BE_A_FAN = 101;
	public static final int DIALOG_YOU_A_FAN = 102;
	public static final int DIALOG_EXIT = 103;
	private static final int MENU_BE_A_FAN = 100;
	
	/**
	 * onActivityResult treats a reply with this request code as carrying an "accounts" string
	 * array extra.
	 */
	public static final int REQUEST_GET_ACCOUTS = 123;
	
	/**
	 * These defaults hold only until onCreate replaces them from resources. appId comes from
	 * "app_name_short" and serves as the log tag, the key matched against a config item's itemUri,
	 * and a parameter in promo URLs.
	 */
	protected String appName = "noName";
	protected String appType = "noType";
	protected String appId = "noId";	
	
	protected GoogleAnalyticsTracker tracker;
	
	/**
	 * Alias of the activity for the anonymous listener classes below, where this would mean the
	 * listener itself.
	 */
	protected Activity self = this;
	
	/**
	 * Created with the activity on the main thread, so work posted from the background
	 * configuration callback runs on the main thread.
	 */
	protected final Handler handler = new Handler();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		appName = getString(ResManager.getResStringId(self, "app_name"));
		appType = getString(ResManager.getResStringId(self, "app_type"));
		appId = getString(ResManager.getResStringId(self, "app_name_short"));
		
		L.LOGTAG = appId;
		
		String debugLog = getString(ResManager.getResStringId(self, "debug_log_enabled"));
		
		// Debug logging is on only when the resource string is exactly "true"; the "d" flag in
		// fetched configuration can later override it.
		L.debugLogEnabled = debugLog != null && debugLog.equals("true");
		
		L.i("Starting... "+getPackageName());
		
		// start sin context
		SinContext.getContext(getApplication());
		
		// register user
		registerUser();
		
		// The tracker is started with a property id from resources; trackPageView, trackEvent and
		// dispatch below depend on it, and onDestroy stops it.
		tracker = GoogleAnalyticsTracker.getInstance();
		tracker.start(getString(ResManager.getResStringId(self, "props_google_analitics")), self);
	    
	    // store the screen size
	    DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		// Passing null works here because the earlier call with the Application has already
		// created the singleton; null never replaces a stored Application.
		SinContext.getContext(null).setScreenHeight(dm.heightPixels);
		SinContext.getContext(null).setScreenWidth(dm.widthPixels);
		
		// Preferences are read only while isLoaded is false, so activities created after the first
		// one reuse the static values until onStop clears the flag.
		if (!SinPreferenceManager.isLoaded) {
			SinPreferenceManager.loadPreferences(this);
		}
	    
		Utils.sendRemoteMessageAsync(this, "canvas");
		
		tracker = GoogleAnalyticsTracker.getInstance();
		// Dispatching right away sends the queued page view now rather than leaving it in the
		// tracker's queue.
		tracker.trackPageView("canvas");
		tracker.dispatch();
	}

	/**
	 * Subclasses may override this to change or skip the account lookup; the base version hands
	 * the request to ReflectionUtils.
	 */
	protected void registerUser() {
		ReflectionUtils.requestGetUserAccount(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// Clearing the flag makes the next onCreate reread the preference file, which then holds
		// what onDestroy stored.
		SinPreferenceManager.isLoaded =false;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Writes the static preference values back to storage, then stops the tracker started in
		// onCreate.
		SinPreferenceManager.storePreferences(this);
		
		tracker.stop();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
	
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * The platform calls this once per id and reuses the dialog it returns, so values read here,
	 * such as the fan count, are the ones current when that id is first shown. Unknown ids fall
	 * through to the superclass.
	 */
	protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case DIALOG_UPDATE_AVAILABLE:
                dialog = new AlertDialog.Builder(this)
                .setIcon(ResManager.getResDrawableId(self, "icon"))
                .setTitle(getString(ResManager.getResStringId(self, "app_name")))
                .setMessage(getString(ResManager.getResStringId(self, "lbl_update_available")))
                .setPositiveButton(getString(ResManager.getResStringId(self, "btn_update")), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    	soundClickPositive();
                    	
                    	// The update button opens a stats link that carries the short app id, with
                    	// the package name as the redirect target.
                    	String url = "http://stats.example/logstat.php?act_own=32&socialType=android&appId="+getString(ResManager.getResStringId(self, "app_name_short"))+"&channel=updateDialog&redirectTo="+getPackageName();
                    	NetUtils.openUrl(self, url);
                    }
                })
                .setNegativeButton(getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    	soundClickNegative();
                        dialog.cancel();
                    }
                })
                .create();
                break;
                
            case DIALOG_BE_A_FAN:
            	dialog = new AlertDialog.Builder(this)
                .setIcon(ResManager.getResDrawableId(self, "ic_menu_favorite_on"))
                .setTitle(ResManager.getResStringId(self, "btn_become_a_fan"))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        L.d("Become a Fan clicked");
                        // With a network, the user and fan are registered through Utils and the
                        // positive sound plays. Without one, only a toast and the negative sound
                        // appear; the dialog closes in both cases.
                        if (NetUtils.isNetworkAvailable(self)) {
	                        Utils.addUser(self);
	                        Utils.addFan(self, handler);
	                        soundClickPositive();
                        } else {
                        	Utils.showToastShort(self, ResManager.getResStringId(self, "msg_no_network_description"));
                        	soundClickNegative();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    	soundClickNegative();
                        dialog.dismiss();
                    }
                })
                .create();
            	break;
            	
            case DIALOG_YOU_A_FAN:
            	
            	// The count shown is the stored fanUsers plus one. For example, a stored 41
            	// displays "42 Fans."
            	String message = (SinPreferenceManager.fanUsers+1) + " Fans.";
            	
                dialog = new AlertDialog.Builder(this)
                .setIcon(ResManager.getResDrawableId(self, "ic_menu_favorite_on"))
                .setMessage(message)
                .setTitle(ResManager.getResStringId(self, "lbl_fans"))
                .setPositiveButton(ResManager.getResStringId(self, "btn_close"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        L.d("You are a Fan");
                        soundClickPositive();
                    }
                })
                .create();
            	break;
            	
            case DIALOG_EXIT:
            	
	            
	            dialog = new AlertDialog.Builder(this)
	            .setIcon(ResManager.getResDrawableId(self, "icon"))
	            .setTitle(ResManager.getResStringId(self, "app_name"))
	            .setItems(ResManager.getResArrayId(self, "dialog_exit"), new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {
	                	soundMenuClick();
	                	// whichButton is the index of the chosen entry in the "dialog_exit" array:
	                	// 0 opens a promo for this app's category, 1 a general one, and any other
	                	// index only plays the click sound.
	                	switch (whichButton) {
	                    case 0:
	                    	
	                    	L.d("exit dialog open first option clicked");
	                    	
	                        // For example, with appType "puzzle" this case sends
	                        // promoKey=other_puzzle and records the event action exit_more_puzzle.
	                        String url = SinContext.appsUrl+"?app_short_name="+appId+"&app_type="+appType+"&app_package="+getPackageName();
	                		// getMarketQueryForCategory returns null once config is loaded and no
	                		// category matches; the app's market query stands in for it then.
	                		String promoQuery = SinContext.getContext(null).getMarketQueryForCategory(appType);
	                		if (promoQuery == null) promoQuery = SinContext.getContext(null).getMarketQuery();
	                		url += "&promoQuery="+URLEncoder.encode(promoQuery)+"&promoKey=other_"+appType ;
	    	            	
	                		NetUtils.openUrl(self,url);
	                		
	                		Utils.sendRemoteMessageAsync(self, "exit_more_"+appType);
	                		
	                		tracker.trackEvent("promo", "exit_more_"+appType, "exit_more_"+appType, 1);
	                		tracker.dispatch(); 
	                		
	                		break;
	                    case 1:
	                    	
	                    	L.d("exit dialog open other games");
	                    	
	                    	String url2 = SinContext.appsUrl+"?app_short_name="+appId+"&app_type="+appType+"&app_package="+getPackageName();
	                		// This option always uses the app-wide market query and the fixed key
	                		// other_games.
	                		url2 += "&promoQuery="+ URLEncoder.encode(SinContext.getContext(null).getMarketQuery()) +"&promoKey=other_games" ;
	    	            	
	                		NetUtils.openUrl(self,url2);
	                		
	                		Utils.sendRemoteMessageAsync(self, "exit_more");
	                		
	                		tracker.trackEvent("promo", "exit_more", "exit_more"+appType, 1);
	                		tracker.dispatch(); 
	                		
	                		break;
	                	}
	                }
	            })
                .setNegativeButton(getString(ResManager.getResStringId(self, "lbl_quit")), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    	soundClickNegative();
                        self.finish();
                    }
                })
                .setPositiveButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    	soundClickPositive();
                    	dialog.cancel();
                    }
                })
                .create();
	        break;
	        
            default:
            	dialog = super.onCreateDialog(id);
        }
        
        return dialog;
    }
	
	/**
	 * Empty sound hooks that the dialog and menu handlers call; subclasses override them to play
	 * sounds.
	 */
	public void soundClickPositive() {
	}
	
	public void soundClickNegative() {
	}
	
	public void soundMenuOpen() {
	}
	
	public void soundMenuClick() {
	}	
	
	/**
	 * Both tracking helpers dispatch at once, and trackEvent always records a value of 1.
	 */
	public void trackPageView(String page) {
		tracker.trackPageView(page);
		tracker.dispatch();
	}
	
	public void trackEvent(String category, String action, String label) {
		tracker.trackEvent(category, action, label, 1);
		tracker.dispatch();
	}
	
	/**
	 * Lets other code run r on this activity's main-thread handler.
	 */
	public void handlerPost(final Runnable r) {
		handler.post(r);
	}
	
	
	
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// create a new option to become a fan
		prepareMenu(menu);
		return super.onCreateOptionsMenu(menu);
	}
	    
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// refresh the fan option
		prepareMenu(menu);
		return super.onPrepareOptionsMenu(menu);
	}
	    
	/**
	 * Called on both menu creation and preparation, so the single fan item is cleared and rebuilt
	 * each time the menu opens; its label and icon follow the current fan flag.
	 */
	protected void prepareMenu(Menu menu) {
		soundMenuOpen();
		menu.clear();
		if (SinPreferenceManager.fan) { // alredy a fan	    	
			menu.add(0, MENU_BE_A_FAN, 0, getResources().getString(ResManager.getResStringId(self, "btn_you_a_fan"))).setIcon(ResManager.getResDrawableId(self, "ic_menu_favorite_on"));
		} else { // not yet a fan
			menu.add(0, MENU_BE_A_FAN, 0, getResources().getString(ResManager.getResStringId(self, "btn_become_a_fan"))).setIcon(ResManager.getResDrawableId(self, "ic_menu_favorite_off"));
		}
	}
	    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retval = true;
		switch (item.getItemId()) {
		case MENU_BE_A_FAN:
			// Non-fans get the join dialog; fans get the fan-count dialog.
			if (!SinPreferenceManager.fan) {
				showDialog(DIALOG_BE_A_FAN);
			} else {
				showDialog(DIALOG_YOU_A_FAN);
			}
			break;
			
		default:
			// Returning false lets the platform or other handlers process any other item.
			retval = false;
		}
	    
	    return retval;
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

	    switch(requestCode) {
	    
	        // A cancelled request comes back without RESULT_OK and may have no data or extras; it
	        // registers no one.
	        case REQUEST_GET_ACCOUTS: {
	            if (resultCode != RESULT_OK || data == null) break;
	            final String extrasKey = "accounts";
	            L.d("BaseActivity.onActivityResult.REQUEST_GET_ACCOUTS - ", extrasKey, ":", Arrays.toString(data.getStringArrayExtra(extrasKey)));
	            
                final String[] accounts = data.getStringArrayExtra(extrasKey);
                // Only the first account is used.
                if (accounts != null && accounts[0]!=null) {
                	
                	SinContext.getContext(null).setUserAccount(accounts[0]);
                	// The user name is the text before the last "@"; for example, "name@host"
                	// gives "name".
                	String userName = accounts[0].substring(0, accounts[0].lastIndexOf("@"));
                	SinContext.getContext(null).setUserName(userName);
	                
	                // store email & account
	                if (accounts[0] != null) {
	                	L.d("BaseActivity.onActivityResult - registering account:", accounts[0]);
	                	SinPreferenceManager.accountEmail = accounts[0];
	                	
	                	// Registers the user, then saves preferences at once so the account email
	                	// is stored without waiting for onDestroy.
	                	Utils.addUser(this);
	                	SinPreferenceManager.storePreferences(self);
	                }
                }
	            
	        }
	        break;
	        
	    }
	}
	
	
	
	
	 
	/**
	 * Called from SinContext's fetch on a background thread. It copies marketQuery into the
	 * context, then looks for the category whose "category" equals appType; with several matches
	 * the last one wins, because the loop does not stop early. Each item in that category whose
	 * itemUri equals appId has its settings applied on the main thread.
	 */
	public void onSinConfigurationChange(JSONObject jsonConfig) {
		try {
			
			L.d("BaseActivity.onSinConfigurationChange() - config:", jsonConfig);
			
			JSONArray jsonCategories = null;
			JSONArray jsonCategoryItems = null;
			
			String marketQuery = jsonConfig.optString("marketQuery");
			
			if (marketQuery != null ) {
				SinContext.getContext(null).setMarketQuery(marketQuery);
			}
			
			jsonCategories = jsonConfig.optJSONArray("categories");
			
			if (jsonCategories != null) {
				for (int i=0; i<jsonConfig.getJSONArray("categories").length(); i++) {
					if (jsonCategories.getJSONObject(i).getString("category").equals(appType)) {
						jsonCategoryItems = jsonCategories.getJSONObject(i).getJSONArray("categoryItems");
					}
				}
			}
			
			if (jsonCategoryItems != null) {
				
				for (int i=0; i<jsonCategoryItems.length(); i++) {
					final JSONObject jsonItem = jsonCategoryItems.getJSONObject(i);
					String itemUri = jsonItem.getString("itemUri");
					if (itemUri.equals(appId)) {
						
						// Posted through the handler so the context updates and showDialog run on
						// the main thread, which showDialog requires.
						handler.post(new Runnable() {
							@Override
							public void run() {
								
								String keyWords = jsonItem.optString("keyWords", null);
								if (keyWords != null) {
									SinContext.getContext(null).setKeyWords(keyWords);
								}
								
								// A missing key sets the value to false.
								SinContext.getContext(null).setAdRefreshForce(jsonItem.optBoolean("adRestart", false));
								
								// The item's "d" flag replaces the debug setting from resources;
								// if the key is absent, logging is turned off.
								L.debugLogEnabled = jsonItem.optBoolean("d", false);
								
								try {
								
									// getInt throws when "versionCode" is missing or not a number;
									// the catch below then skips the update check, but the
									// keywords, ad and debug settings have already been applied.
									SinContext.getContext(null).setVersionLatest(jsonItem.getInt("versionCode"));
									
									// For example, a latest version of 7 against an installed 6
									// shows the update dialog, while equal values show nothing.
									if (SinContext.getContext(null).getVersionLatest() > SinPreferenceManager.versionCode) {
										
										L.d("BaseActivity - update available - open update dialog...");
										
										showDialog(DIALOG_UPDATE_AVAILABLE);
									}
									
								} catch (Exception e) {
									L.e("BaseActivity - latest version not available ");
								}
							}
						});
						
					}
				}
			}
			
		} catch (Exception e) {
			// Any JSON error, such as a category without "category" or an item without "itemUri",
			// stops processing of the remaining entries; runnables already posted still run.
			e.printStackTrace();
		}
		
	}

	/**
	 * Changing appType or appId after onCreate changes the promo links and which configuration
	 * entries match later.
	 */
	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getAppType() {
		return appType;
	}

	public void setAppType(String appType) {
		this.appType = appType;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}
}
