/*
 * Static helpers for an Android app: screen orientation, HTTP GETs fired on new threads, cache and
 * directory deletion, saving bitmaps to the MediaStore, files under a "PlayGameSite" folder on
 * external storage, zip extraction, toasts, vibration, share intents, user and fan registration,
 * memory logging and time formatting. The network helpers first call isNetworkAvailable and return
 * silently when it is false. Registration results are written into SinPreferenceManager static
 * fields and then persisted with storePreferences. The only state the class keeps is
 * executionTime, which startWatchExecutionTime must set before logExecutinTime reads it.
 * saveBitmapToGallery reaches getRealPathFromURI, which casts its context to Activity, so that
 * path needs an Activity.
 */
package com.taldetor.android.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.taldetor.android.L;
import com.taldetor.android.SinContext;
import com.taldetor.android.SinPreferenceManager;

import dalvik.system.VMRuntime;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Observer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
    
    /**
     * Start timestamp in epoch milliseconds for logExecutinTime; it is 0 until
     * startWatchExecutionTime runs, so an earlier log reports time since the epoch.
     */
    static long executionTime = 0L;
    
    public static boolean isOrientationPortrait(Context context){
        // Rotation 0 counts as portrait; rotations 90, 180 and 270 all return false.
        int currentOrientation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getOrientation();
        
        // display rotation 0 is treated as portrait
        if (currentOrientation == Surface.ROTATION_0){
            return true;
        }else{
            return false;
        }
            
    }
    
    /**
     * Builds the statistics URL from the socialType and app_name_short string resources plus
     * altChannel, concatenated as given, then sends it on a background thread. Callers in this
     * class pass the channel tokens sendToAll and sendEmail.
     */
    public static void sendRemoteMessageAsync(final Context context, String altChannel){
        if (!isNetworkAvailable(context)) return;
        TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        String app_name_short=                                 context.getResources().getString(ResManager.getResStringId(context, "app_name_short"));
        String url = "http://stats.example/channelStatistics.php?act_own=32&socialType=";

        url+=                                                  context.getResources().getString(ResManager.getResStringId(context, "socialType"));
        url+="&appId=";
        url+=                                                  app_name_short;
        url+="&channel=";
        url+=                                                  altChannel;
        
        final String fUrl = url;
        
        L.d("sendRemoteMessage - ", tm.getLine1Number()); // get my phone number
        
        // The GET runs on its own thread so the caller, often the UI thread, is not blocked; the
        // response is ignored and every exception is printed and swallowed.
        new Thread(){
            public void run(){
                HttpClient httpClient = new DefaultHttpClient();
                HttpGet request = new HttpGet(fUrl);
                
                try {
                    httpClient.execute(request);
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Same fire-and-forget GET as sendRemoteMessageAsync, but for a URL the caller has fully
     * built; nothing reports success or failure back.
     */
    public static void callRemoteUrlAsync(final Context context, final String url) {
        if (!isNetworkAvailable(context)) return;

        new Thread() {
            public void run() {
                HttpClient httpClient = new DefaultHttpClient();
                HttpGet request = new HttpGet(url);

                try {
                    httpClient.execute(request);
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }
	
	/**
	 * Deletes the app's cache directory.
	 */
	public static void clearCache(Context context) {
		// The catch-all keeps any failure during deletion from reaching the caller.
		try {
			File dir = context.getCacheDir();
			if (dir != null&& dir.isDirectory()) {
			    deleteDir(dir);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * A synthetic MENU key-down event is handed to openPanel so the options menu opens as if the
	 * hardware key had been pressed.
	 */
	public static void openMenu(Activity activity) {
		final KeyEvent dpadEvent = new KeyEvent(KeyEvent.ACTION_DOWN, 
				KeyEvent.KEYCODE_MENU);
		activity.getWindow().openPanel(Window.FEATURE_OPTIONS_PANEL, dpadEvent);
	}
	
	/**
	 * Deletes depth-first, because a directory can only be removed once it is empty. The first
	 * child that fails stops the walk and returns false, leaving the remaining entries in place.
	 * For a plain file the loop is skipped and only the final delete runs.
	 */
	public static boolean deleteDir(File dir) {
	    if (dir!= null && dir.isDirectory()) {
	        String[] children = dir.list();
	        for (int i=0; i<children.length; i++) {
	            boolean success = deleteDir(new File(dir, children[i]));
	            if (!success) {
	                return false;
	            }
	        }
	    }

	    return dir.delete();
	}

	/**
	 * Decodes the drawable resource into a Bitmap and hands it to saveBitmapToGallery.
	 */
	public static void saveImageToGallery(int resId, Context context) {
		
		Bitmap image = BitmapFactory.decodeResource(context
				.getResources(), resId);
		saveBitmapToGallery(image, context);	
	}
	
	/**
	 * Inserts a MediaStore row with fixed metadata, writes the bitmap as PNG to the returned URI,
	 * resolves the row to a file path, asks MediaScannerNotifier to scan it, and shows the path in
	 * a toast. If opening or writing fails, it returns before the scan and the toast.
	 */
	public static void saveBitmapToGallery(Bitmap bitmap, Context context) {
		ContentResolver contentResolver = context.getContentResolver();
		
		ContentValues values = new ContentValues();
	    values.put(MediaStore.Images.Media.DISPLAY_NAME, "Photo");
	    values.put(MediaStore.Images.ImageColumns.TITLE, "puzzle");
	    values.put(MediaStore.Images.ImageColumns.DATE_MODIFIED, System.currentTimeMillis());
	    values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
	    values.put(MediaStore.Images.ImageColumns.DESCRIPTION, "from puzzle");
	    values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());

	    Uri uri = contentResolver.insert(
	            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		try {
			OutputStream outStream = contentResolver.openOutputStream(uri);
			// PNG is lossless, so Bitmap.compress ignores the quality value of 100 here.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
        	outStream.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return;
		} catch (Exception e) {
			// also a failed insert: its null uri can't be opened
			e.printStackTrace();
			return;
		}
		
		// This lookup casts context to Activity, so saveBitmapToGallery needs an Activity context
		// to get past this step.
		String filePath = getRealPathFromURI(uri, context);
		
		new MediaScannerNotifier(context, filePath, "image/png");
		
		showToastShort(context, context.getString(ResManager.getResStringId(context, "msg_image_saved")) + "\n" + filePath);
		
	}
	
	/**
	 * Returns the live response stream of an HttpURLConnection; the caller owns it and has to
	 * close it.
	 */
	public static InputStream fetch(String urlString) throws MalformedURLException, IOException {
		URL url = new URL(urlString);
		
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setDoInput(true);
		connection.connect();
		InputStream inputStream = connection.getInputStream();

		return inputStream;
	}

	/**
	 * Returns null when the URL is malformed or an I/O error occurs; Drawable.createFromStream can
	 * also return null if the data does not decode. Elapsed milliseconds are logged either way.
	 */
	public static Drawable downloadImage(String url) {
		long t = System.currentTimeMillis();
		
		L.d("Utils.downloadImage()-", url);
		
		Drawable d = null;
		try {
			InputStream is = fetch(url);
			d = Drawable.createFromStream(is, "src");
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
        L.d("~Utils.downloadImage()-", url, " downloadTime:", System.currentTimeMillis() - t);
	    return d;
	}
	
	public static void openMarket(String marketQueryString, Context context) {
		Intent it = new Intent(Intent.ACTION_VIEW);
		it.setData(Uri.parse("market://search?q=" + marketQueryString));
		try {
			context.startActivity(it);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Both writeSdCard overloads prefix "PlayGameSite/" so the relative folder lands in the same
	 * tree that readSdCard and listFiles read from.
	 */
	@Deprecated
	public static void writeSdCard(String folder, final String fileName, InputStream is, Observer o) {
        FileUtils.writeSdCard("PlayGameSite/" + folder, fileName, is, o);
	}
	
	@Deprecated
    public static void writeSdCard(String folder, final String fileName, InputStream is) {
        writeSdCard(folder, fileName, is, null);
    }
	
	
	/**
	 * Returns an open FileInputStream that the caller must close, or null when the file is
	 * missing, unreadable or cannot be opened; each failure is logged.
	 */
	public static InputStream readSdCard(String folder, String fileName) {
		File sdFolder = Environment.getExternalStorageDirectory();
		File pgsFolder = new File(sdFolder, "PlayGameSite");
		File sdFile = new File(new File(pgsFolder, folder), fileName);

		FileInputStream inputStream = null;

		if (sdFile.exists() && sdFile.canRead()) {
			L.d("readSdCard - ", sdFile.getAbsolutePath(), " available");
			try {
				inputStream = new FileInputStream(sdFile);
			} catch (IOException e) {
				L.e(L.LOGTAG, e.getMessage(), e);
			}
		} else
			L.e(L.LOGTAG, "Unable to read/write sdcard file, see logcat output");

		return inputStream;
	}
	
	@Deprecated
    public static File getFileFromSdCard(String folder, String fileName) {
        return FileUtils.getFileFromSdCard("PlayGameSite/" + folder, fileName);
    }
	
	/**
	 * File.list returns null when the folder does not exist or is not a directory, so callers must
	 * handle a null array.
	 */
	public static String[] listFiles(String folder) {
        File sdFolder = Environment.getExternalStorageDirectory();
        File pgsFolder = new File(sdFolder, "PlayGameSite");
        File targetFolder = new File(pgsFolder, folder);
        return targetFolder.list();
    }
	
	/**
	 * Walks every entry in the archive. Directory entries are made with mkdir, which creates only
	 * one level, hence the parent-first assumption. File entries optionally lose their last
	 * extension, so "img/a.png" becomes "img/a", while ".hidden" keeps its name because its dot is
	 * at index 0. Any I/O exception ends the whole extraction and is printed.
	 */
	public static void extractZip(File archive, File path, boolean removeExtension) {
		Enumeration entries;
	    ZipFile zipFile;

	    try {
	      zipFile = new ZipFile(archive);

	      entries = zipFile.entries();

	      while(entries.hasMoreElements()) {
	        ZipEntry entry = (ZipEntry)entries.nextElement();

	        if(entry.isDirectory()) {
	          // Assume directories are stored parents first then children.
	          File dirEntry = new File(path, entry.getName());
	          // Directory entries go through the same containment check as file entries, so a name
	          // like "../x/" is skipped instead of creating a folder outside path.
	          if (!isInsideDir(path, dirEntry)) {
	            L.d("Skipping entry outside target folder: ", entry.getName());
	            continue;
	          }
	          L.d("Extracting directory: ", entry.getName());
	          dirEntry.mkdir();
	          continue;
	        }

			L.d("Extracting file: ", entry.getName());
			String entryFileName = entry.getName();
			if (removeExtension && entryFileName.lastIndexOf(".") > 0)
				entryFileName = entryFileName.substring(0, entryFileName.lastIndexOf("."));
			File outFile = new File(path, entryFileName);
			if (!isInsideDir(path, outFile)) {
				L.d("Skipping entry outside target folder: ", entry.getName());
				continue;
			}
			// The output path is computed after the extension is stripped, so the containment
			// check above tests the exact file that gets written.
			copyInputStream(zipFile.getInputStream(entry),
					new BufferedOutputStream(new FileOutputStream(outFile)));
	      }
	    zipFile.close();
	      
	    } catch (FileNotFoundException fnfe) {
	      fnfe.printStackTrace();
	    } catch (IOException ioe) {
	      ioe.printStackTrace();
	    }
	  
	  }

	/**
	 * Canonical paths resolve ".." segments and symbolic links before comparing. A separator is
	 * appended to the base, so "/sd/out2/f" does not pass as inside "/sd/out". Example: base
	 * "/sd/out" and entry "../etc/f" resolve to "/sd/etc/f", which lacks the prefix "/sd/out/", so
	 * the result is false. A target equal to the base itself is accepted.
	 */
	private static boolean isInsideDir(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath();
		String target = file.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.equals(base) || target.startsWith(prefix);
	}

	/**
	 * Delegates to FileUtils.copyInputStream; kept here for callers that use Utils.
	 */
	public static final void copyInputStream(InputStream in, OutputStream out)
	throws IOException {
	    FileUtils.copyInputStream(in, out);
	}
	
	/**
	 * Every toast helper centers the toast on screen instead of using the default bottom position.
	 */
	public static void showToastShort(Context context, int resId){
		Toast t = Toast.makeText(context, resId, Toast.LENGTH_SHORT);
	    t.setGravity(Gravity.CENTER, 0, 0);
	    t.show();
	}
	
	public static void showToastShort(Context context, String text){
		Toast t = Toast.makeText(context, text, Toast.LENGTH_SHORT);
	    t.setGravity(Gravity.CENTER, 0, 0);
	    t.show();
	}
	
	public static void showToastLong(Context context, int resId){
		Toast t = Toast.makeText(context, resId, Toast.LENGTH_LONG);
		t.setDuration(Toast.LENGTH_LONG);
	    t.setGravity(Gravity.CENTER, 0, 0);
	    t.show();
	}
	
	/**
	 * The duration is in milliseconds and goes straight to Vibrator.vibrate.
	 */
	public static void vibrate(Context context, long milisecs){
		Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		v.vibrate(milisecs);
	}
	
	public static void vibrate(Context context){
		// Default pulse of 45 ms.
		vibrate(context, 45);
	}
	
	/**
	 * Casts context to Activity, so any other Context throws ClassCastException. managedQuery lets
	 * the activity manage the cursor's lifecycle. The path is read from the DATA column of the
	 * first row.
	 */
	public static String getRealPathFromURI(Uri contentUri, Context context) {
        String[] proj = { MediaStore.Images.Media.DATA };
        Activity activity = (Activity)context;

        Cursor cursor = activity.managedQuery(contentUri, proj, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        
        return cursor.getString(column_index);
    }

	
	@Deprecated
	public static boolean isNetworkAvailable(Context context) {
        // Delegates to NetUtils.isNetworkAvailable.
        return NetUtils.isNetworkAvailable(context);
    }

	/**
	 * Sets the wallpaper and reports the result with a toast; an IOException shows the error
	 * message and prints the trace.
	 */
	public static void setAsWallPaper(Context context, Bitmap bitmap) { 
		try {
			context.setWallpaper(bitmap);
			
			showToastShort(context, ResManager.getResStringId(context, "msg_set_wallpaper_success"));
			
		} catch (IOException e1) {
		    
			showToastShort(context, ResManager.getResStringId(context, "msg_set_wallpaper_err"));
			
			e1.printStackTrace();
		}         
	}
	
	/**
	 * The msg_email_text resource is used as a format string, with the tracking URL as its single
	 * argument. That URL carries socialType, app_name_short, the fixed channel fromEmail and the
	 * package name as the redirect target. The single-argument URLEncoder.encode uses the platform
	 * default encoding.
	 */
	public static String getEmailBody(Context context){
		
		String res = context.getResources().getString(
				ResManager.getResStringId(context, "msg_email_text"));
		
		// log your statistics

		String url = "http://stats.example/logstat.php?act_own=32&socialType=";
		url += context.getResources().getString(ResManager.getResStringId(context, "socialType"));
		url += "&appId=";
		url += context.getResources().getString(ResManager.getResStringId(context, "app_name_short"));
		url += "&channel=";
		url += "fromEmail";
		url += "&redirectTo=";

		url += URLEncoder.encode(context.getPackageName());
		
		res = String.format(res, url);
		
		return res;
	}
	
	
	/**
	 * Same as the four-argument form, with no recipient list.
	 */
	public static void shareImage(Context context, Uri imageUri, String option){
		shareImage(context, imageUri, option, null); 
	}
	
	public static void shareImage(Context context, Uri imageUri, String option, String[] users){
		    Intent shareIntent = new Intent(Intent.ACTION_SEND);
	        
	        shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
	        shareIntent.putExtra(Intent.EXTRA_SUBJECT, context.getResources().getString(ResManager.getResStringId(context, "app_name")));
	        shareIntent.putExtra(Intent.EXTRA_TEXT, getEmailBody(context));
	        
	        if (option.equals("contacts")){
	        	L.d("Utils.sendToAll");
	        	shareIntent.putExtra(Intent.EXTRA_EMAIL, users);
	        	shareIntent.setType("plain/text");
	        	context.startActivity(shareIntent);
	        	
	        	sendRemoteMessageAsync(context, "sendToAll");
	        }else if (option.equals("email")){
	            L.d("Utils.sendEmail()");
	            
	            shareIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {});
                shareIntent.setType("plain/text");
                context.startActivity(shareIntent);
                
                sendRemoteMessageAsync(context, "sendEmail");
	        }else{	           
	            L.d(L.LOGTAG, "Utils.share");
	            
	            shareIntent.setType("image/*");
	            context.startActivity(Intent.createChooser(shareIntent, "Send options"));
	        }		
	    }
	
	/**
	 * Same three modes as shareImage, but the caller supplies the subject, body and attachment
	 * instead of the app name and getEmailBody text.
	 */
	public static void sendEmailWithAttachement(Context context, String option, 
			String[] users, String subject, String body, Uri attach){
		    Intent shareIntent = new Intent(Intent.ACTION_SEND);
	        
	        shareIntent.putExtra(Intent.EXTRA_STREAM, attach);
	        shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
	        shareIntent.putExtra(Intent.EXTRA_TEXT, body);
	        
	        if (option.equals("contacts")){
	        	L.d(L.LOGTAG, "Utils.sendToAll");
                shareIntent.putExtra(Intent.EXTRA_EMAIL, users);
                shareIntent.setType("plain/text");
                context.startActivity(shareIntent);
                
                sendRemoteMessageAsync(context, "sendToAll");
	        }else if (option.equals("email")){
	            L.d(L.LOGTAG, "Utils.sendEmail()");
	            
	            shareIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {});
	            shareIntent.setType("plain/text");
	            context.startActivity(shareIntent);
	            
	            sendRemoteMessageAsync(context, "sendEmail");
	        }else{
	        	L.d(L.LOGTAG, "Utils.share");
                shareIntent.setType("image/*");
                context.startActivity(Intent.createChooser(shareIntent, "Send options"));
	        }
	  }
	 
	
	/**
	 * Compresses into memory and returns the encoded bytes; Bitmap.compress takes a quality from 0
	 * to 100, which PNG ignores.
	 */
	public static byte[] generateBitstream(Bitmap src, Bitmap.CompressFormat format, int quality) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        src.compress(format, quality, os);
        byte[] blob = os.toByteArray();
        return blob;
    }
	
	/**
	 * Registers the current user on a background thread and returns without a request when no
	 * account is known. Phone and build details are collected, and their spaces are replaced with
	 * %20 by hand, while the email and name go through URLEncoder.
	 */
	public static void addUser(final Context context) {
		new Thread() {
			public void run() {
			    String url = SinContext.serverUrl + "?query=addUser";
			    
				String parUserName  = SinContext.getContext(null).getUserName();
				String parUserEmailAccount = SinContext.getContext(null).getUserAccount();
				
				if (parUserEmailAccount == null) {
		           return;//we should register with email
		        }
				
				TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		        String countryCodeNetwork = tm.getNetworkCountryIso();
		        String operatorName = tm.getNetworkOperatorName().replace(" ", "%20");
		        String countryIso    = tm.getSimCountryIso();
		        String sim    = tm.getSimOperatorName().replace(" ", "%20");
		        
		        // Build.VERSION.SDK_INT and the Build fields are read through ReflectionUtils
		        // instead of directly.
		        Integer sdk = ReflectionUtils.getStaticFieldAsInteger(Build.VERSION.class, "SDK_INT");
		        
		        String appShortName = context.getResources().getString(ResManager.getResStringId(context, "app_name_short"));
		        String socialType =                                       context.getResources().getString(ResManager.getResStringId(context, "socialType"));
		        String manufacturer = ReflectionUtils.getStaticFieldAsString(Build.class, "MANUFACTURER").replace(" ", "%20");
		        String model = ReflectionUtils.getStaticFieldAsString(Build.class, "MODEL").replace(" ", "%20");
		        
		        String app_type=                                       context.getResources().getString(ResManager.getResStringId(context, "app_type"));
		        
		        // A null user name is concatenated as the literal text, giving "&name=null", and
		        // nick is always sent empty. Example fragment:
		        // "&email=a%40b.c&name=Ann&nick=&phone_model=Nexus%20S&...".
		        String data = "&email="+URLEncoder.encode(parUserEmailAccount)+
		        		      "&name="+(parUserName != null ? URLEncoder.encode(parUserName) : parUserName)+
		        		      "&nick="+
		        		      "&phone_model="+model+
		        		      "&phone_api_level="+sdk+
		                      "&phone_network_country="+countryCodeNetwork+
		                      "&phone_network_operator="+operatorName+
		                      "&phone_sim_country="+countryIso+
		                      "&phone_sim_operator="+sim+
		                      "&phone_type="+socialType+
		                      "&app_short_name="+appShortName+
		                      "&app_type="+app_type+
		                      "&phone_manufacturer="+manufacturer;
		        
		        L.d("data=    ", data);
		        
		        JSONObject json = RestClient.toJSON(url + data);
				
		        if (json != null){
		        	try {
						// The counts arrive as JSON strings and are parsed to ints. A missing key
						// throws JSONException, which skips storePreferences, while any field
						// assigned before it keeps its new value in memory only.
						SinPreferenceManager.registeredUsers = Integer.parseInt(json.getString("app_user_count"));
						SinPreferenceManager.fanUsers        = Integer.parseInt(json.getString("app_fan_user_count"));
						SinPreferenceManager.appUserId       = Integer.parseInt(json.getString("app_user_id"));
						
						SinPreferenceManager.storePreferences(context);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
		        }
			}
		}.start();
	}
	
	/**
	 * Runs on a background thread and, when an account is known, asks the server to mark the user
	 * as a fan. The toasts are posted through uiHandler so they run on that handler's thread, not
	 * this worker thread. With no account, nothing is sent and no toast appears.
	 */
	public static void addFan(final Context context, final Handler uiHandler) {
        new Thread() {
            public void run() {
                String url = SinContext.serverUrl + "?query=addFan";
                
                String app_type=                                       context.getResources().getString(ResManager.getResStringId(context, "app_type"));
                String app_short_name=                                 context.getResources().getString(ResManager.getResStringId(context, "app_name_short"));
                String userEmail = SinContext.getContext(null).getUserAccount();
               
                L.d("Utils.addFan() - userEmail:", userEmail);
                if (userEmail != null){
	                
	                String data = "&email="           + URLEncoder.encode(userEmail)+
	                              "&app_short_name="  + app_short_name+
	                              "&app_type="        + app_type;
	                
	                JSONObject responseJsonObject = RestClient.toJSON(url + data);
	                
	                L.d("Utils.addFan() - responseJsonObject=", responseJsonObject);
	                
	                // A null response and a missing status both count as failure; "ok" is compared
	                // case-insensitively, so "OK" also succeeds.
	                String status = responseJsonObject != null ? responseJsonObject.optString("status") : null;
	                if (status != null && status.toLowerCase().equals("ok"))
	                {
	                    SinPreferenceManager.fan = true;
	                    SinPreferenceManager.storePreferences(context);
	                    
	                    uiHandler.post(new Runnable(){
                            public void run(){
                                Utils.showToastLong(context, ResManager.getResStringId(context, "msg_thanks_for_becoming_fan"));
                            }
                        });
	                }else{
	                    uiHandler.post(new Runnable(){
                            public void run(){
                                Utils.showToastLong(context, ResManager.getResStringId(context, "msg_fail_becoming_fan"));
                            }
                        });
	                }
                }
            }
        }.start();
    }
	
	public static void dumpMemory(){
        try {
            // Integer division truncates to whole megabytes, so 25,165,824 bytes logs as 24 and
            // anything under 1 MB logs as 0.
            long heapSize = Runtime.getRuntime().totalMemory()/1024/1024l;
            long externalHeapSize = VMRuntime.getRuntime().getExternalBytesAllocated()/1024/1024l;
            
                L.d("Memory - heap:"
                        ,heapSize,
                        " external:",externalHeapSize,
                        " total:",heapSize + externalHeapSize);
        } catch (Exception e) {
            // Any exception, including one from the VMRuntime call, is only printed.
            e.printStackTrace();
        }
    }
    
    public static void startWatchExecutionTime(){
        executionTime = System.currentTimeMillis();
    }
    
    /**
     * Logs the milliseconds elapsed since the last startWatchExecutionTime call, tagged with hint.
     */
    public static void logExecutinTime(String hint){
        L.d("Utils.logExecutinTime() - "
                            ,hint
                            ," time:"
                            ,System.currentTimeMillis() - executionTime
                            );
    }
    
    /**
     * Formats a duration as HH:MM:SS, dropping leftover milliseconds. Example: 3,725,999 ms gives
     * 3725 s, then hours 1 with 125 s left, minutes 2 and seconds 5, which prints "01:02:05".
     * Hours never wrap, so 100 hours prints "100:00:00".
     */
    public static String formatTime(long timeMillis){
        int sec = (int) (timeMillis/1000);
        int hours = sec/3600;
        sec = sec%3600;
        
        int minuts = sec/60;
        sec = sec%60;
        
        StringBuffer t = new StringBuffer();
        
        // Each field below 10 gets a leading zero, so every field except large hour counts is
        // exactly two digits wide.
        if (hours < 10){
            t.append('0');
        }
        
        t.append(hours);
        t.append(':');
        
        if (minuts < 10){
            t.append('0');
        }
        t.append(minuts);
        t.append(':');
        
        if (sec < 10){
            t.append('0');
        }
        
        t.append(sec);
        
        return t.toString();
    }
	
}
