/*
 * Builds and drives a score screen that switches between the player's saved scores and an online
 * contest table fetched from a server as JSON. buildTopScoreView wires the screen's buttons and
 * either hands off to the local score view or, in contest mode, uploads solved saved scores and
 * fetches overall or per-level tops on a background thread, then draws them through the given
 * Handler. Static fields hold the current views and two flags shared across calls: contestMode
 * picks local or contest, and contestTopMode picks which top list is drawn, is flipped by each
 * draw, and is read by appendTitleRow and appendRow to choose columns. Sizes are picked from the
 * screen width, with separate values for widths 240 and 320.
 */
package com.taldetor.android.puzzle;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TableRow.LayoutParams;
import android.widget.TextView;

import com.taldetor.android.BaseActivity;
import com.taldetor.android.L;
import com.taldetor.android.SinContext;
import com.taldetor.android.puzzle.kittens.R;
import com.taldetor.android.util.NetUtils;
import com.taldetor.android.util.SoundUtils;
import com.taldetor.android.util.Utils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScoreContestManager {
	
	/**
	 * contestMode holds LOCAL_MODE or CONTEST_MODE; showLocalScore and the online button's click
	 * set it, and buildTopScoreView branches on it.
	 */
	public static int LOCAL_MODE = 0, 
					  CONTEST_MODE = 1,
					  contestMode = LOCAL_MODE;				// [LOCAL_MODE] by default;
	
	/**
	 * appendTitleRow and appendRow read it to pick the Level column and the time key, so it must
	 * hold the drawn view's mode until a draw finishes; showTops and showTopsByLevel flip it only
	 * at their end.
	 */
	static boolean contestTopMode = true;	//true - top scores mode, false - scores by level mode
	static boolean dialogCanceled = false;
	
	/**
	 * Views of the most recently built screen, kept across calls; buildTopScoreView and
	 * appendScoreTypeButtons assign them, and the other drawing methods use them without null
	 * checks.
	 */
	private static Button localScoreBtn, onlineScoreBtn, synchButton, topButton;
	
	private static TableLayout userScoreTitleView, scoreTable;
	private static LinearLayout headerView,contestModeLayout;
	private static ScrollView userScoreScrollView;
	
	
	
	/**
	 * Wires the score screen and draws it for the current contestMode. In contest mode the upload
	 * and fetch run on a new thread and the drawing is posted to the handler, which must run on
	 * the UI thread that owns these views; the progress dialog is dismissed only there.
	 */
	public static void buildTopScoreView(final Activity actContext, final Handler handler){
				
		// These refer to the views of the previous call, if any. Hiding them first means they stay
		// hidden in local mode, since only showTops makes them visible again.
		if(synchButton != null)
			synchButton.setVisibility(View.INVISIBLE);
		if(topButton!= null)
			topButton.setVisibility(View.INVISIBLE);
		
		// Restores the full height that showTops shrinks, on the old scroll view, before the
		// reference is replaced below.
		if(userScoreScrollView != null)
			userScoreScrollView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		
		userScoreTitleView = (TableLayout) actContext.findViewById(R.id.user_score_table_title);
		// Drops the previous title row so a rebuild does not stack a second one.
		userScoreTitleView.removeAllViews();
		userScoreScrollView = (ScrollView) actContext.findViewById(R.id.user_score_scroll_view);
		headerView = (LinearLayout) actContext.findViewById(R.id.user_score_table_header);
		scoreTable = (TableLayout) actContext.findViewById(R.id.user_score_table);
		scoreTable.setBackgroundColor(actContext.getResources().getColor(R.color.transparent_blue));
		// Must run before showLocalScore below, which uses the two buttons created there.
		appendScoreTypeButtons(actContext, handler);		
		topButton = (Button) actContext.findViewById(R.id.button_top);
		topButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// contestTopMode records which view comes next, not which one is showing. Each click
				// flips it at once, and showTops clears it and showTopsByLevel sets it, so each click
				// toggles between the two views. The tops are fetched off the UI thread and drawn
				// through the handler: only the latest click's view, and none once Me hid the button.
				final boolean top = contestTopMode;
				contestTopMode = !top;
				new Thread() {
					public void run() {
						final JSONObject tops = top ? getTopScores(actContext) : getTopScoresByLevel(actContext);
						handler.post(new Runnable() {
							public void run() {
								// top == contestTopMode means a later click flipped the flag back,
								// so this result is stale. Example from true: the first click
								// captures true and sets false, a second captures false and sets
								// true; the first result then sees true == true and is dropped.
								if(topButton.getVisibility() != View.VISIBLE || top == contestTopMode)
									return;
								// The title and rows are drawn for this click's view.
								contestTopMode = top;
								if(top){
									showTops(actContext, tops);
								}
								else{
									showTopsByLevel(actContext, tops);
								}
							}
						});
					}
				}.start();
			}
		});
		// The layout is made visible on every build, in both modes.
		contestModeLayout = (LinearLayout) actContext.findViewById(R.id.contest_mode_layout);
		contestModeLayout.setVisibility(View.VISIBLE);
		synchButton = (Button) actContext.findViewById(R.id.button_refresh);
		synchButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {							
				// The dialog is offered only if at least one saved score is solved, since
				// updateScores uploads only solved items.
				ArrayList<ScoreItem> localScores = PuzzlePreferenceManager.loadScoreItems(actContext);
				
				boolean synchFlag = false;
				for(ScoreItem s : localScores){
					if(s.isSolved()){
						synchFlag = true;
					}
				}
				
				if(synchFlag){
					((PuzzleBaseActivity) actContext).showSynchDialog();
				} else
					Utils.showToastShort(actContext, R.string.msg_synch_no_need);
				
				((BaseActivity)actContext).trackPageView("score_contest_sync_click");
				
			}
		});
		
		if(contestMode == LOCAL_MODE)
			showLocalScore(actContext);
		else if(contestMode == CONTEST_MODE){				
			// The last argument false makes the dialog non-cancelable, so it stays until the
			// posted runnable dismisses it.
			final ProgressDialog dialog = ProgressDialog.show(actContext, "", "Refreshing data....", true, false);
			new Thread() {
	            public void run() {
	            	// The result is ignored here. The tops are re-read from the server below, on
	            	// this thread too, whether or not the upload worked; the handler only draws them.
	            	updateScores(actContext);
	            	// The online button sets contestTopMode to true just before rebuilding, so
	            	// entering contest mode starts with the overall tops.
	            	final JSONObject tops = contestTopMode ? getTopScores(actContext) : getTopScoresByLevel(actContext);
	                handler.post(new Runnable(){
						@Override
						public void run() {
							if(contestTopMode){
								showTops(actContext, tops);
							}
							else{
								showTopsByLevel(actContext, tops);
							}											
			            	dialog.dismiss();
						}
	                 });
	            }
	        }.start();
		}
	}
	
	
	/**
	 * Redraws the table with the overall top list that getTopScores fetched. It flips
	 * contestTopMode to false on every path, even when the fetch failed, so the next toggle shows
	 * the per-level view.
	 */
	static void showTops(Activity actContext, JSONObject result){
		
		// getTopScores returns null when the request fails. That counts as an answer without
		// tops, so the no-network toast below is shown.
		if(result == null)
			result = new JSONObject();
		try {
			// optJSONArray gives null for a missing or non-array app_tops, which takes the toast
			// branch and leaves the previous table in place.
			JSONArray scores = result.optJSONArray("app_tops");
			
			if(scores != null){

				topButton.setVisibility(View.VISIBLE);				
				synchButton.setVisibility(View.VISIBLE);
				
				int w = SinContext.getContext(null).getScreenWidth();
				int scrollHeight;
				
				// A fixed scroll height: 160 on a 240-wide screen, 250 on 320, 450 otherwise.
				scrollHeight = (w==240)?160: ((w==320)?250:450);
				
				userScoreScrollView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, scrollHeight));
				onlineScoreBtn.setBackgroundResource(R.drawable.button_selected);
				localScoreBtn.setBackgroundResource(R.drawable.button);

				topButton.setText(R.string.button_level);
				
				userScoreTitleView.removeAllViews();
				// contestTopMode still holds true here, so the title gets the four columns that
				// appendRow fills in this mode.
				appendTitleRow(actContext, userScoreTitleView);

				scoreTable.removeAllViews();
				
				JSONObject user = result.optJSONObject("user");
				
				// optString yields an empty string when total_count is missing, which selects the
				// shorter header.
				String totalPlayers = result.optString("total_count");	
				if(totalPlayers!=null && !totalPlayers.equals("")){					
					appendHeaderRow(actContext, headerView, "Top 5 players from  "+totalPlayers);					
				}
				else{					
					appendHeaderRow(actContext, headerView,"Top 5 players");	
				}
				
				
				
				// Without a user entry all tops are listed with none marked.
				if(user == null && scores !=null){					
					for(int j=0; j<scores.length(); j++){
						JSONObject s = (JSONObject) scores.get(j);								
						appendRow(actContext, scoreTable, s, j, false);
					}
				}
				else if(scores !=null){					
				
					// position is one-based and j zero-based, so position 3 marks the third row.
					// getInt throws if position is missing, leaving the just-cleared table empty
					// under the title.
					int userPosition = user.getInt("position")-1;
					boolean userInTop = false;
					
					if(scores.length()>0){
						for(int j=0; j<scores.length(); j++){
							JSONObject s = (JSONObject) scores.get(j);
							
							
							if (userPosition == j){
								appendRow(actContext, scoreTable, s, j, true);
								userInTop = true;
							}
							else{
								appendRow(actContext, scoreTable, s, j, false);							
							}
						}
					}
					
					
					// Example: position 12 with five tops gives userPosition 11; no row matches,
					// so a row of four dashes at index 5 is added, then the user's row numbered 12
					// with the star.
					if(!userInTop){
						appendEmptyRow(actContext, scoreTable, scores.length(), 4);
						appendRow(actContext, scoreTable, user, userPosition, true);
					}
				}
				
			}
			else{
				Utils.showToastShort(actContext, R.string.msg_no_network_description);
			}
		} catch (JSONException e1) {				
			e1.printStackTrace();
		}
		
		// Runs after the catch too, so the flag flips even when parsing stopped early.
		contestTopMode = false;	
	}
	
	
	/**
	 * Per-level counterpart of showTops, for the highest solved level, with the result of
	 * getTopScoresByLevel. It sets contestTopMode back to true at the end so the next toggle shows
	 * the overall tops.
	 */
	static void showTopsByLevel(Activity actContext, JSONObject result){
		
		// The header and title row are drawn whatever the result, so they still appear when the
		// request failed.
		appendHeaderRow(actContext, headerView,"Current "+ getSolvedLastLevel(actContext)+" Scores");
		topButton.setText(R.string.button_top);		
		scoreTable.removeAllViews();
		userScoreTitleView.removeAllViews();
		// contestTopMode is still false here, so the title has three columns without Level,
		// matching appendRow's cells and the three-dash filler below.
		appendTitleRow(actContext, userScoreTitleView);
		if(result == null)
			result = new JSONObject();
		
		try {
			// getJSONArray throws when "level_tops" is missing, which skips the whole table. A
			// failed request (null result) takes the same path.
			JSONArray scores = result.getJSONArray("level_tops");
			JSONObject user = result.optJSONObject("user");
			
			if(user != null){
				// Same one-based to zero-based shift as in showTops.
				int userPosition = user.getInt("position")-1;
				boolean userInTop = false;
				
				if(scores.length()>0){
					for(int i=0; i<scores.length(); i++){
						JSONObject s = (JSONObject) scores.get(i);
						
						
						if (userPosition == i){
							appendRow(actContext, scoreTable, s, i, true);
							userInTop = true;
						}
						else{
							appendRow(actContext, scoreTable, s, i, false);							
						}
					}
				}
				
					
				if(!userInTop){
					// Three dashes here against four in showTops, matching the missing Level
					// column.
					appendEmptyRow(actContext, scoreTable, scores.length(), 3);
					appendRow(actContext, scoreTable, user, userPosition, true);
				}
				
			}
			else if(scores.length()>0){
				for(int i=0; i<scores.length(); i++){
					JSONObject s = (JSONObject) scores.get(i);								
					appendRow(actContext, scoreTable, s, i, false);
				}
			}
			
		} catch (JSONException e1) {				
			e1.printStackTrace();
		}
		scoreTable.invalidate();
		// Set only after drawing, since appendRow read the flag as false for every row.
		contestTopMode = true;
	}
	
	
	/**
	 * Rebuilds the two mode buttons, each half the screen width; height is 30 on a 240-wide
	 * screen, 45 on 320 and 55 otherwise. showLocalScore, and showTops when it gets tops, set both
	 * backgrounds again.
	 */
	private static void appendScoreTypeButtons(final Activity actContext, final Handler handler){
		
		int w = SinContext.getContext(null).getScreenWidth();		
		int height =  ((w==240)?30: ((w==320)?45:55));
		
		LinearLayout userScoreView = (LinearLayout) actContext.findViewById(R.id.score_type_view);
		// Clears the old buttons so repeated builds do not add more.
		userScoreView.removeAllViews();
		
		onlineScoreBtn = new Button(actContext);
		onlineScoreBtn.setLayoutParams(new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, height));
		if(ScoreContestManager.contestMode == ScoreContestManager.CONTEST_MODE){
			onlineScoreBtn.setBackgroundResource(R.drawable.button);
		}
		else{
			onlineScoreBtn.setBackgroundResource(R.drawable.button_selected);
		}
		
		onlineScoreBtn.setText(R.string.lbl_game_challenge);
		onlineScoreBtn.setClickable(true);
		onlineScoreBtn.setTextSize(20);
		onlineScoreBtn.setPadding(7, 4, 7, 4);
		onlineScoreBtn.setWidth(w/2);
		onlineScoreBtn.setMaxWidth(w/2);
		onlineScoreBtn.setTextColor(Color.WHITE);
		onlineScoreBtn.setTypeface(Typeface.SANS_SERIF);
		onlineScoreBtn.setOnClickListener(new OnClickListener() {
			
			
			@Override
			public void onClick(View v) {
				
				// Switches only with a network: the flag is reset so the overall tops come first,
				// then the whole screen is rebuilt, creating new buttons and listeners.
				if(NetUtils.isNetworkAvailable(actContext)){
					ScoreContestManager.contestTopMode = true;
					Utils.vibrate(actContext);
					SoundUtils.getInstance().playFromResource(actContext, R.raw.blip);
					contestMode = CONTEST_MODE;
					ScoreContestManager.buildTopScoreView(actContext, handler);
					((BaseActivity)actContext).trackPageView("score_contest_view");
				}
				else
					Utils.showToastShort(actContext, R.string.msg_no_network_description);
				
			}
		});		
				
		localScoreBtn = new Button(actContext);
		localScoreBtn.setLayoutParams(new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, height));
		if(ScoreContestManager.contestMode == ScoreContestManager.LOCAL_MODE){
			localScoreBtn.setBackgroundResource(R.drawable.button);
		}
		else{
			localScoreBtn.setBackgroundResource(R.drawable.button_selected);
		}
		
		localScoreBtn.setText("Me");
		localScoreBtn.setClickable(true);
		localScoreBtn.setTextSize(20);
		localScoreBtn.setPadding(7, 4, 7, 4);
		localScoreBtn.setWidth(w/2);
		localScoreBtn.setMaxWidth(w/2);
		localScoreBtn.setTextColor(Color.WHITE);
		localScoreBtn.setTypeface(Typeface.SANS_SERIF);
		
		localScoreBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				showLocalScore(actContext);
				
				// showLocalScore already set these backgrounds; the lines after hide the contest
				// buttons and restore the full scroll height that showTops shrinks.
				localScoreBtn.setBackgroundResource(R.drawable.button_selected);
				onlineScoreBtn.setBackgroundResource(R.drawable.button);
				synchButton.setVisibility(View.INVISIBLE);
				topButton.setVisibility(View.INVISIBLE);
				userScoreScrollView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
				((BaseActivity)actContext).trackPageView("score_local_view");
			}
		});
		
		
		userScoreView.addView(localScoreBtn);
		userScoreView.addView(onlineScoreBtn);	
		
	}	
	
	
	
	/**
	 * Uploads solved scores on the calling thread, reports the result, then redraws the tops under
	 * contestTopMode, as buildTopScoreView does, so the rows match the title row's columns.
	 */
	public static void synchronizeScores(Activity actContext){
		JSONObject object = updateScores(actContext);			
		if(object == null)
			object = new JSONObject();
		try {
			// updateScores returns null when there are no local scores or the upload fails. Then
			// getString throws a JSONException, and the no-connection toast is shown.
			if(object.getString("status").equals("ok"))
				Utils.showToastShort(actContext, R.string.msg_submit_score_success);
			else
				Utils.showToastShort(actContext, R.string.msg_submit_score_fail);
		} catch (JSONException e) {
			e.printStackTrace();
			Utils.showToastShort(actContext, R.string.msg_no_connection);
		}
		
		if(contestTopMode){
			showTops(actContext, getTopScores(actContext));
		}
		else{
			showTopsByLevel(actContext, getTopScoresByLevel(actContext));
		}
	}
	
	
	/**
	 * Switches to local mode and hands drawing to ScoreManager.buildScoreContestView; it needs the
	 * two buttons made by appendScoreTypeButtons.
	 */
	private static void showLocalScore(Activity actContext){
		contestMode = LOCAL_MODE;
		localScoreBtn.setBackgroundResource(R.drawable.button_selected);
		onlineScoreBtn.setBackgroundResource(R.drawable.button);	
		Utils.vibrate(actContext);
		SoundUtils.getInstance().playFromResource(actContext, R.raw.blip);
		ScoreManager.buildScoreContestView(actContext);
	}
	
	
	/**
	 * Replaces the header's content with one bold white line. Text size is the scale plus 2: 18 on
	 * a 240-wide screen, 22 on 320, 24 otherwise.
	 */
	private static void appendHeaderRow(Activity actContext, LinearLayout view, String value){
		
		view.removeAllViews();
		
		int w = SinContext.getContext(null).getScreenWidth();
		
		int padRight = (w==240)?5:(w==320)?5:10;
		float headerScale = (w==240)?16f:((w==320)?20f:22f);
				
		TextView text = new TextView(actContext);
		text.setText(value);
		text.setTextColor(Color.WHITE);
		text.setTypeface(Typeface.DEFAULT_BOLD);
		text.setTextSize(headerScale+2);
		// The padding arguments are left, top, right, bottom.
		text.setPadding(10, 3, padRight, 10);		
		view.addView(text);
	}
	
	
	/**
	 * Formats a duration in milliseconds as HH:MM:SS, dropping the part below a second. Example:
	 * 3,725,000 ms is 3725 s, so 1 hour, 2 minutes and 5 seconds, giving 01:02:05. Each part is
	 * padded to at least two digits, so 100 hours or more prints in full.
	 */
	static  String convertToTime(long s) {
		
		long sec = s/1000;
			
	 	String sec_str = Integer.toString((int) (sec%60));
	 	String min_str = Integer.toString((int) ((sec%3600)/60));
	 	String hours_str = Integer.toString((int) (sec/3600));
	 	
	 	for(int i=0;i<2;i++) {
	 		if(sec_str.length()<2) sec_str = "0"+sec_str;
	 		if(min_str.length()<2) min_str = "0"+min_str;
	 		if(hours_str.length()<2) hours_str = "0"+hours_str;
	 	}
	 	
	 	
	 	String timeString = hours_str + ":" + min_str + ":" + sec_str;
	 	
	 	return timeString;
	}
	
	
	private static void appendTitleRow(Activity actContext, TableLayout table){
		
		int w = SinContext.getContext(null).getScreenWidth();
		
		float tvTextScale = (w==240)?16f:((w==320)?19f:21f);		
		int widthCof = (w==240)?5:((w==320)?8:10);
		
		int levelMargin = (w==240)?15:(w==320)?25:30;
		
		int levelMarginTop = (w==240)?5:(w==320)?8:20;
		
		TableRow row = new TableRow(actContext);
		row.setLayoutParams(new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		
		
		TextView tv = new TextView(actContext);
		tv.setText("#");
		tv.setTextColor(Color.WHITE);
		tv.setTypeface(Typeface.DEFAULT_BOLD);
		tv.setTextSize(tvTextScale);
		tv.setPadding(10, levelMarginTop ,0,10);
		row.addView(tv);
		
		tv = new TextView(actContext);
		tv.setText("Player");
		tv.setTextColor(Color.WHITE);
		tv.setTypeface(Typeface.DEFAULT_BOLD);
		tv.setTextSize(tvTextScale);
		tv.setPadding(levelMargin, levelMarginTop, 0, 10);
		row.addView(tv);
		
		if(contestTopMode){	
			tv = new TextView(actContext);
			tv.setText("Level");
			tv.setTextColor(Color.WHITE);
			tv.setTypeface(Typeface.DEFAULT_BOLD);
			tv.setTextSize(tvTextScale);
			tv.setPadding(levelMargin, levelMarginTop, widthCof, levelMarginTop);
			row.addView(tv);
		}
		
	
		tv = new TextView(actContext);
		if(contestTopMode){			
			tv.setText("Total time");
			tv.setPadding(levelMarginTop, levelMarginTop, widthCof, levelMarginTop);
		}
		else {
			tv.setText("Time");
			tv.setPadding(levelMargin, levelMarginTop, widthCof, levelMarginTop);
		}
		tv.setTextColor(Color.WHITE);
		tv.setTypeface(Typeface.DEFAULT_BOLD);
		tv.setTextSize(tvTextScale);		
		row.addView(tv);
		
				
		View lineView  = new View(actContext);
		lineView.setBackgroundColor(Color.argb(200, 226, 226, 226));
		table.addView(lineView, new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, 5));
		
		table.addView(row);
		
		lineView  = new View(actContext);
		lineView.setBackgroundColor(Color.argb(200, 226, 226, 226));
		
		table.addView(lineView, new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, 5));
		
	}
	

	/**
	 * Adds one score row from a server entry. index is the zero-based rank, shown as index+1;
	 * userInTop appends a star and a yellow me label for the player's own entry.
	 */
	private static void appendRow(Activity actContext, TableLayout table, JSONObject s, int index, boolean userInTop){
		
		int padX;
		String name = "Default";
		
		int w = SinContext.getContext(null).getScreenWidth();
		
		int rowPadding = (w==240)?5:((w==320)?20:20);		
		int tableRowPadding = (w==240)?5:((w==320)?8:20);
		int starSize = (w==240)?10:((w==320)?15:20);
		
		float textScale = (w==240)?14f:((w==320)?16f:18f);
		int rowHeight = (w==240)?50:80;
		
		TableRow row = new TableRow(actContext);
		row.setLayoutParams(new TableRow.LayoutParams(LayoutParams.FILL_PARENT, rowHeight));
		padX = 10;
		if(index%2!=0)
			row.setBackgroundResource(R.drawable.menu_bg);
		
		int level = 0;
		long time = 0;
		
		// A JSONException stops reading at the failing key, so the row keeps what was read and
		// defaults for the rest: name Default, level 0, time 0.
		try {
			
			// fails on entries without a move count
			s.getInt("moves");
			level = s.getInt("level");
			// The key follows the title row: sum_time under Total time in top mode, time
			// otherwise.
			if(contestTopMode){
				time = s.getLong("sum_time");
			}
			else{
				time = s.getLong("time");
			}
			
			// An entry without a profile is named by its email.
			if( s.isNull("profile")){
				name = s.getString("email");
			}
			else{
				name = s.getString("profile");
			}
			
			// Names become exactly ten characters: cut to nine, then padded from their length up
			// to and including index nine. Example: Ann gets seven spaces; a twelve-letter name is
			// cut to nine and gets one.
			if(name.length()>9)
				name = name.substring(0, 9);
			int size = name.length();
			for(int j=size;j<=9;j++)
				name+=" ";
			
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// An odd level also sets the alternate background, so a row is shaded when its index or
		// its level is odd.
		if(level%2!=0)
			row.setBackgroundResource(R.drawable.menu_bg);
		
		
		Integer position = index+1;
		
		TextView tv1  = new TextView(actContext);
		tv1.setTextColor(Color.WHITE);
		tv1.setTextSize(textScale);
		tv1.setText(position.toString()+". ");
		tv1.setPadding(padX, 3,tableRowPadding,3);
		row.addView(tv1, new TableRow.LayoutParams());
		tv1.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
		
		TextView tv1n = new TextView(actContext);
		tv1n.setTextColor(Color.WHITE);				
		tv1n.setText(name);
		tv1n.setTextSize(textScale);
		tv1n.setPadding(padX, 3, 3, 3);
		row.addView(tv1n, new TableRow.LayoutParams());
		
		if(contestTopMode){
			tv1  = new TextView(actContext);
			tv1.setText(String.valueOf(level));
			tv1.setTextColor(Color.WHITE);
			tv1.setTextSize(textScale);
			tv1.setPadding(rowPadding, 3,tableRowPadding,3);
			row.addView(tv1, new TableRow.LayoutParams());
			tv1.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
		}
		
		
			
		int rowPaddingLeft = (w==240)?20:(w==320)?30:30;
		int rowPaddingRight = (w==240)?5:(w==320)?8:20;
		
		tv1 = new TextView(actContext);
		
		String timeString; 
		
		// A time of -1 is shown as a dash instead of being formatted.
		if (time == -1)
			timeString = " - ";
		else
			timeString = Utils.formatTime(time);
			
			
		tv1.setTextColor(Color.WHITE);
		tv1.setText(timeString);    //add time into table
		tv1.setTextSize(textScale);
		tv1.setPadding(rowPaddingLeft, 3,rowPaddingRight,3);
		row.addView(tv1, new TableRow.LayoutParams());
				
	
		tv1n.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
		tv1.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
		
		if(userInTop){
			ImageView img = new ImageView(actContext);
			
			img.setBackgroundResource(R.drawable.star);
			img.setLayoutParams(new TableRow.LayoutParams(starSize, starSize));
			row.addView(img, new TableRow.LayoutParams());
			
			tv1n = new TextView(actContext);
			tv1n.setText("me");			
			tv1n.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
			tv1n.setTextColor(Color.parseColor("#FDDB00"));
			tv1n.setTextSize(textScale);
			tv1n.setPadding(5, 3, rowPaddingRight, 3);
			row.addView(tv1n, new TableRow.LayoutParams());
		}
		
		table.addView(row, new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
	}
	
	/**
	 * Adds a filler row of rowNum dashes between the top list and the player's own row; callers
	 * pass the title's column count. It shades odd indexes as appendRow does.
	 */
	private static void appendEmptyRow(Activity actContext, TableLayout table, int index, int rowNum){
			
					
		int w = SinContext.getContext(null).getScreenWidth();
		
		int rowPadding = (w==240)?5:((w==320)?5:10);		
		
		int rowHeight = (w==240)?50:80;
	
		
		TableRow row = new TableRow(actContext);
		row.setLayoutParams(new TableRow.LayoutParams(LayoutParams.FILL_PARENT, rowHeight));
		if(index%2!=0)
			row.setBackgroundResource(R.drawable.menu_bg);
		
		for(int i=0; i<rowNum; i++){
			TextView tv1  = new TextView(actContext);
			tv1.setText("-");
			tv1.setTextColor(Color.WHITE);
			tv1.setPadding(10, 3, rowPadding,3);
			row.addView(tv1, new TableRow.LayoutParams());
			
		}				
		table.addView(row, new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
	}
	
	
	/**
	 * Returns the highest level among solved saved scores, or the current level from
	 * Puzzle.getContext() if none is solved. Example: solved levels 3, 7 and 5 give 7. The
	 * per-level header and the per-level query both use it.
	 */
	public static Integer getSolvedLastLevel(Activity actContext){
		Integer solvedLastLevel = null;
		ArrayList<Integer> levels = new ArrayList<Integer>();
		ArrayList<ScoreItem> scores = PuzzlePreferenceManager.loadScoreItems(actContext);
		
		for(ScoreItem s : scores){
			if (s.isSolved()){				
				levels.add(s.getLevel());
			}
		}
		
		if (levels.size()>0){
			
			Integer max = levels.get(0);
			
			for(Integer l : levels){
				if(l>max){
					max=l;
				}
			}
			
			solvedLastLevel = max;
		}
		
		if(solvedLastLevel == null){
			solvedLastLevel = Puzzle.getContext().getLevel();
		}
		
		
		return solvedLastLevel;
	}
	
	
	/**
	 * Sends a GET for the overall tops. The email and profile are URL encoded, so & or spaces in
	 * them do not change the query.
	 */
	public static JSONObject getTopScores(Activity context){
		
		StringBuilder url = new StringBuilder();
		StringBuilder data = new StringBuilder();
		// url holds the query selector and data starts with &, so joining them forms one query
		// string; they are kept apart only for the log line.
		url.append(SinContext.serverUrl).append("?query=get_app_tops");
		
		data.append("&app_type=");
		data.append(context.getResources().getString(R.string.app_type));
		data.append("&app_short_name=");
		data.append(context.getResources().getString(R.string.app_name_short));
		data.append("&email=");
		// The one-argument URLEncoder.encode uses the platform's default charset.
		data.append(URLEncoder.encode(String.valueOf(SinContext.getContext(null).getUserAccount())));
		data.append("&profile=");
		data.append(URLEncoder.encode(PuzzlePreferenceManager.currentProfile));
		
		L.d("ScoreContestManager.getTopScores  url= ", url.toString(), data.toString());
		// The result is returned as is; showTops treats null as a failed request.
		JSONObject topScores = NetUtils.getToJson(url+data.toString());
		
		return topScores;
	}
	
	
	/**
	 * Same request as getTopScores, with get_level_tops and a level from getSolvedLastLevel, the
	 * level showTopsByLevel names in its header.
	 */
	public static JSONObject getTopScoresByLevel(Activity context){
		
		StringBuilder url = new StringBuilder();
		StringBuilder data = new StringBuilder();
		url.append(SinContext.serverUrl).append("?query=get_level_tops");
		data.append("&app_type=");
		data.append(context.getResources().getString(R.string.app_type));
		data.append("&app_short_name=");
		data.append(context.getResources().getString(R.string.app_name_short));
		data.append("&level=");		
		data.append(getSolvedLastLevel(context));
		data.append("&email=");
		data.append(URLEncoder.encode(String.valueOf(SinContext.getContext(null).getUserAccount())));
		data.append("&profile=");
		data.append(URLEncoder.encode(PuzzlePreferenceManager.currentProfile));
		
		L.d("ScoreContestManager.getTopScoresByLevel() - url:", url.toString(), data.toString());
		JSONObject topScores = NetUtils.getToJson(url+data.toString());
		
		return topScores;
	}
	
	
	/**
	 * Posts the solved saved scores as a JSON string in the data form field and returns the
	 * server's JSON, or null when nothing is saved or building the JSON fails. synchronizeScores
	 * reads its status field.
	 */
	public static JSONObject updateScores(Activity actContext){
		
		JSONObject response = null;
		JSONObject postData = new JSONObject();
		JSONArray userScores = new JSONArray();
		ArrayList<ScoreItem> localScores = PuzzlePreferenceManager.loadScoreItems(actContext);
		
		StringBuilder url = new StringBuilder();
		url.append(SinContext.serverUrl).append("?query=add_contest");
		JSONObject json;
		
		int size = localScores.size();
		
		try {
			// A non-empty list with no solved items still posts, with an empty user_scores array.
			if(size>0){
				
				for(ScoreItem s : localScores){
					if(s.isSolved()){
						json = new JSONObject();
						json.put("level", s.getLevel());
						json.put("time", s.getTime());
						json.put("moves", s.getMoves());
						userScores.put(json);
					}
				}
				
				postData.put("user_scores", userScores);
				postData.put("profile", PuzzlePreferenceManager.currentProfile);
				postData.put("app_short_name", actContext.getResources().getString(R.string.app_name_short));
				postData.put("app_type", actContext.getResources().getString(R.string.app_type));
				postData.put("email", SinContext.getContext(null).getUserAccount());
				
				HashMap<String, String> dataMap = new HashMap<String, String>();
				dataMap.put("data", postData.toString());
				// The query selector is sent both in the URL and as a form field.
				dataMap.put("query", "add_contest");
					
				L.d("dataMap........... ", dataMap);
				
				response = NetUtils.postToJson(url.toString(), dataMap);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return response;
	}
	
}
