/*
 * Runs a sliding-tile picture puzzle: a ViewFlipper switches between the puzzle board, the score
 * pages and a contact-sharing list, while a Chronometer shows play time for the current level.
 * Touches on the board go through PuzzleOnTouchListener to grab, drag and drop tiles. After each
 * drop it checks for a solved board, freezes and stores the elapsed time, and swaps the bottom bar
 * to end-of-level controls. Level, click count, elapsed time and game mode live in static state
 * (Puzzle.getContext(), PuzzlePreferenceManager, PuzzleView statics) that the actions read, change
 * and persist through storePreferences. onCreate must run first, because it assigns the view
 * fields every other method uses.
 */
package com.taldetor.android.puzzle;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Chronometer;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.taldetor.android.BaseActivity;
import com.taldetor.android.L;
import com.taldetor.android.SinContext;
import com.taldetor.android.SinPreferenceManager;
import com.taldetor.android.SinService;
import com.taldetor.android.ads.SinAdView;
import com.taldetor.android.ads.SinAdView.SinAdProvider;
import com.taldetor.android.puzzle.PuzzlePreferenceManager.GameMode;
import com.taldetor.android.puzzle.kittens.R;
import com.taldetor.android.util.DialogUtils;
import com.taldetor.android.util.FileUtils;
import com.taldetor.android.util.NetUtils;
import com.taldetor.android.util.ResManager;
import com.taldetor.android.util.ShareUtils;
import com.taldetor.android.util.SoundUtils;
import com.taldetor.android.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Members such as tracker, handler, appName, appId, appType, DIALOG_EXIT and trackPageView are not
 * declared here and are reached through BaseActivity.
 */
public class PuzzleBaseActivity extends BaseActivity {

	/**
	 * IDs passed to menu.add and matched in onOptionsItemSelected; they must stay distinct from
	 * each other and from any IDs the superclass adds to the same menu.
	 */
	private static final int MENU_SKIP = 0;

	private static final int MENU_RESHUFFLE = 1;

	private static final int MENU_NEW_GAME = 2;

	private static final int MENU_QUIT = 3;

	private static final int MENU_MORE = 4;	
	private static final int MENU_ABOUT = 5;
	private static final int MENU_SETTINGS = 6;
	private static final int MENU_SET_WALLPAPER = 7;
	private static final int MENU_HINT = 8;
	private static final int MENU_PREVIOUS = 9;
	private static final int MENU_SCORE = 10;
	

	/**
	 * IDs for showDialog and onCreateDialog; an ID not matched there goes to super.onCreateDialog,
	 * so these must not collide with superclass IDs such as DIALOG_EXIT.
	 */
	private static final int DIALOG_SETTINGS = 1;
	public static final int DIALOG_SPLASH_CONTINUE = 2;
	public static final int DIALOG_SPLASH_START = 3;
	
	public static final int DIALOG_SET_WALLPAPER = 12;
	
	public static final int DIALOG_SYNCHRONIZE_SCORE = 18;
	public static final int DIALOG_CHOOSE_MODE = 16;
	
	public static final int DIALOG_PROFILE_SETTINGS = 15;
	public static final int DIALOG_CREATE_PROFILE = 19;
	
	/**
	 * Child positions inside viewFlipper, passed straight to setDisplayedChild, so they must
	 * follow the order of the flipper's children in R.layout.main.
	 */
	public static final int VIEW_SPLASH_INDEX = 0;
	public static final int VIEW_PUZZLE_INDEX = 1;
	public static final int VIEW_SCORE_INDEX = 2;
	public static final int VIEW_SHARE_ALL_CONTACTS_INDEX = 3;
	public static final int VIEW_SCORE_CONTEST_INDEX = 4;

	/**
	 * Lets anonymous listeners, runnables and threads pass the activity as a Context without
	 * writing PuzzleBaseActivity.this.
	 */
	private Activity self = this;
	private Chronometer mTimerView;

	private TextView titleTextView = null;
	private TextView profileTextView = null;
	private RelativeLayout mainLayout = null;
	private RelativeLayout bottomLayout = null;
	private PuzzleView puzzleView = null;
	private SinAdView adView = null;
	private ViewFlipper viewFlipper = null;
	private ViewFlipper viewFlipperMenu = null;
	private ViewFlipper viewFlipperBottom = null;
	
	/**
	 * Which flipper page is showing; the back key, onResume, doNewGame and switchGameMode read it
	 * to decide whether to return to the puzzle page first.
	 */
	private ActiveView currentActiveView = ActiveView.PUZZLE;

	/**
	 * Mode applied by the Play button of both splash dialogs; starts as KID.
	 */
	GameMode tempGameMode = GameMode.KID;
	
	/**
	 * Content views handed to setView when DIALOG_SPLASH_START and DIALOG_SPLASH_CONTINUE are
	 * built.
	 */
	RelativeLayout gameModeDialog = null;
	RelativeLayout gameModeDialogContinue = null;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		// requestWindowFeature must come before setContentView, otherwise Android throws an
		// exception.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		Log.d(L.LOGTAG, "Puzzle.onCreate preferenceLoaded:"
				+ PuzzlePreferenceManager.isLoaded + " isFinished:"
				+ Puzzle.getContext().isFinished);

		// Calling startService on a service that is already running only delivers another start
		// command to it.
		startService(new Intent(this, SinService.class));

		// load preferences
		Utils.startWatchExecutionTime();
		// Each preference set is loaded at most once per process. onStop clears
		// PuzzlePreferenceManager.isLoaded, so the next onCreate reloads the puzzle preferences.
		if(!SinPreferenceManager.isLoaded)
			SinPreferenceManager.loadPreferences(this);
		if(!PuzzlePreferenceManager.isLoaded)
			PuzzlePreferenceManager.loadPreferences(this);
		if(SinPreferenceManager.soundOn)
			SoundUtils.getInstance().playFromResource(self, R.raw.appear);
		Utils.logExecutinTime("end loading preferences");

		// set content view
		Utils.startWatchExecutionTime();
		setContentView(R.layout.main);
		getWindow().setBackgroundDrawableResource(R.color.solid_black);
		Utils.logExecutinTime("set content view");
		
		// inflating views
		Utils.startWatchExecutionTime();
		// mainLayout is a second, separately inflated copy of R.layout.main; every findViewById
		// below reads the layout installed by setContentView.
		mainLayout = (RelativeLayout) LayoutInflater.from(this).inflate(
				R.layout.main, null);

		titleTextView = (TextView) findViewById(R.id.scoreText);
		profileTextView = (TextView) findViewById(R.id.profileText);
		mTimerView = (Chronometer) findViewById(R.id.timer_view);
		// A Chronometer displays elapsedRealtime minus its base, so a base of now minus the stored
		// time resumes the display there; a stored 65000 ms shows 01:05.
		mTimerView.setBase(SystemClock.elapsedRealtime()
						- Puzzle.getContext().getTime());
		bottomLayout = (RelativeLayout) findViewById(R.id.bottomLayout);

		puzzleView = (PuzzleView) findViewById(R.id.puzzle_view);
		// Both minimums use the screen width, so the board is at least screen-width wide and the
		// same height.
		puzzleView.setMinimumWidth(SinContext.getContext(null).getScreenWidth());
		puzzleView.setMinimumHeight(SinContext.getContext(null).getScreenWidth());
		puzzleView.setOnTouchListener(new PuzzleOnTouchListener());
		puzzleView.requestFocus();

		viewFlipper = (ViewFlipper) findViewById(R.id.flipper);
		viewFlipper.setInAnimation(AnimationUtils.loadAnimation(self,
				R.anim.push_left_in));
		viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(self,
				R.anim.push_left_out));
		
		viewFlipperMenu = (ViewFlipper) findViewById(R.id.flipperMenuLayout);
		viewFlipperMenu.setInAnimation(AnimationUtils.loadAnimation(self,
				R.anim.push_left_in));
		viewFlipperMenu.setOutAnimation(AnimationUtils.loadAnimation(self,
				R.anim.push_left_out));
		
		viewFlipperBottom = (ViewFlipper) findViewById(R.id.flipperBottomLayout);
		viewFlipperBottom.setInAnimation(AnimationUtils.loadAnimation(self, R.anim.push_left_in));
		viewFlipperBottom.setOutAnimation(AnimationUtils.loadAnimation(self, R.anim.push_left_out));

		final ImageView soundBtnView = (ImageView) findViewById(R.id.button_sound_view);
		if(SinPreferenceManager.soundOn)
			soundBtnView.setImageResource(R.drawable.but_sound_on);
		else
			soundBtnView.setImageResource(R.drawable.but_sound_off);
		soundBtnView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Utils.vibrate(self, 18L);
				soundMenuClick();
				// The flag is flipped and stored first; the icon and the tracked event then follow
				// the new value, and the board is redrawn.
				SinPreferenceManager.soundOn = !SinPreferenceManager.soundOn;
				SinPreferenceManager.storePreferences(self);

				if(SinPreferenceManager.soundOn) {
					soundBtnView.setImageResource(R.drawable.but_sound_on);
					tracker.trackEvent("clicks", "sound_on", "topButton", 1);
					tracker.dispatch();
				} else {
					soundBtnView.setImageResource(R.drawable.but_sound_off);
					tracker.trackEvent("clicks", "sound_off", "topButton", 1);
					tracker.dispatch();
				}

				puzzleView.invalidate();
			}
		});

		// The view IDs do not match what the buttons do: button_hint_view opens contact sharing,
		// button_invite_view shows scores and button_score_view sends the puzzle by email.
		final ImageView shareBtnView = (ImageView) findViewById(R.id.button_hint_view);
		shareBtnView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Utils.vibrate(self, 18L);
				soundMenuClick();
				openContacts();
			}
		});
		
		final ImageView scoresBtnView = (ImageView) findViewById(R.id.button_invite_view);			
		scoresBtnView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				showScoreView();				
			}
		});

		final ImageView buttonSetWallpaper = (ImageView) findViewById(R.id.button_wallpaper_view);		
		buttonSetWallpaper.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Utils.vibrate(self, 18L);
				showDialog(DIALOG_SET_WALLPAPER);				
			}
		});

		final ImageView buttonSendEmail = (ImageView) findViewById(R.id.button_score_view);			
		buttonSendEmail.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Utils.vibrate(self, 18L);
				soundMenuClick();
				sendPuzzleAsEmail("email", null);
				tracker.trackEvent("clicks", "sendInvite", "topButton", Puzzle.getContext().getLevel());
				tracker.dispatch();
			}
		});

		final Button menuButtonView = (Button) self.findViewById(R.id.button_menu_view);		
		menuButtonView.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Log.d(L.LOGTAG, "menuButtonOnTouch");
				// Opens the options panel as if the hardware menu key had been pressed, so
				// prepareMenu and onOptionsItemSelected handle it as usual.
				getWindow().openPanel(Window.FEATURE_OPTIONS_PANEL, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
			}
		});

		final Button moreGamesButtonView = (Button) self.findViewById(R.id.button_more_games_view);
		moreGamesButtonView.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				DialogUtils.showPromoMoreDialog(self, SinContext.getContext(null).getJsonConfig());
			}
		});

		
		ViewHelper.initMenuBar2(this, handler);
		
		adView = (SinAdView)findViewById(R.id.sinAdView);

		// A level restored in its solved state gets the same end-of-level controls and menu
		// flipper child that a solving drop sets in PuzzleOnTouchListener.
		if (puzzleView.checkIsSolved()) {
			Log.d(L.LOGTAG, "onCreateIssolved");
			Utils.vibrate(this);
			showEndOfLevelControls();
			viewFlipperMenu.setDisplayedChild(1);
		}
		Utils.logExecutinTime("end building views");
		
		// Loads the sound pool entries on a background thread so that onCreate does not wait for
		// decoding.
		new Thread(){
			public void run() {
				Utils.startWatchExecutionTime();
				SoundUtils.getInstance().soundPoolLoad(self, R.raw.blip);
				SoundUtils.getInstance().soundPoolLoad(self, R.raw.click11);
				SoundUtils.getInstance().soundPoolLoad(self, R.raw.click_minus);
				SoundUtils.getInstance().soundPoolLoad(self, R.raw.click_plus);
				SoundUtils.getInstance().soundPoolLoad(self, R.raw.drop_menu);
				SoundUtils.getInstance().soundPoolLoad(self, R.raw.level_up);
				SoundUtils.getInstance().soundPoolLoad(self, R.raw.win1);
				SoundUtils.getInstance().soundPoolLoad(self, R.raw.start);
				SoundUtils.getInstance().soundPoolLoad(self, R.raw.puzzleswitch);
				Utils.logExecutinTime("loading sounds in sound pool");
			}
		}.start();

		setLevelToTitle(Puzzle.getContext().getLevel());

		// The listener only hears later configuration updates, so a configuration that is already
		// present is applied here at once.
		SinContext.getContext(null).addListener(this);
		JSONObject jsonConf = SinContext.getContext(null).getJsonConfig();
		if(jsonConf!=null)
			onSinConfigurationChange(jsonConf);

		// The Handler is created on the UI thread, so startSplash runs there 5 * 1000 = 5000 ms
		// after onCreate.
		new Handler().postDelayed(new Runnable() {
			
			public void run() {
				startSplash();
				
			}
		}, 5 * 1000);

		BannerManager bannerManager = new BannerManager();
		Log.d(L.LOGTAG, "PuzzleBaseActivity.initBanner");
		
		bannerManager.initBanner(self);
	}

	@Override
	protected void onResume() {
		Log.d(L.LOGTAG, "onResume");
		
		setLevelToTitle(Puzzle.getContext().getLevel());
		startTimer();
		
		// Any page other than the puzzle is replaced on resume; showMainView also restarts the
		// timer, which startTimer above has already done.
		if(!currentActiveView.equals(ActiveView.PUZZLE))
			showMainView();
		else if(currentActiveView.equals(ActiveView.PUZZLE))
			;
		
		if(adView!=null)
			adView.restartAdProvider(false);
		try {
			super.onResume();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onStop() {
		try {
			// Clearing the flag makes the next onCreate call
			// PuzzlePreferenceManager.loadPreferences again.
			PuzzlePreferenceManager.isLoaded = false;
			
			Log.d(L.LOGTAG, "onStop");
			super.onStop();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPause() {
		try {
			Log.d(L.LOGTAG, "onPause");
			// stopTimer stores the elapsed time of an unsolved level, and onResume's startTimer
			// continues from that value.
			stopTimer();
			if(currentActiveView.equals(ActiveView.PUZZLE))
				;
			super.onPause();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle saveState) {
		super.onRestoreInstanceState(saveState);
		Log.d(L.LOGTAG, "onRestoreInstanceState");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);		
		Log.d(L.LOGTAG, "onSaveInstanceState");
	}


	@Override
	public void onDestroy() {
		super.onDestroy();

		Log.d(L.LOGTAG, "onDestroy");
		Utils.clearCache(this);
		PuzzlePreferenceManager.storePreferences(this);
		// The tmp folder is where sendPuzzleAsEmail writes its attachments; every file in it is
		// deleted.
		File tmpFolder = FileUtils.getFileFromSdCard("GameStudio/puzzle", "tmp");
		try
		{
			File[] files = tmpFolder.listFiles();
			// listFiles returns null when the folder is missing or is not a directory.
			if(files!=null)
			{
				for(File f:files)
					f.delete();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		SoundUtils.getInstance().releaseAll(self);
		
		Log.i(L.LOGTAG, "Exiting..");
		// Ends the whole process, so all static state (Puzzle context, isLoaded flags, PuzzleView
		// statics) starts fresh on the next launch.
		System.exit(0);
	}

	public void startTimer() {
		// base = now - stored time; with 30000 ms stored and now at 1,000,000, the base is 970,000
		// and the display reads 00:30. The clock only ticks on an unsolved level, so a solved
		// level keeps showing its final time.
		long t = SystemClock.elapsedRealtime()
				- Puzzle.getContext().getTime();
		Log.d(L.LOGTAG, "BaseActivity.startTimer() with t:" + t);
		mTimerView.setBase(t);
		if(!puzzleView.checkIsSolved())
			mTimerView.start();
		
		mTimerView.invalidate();
	}

	public void stopTimer() {		
		Log.d(L.LOGTAG, "BaseActivity.stopTimer()");
		// Elapsed time is saved only while the level is unsolved, so the time the touch listener
		// stored at the solving move is never overwritten.
		if(!puzzleView.checkIsSolved()) {		
			Puzzle.getContext().setTime(SystemClock.elapsedRealtime() - mTimerView.getBase());
		 	PuzzlePreferenceManager.storePreferences(self);
		 }		
		mTimerView.stop();
	}

	/**
	 * Same steps as stopTimer; switchGameMode calls it before it changes the mode.
	 */
	public void pauseTimer() {		
		Log.d(L.LOGTAG, "BaseActivity.pauseTimer()");
		if(!puzzleView.checkIsSolved()) {		
			Puzzle.getContext().setTime(SystemClock.elapsedRealtime() - mTimerView.getBase());
		 	PuzzlePreferenceManager.storePreferences(self);
		 }
		mTimerView.stop();
	}

	public void restartTimer() {
		Log.d(L.LOGTAG, "BaseActivity.restartTimer()");
		// stopTimer stores the old time, then the time is set to 0, so startTimer puts the base at
		// now and the display restarts at 00:00.
		stopTimer();
		Puzzle.getContext().setTime(0);
		startTimer();
	}

	/**
	 * level is a zero-based image index, and the stored level is one-based (level + 1). "Next"
	 * passes getLevel() and "previous" passes getLevel() - 2, so at level 4 they set levels 5 and
	 * 3.
	 */
	public void doChangeLevel(int level) {
		L.d("doChangeLevel ++++++++++++++++++++++++++++++++++++++");
		
		if(adView!=null)
			adView.restartAdProvider(false);
		
		// Past the last image the index drops back by one: with N images, "next" at level N passes
		// N, becomes N - 1, and level N is stored again together with a toast and the promo
		// dialog.
		if (level >= PuzzleView.imageArray.length) {
			level--;
			Utils.showToastShort(this, R.string.text_last_level);
			DialogUtils.showPromoMoreDialog(self, SinContext.getContext(null).getJsonConfig());
		}

		// "Previous" at level 1 passes -1, which is clamped to 0 and stores level 1.
		if (level <= 0)
			level = 0;

		Puzzle.getContext().setLevel(level + 1);
		Puzzle.getContext().setCurrentClickCount(0);
		Puzzle.getContext().isFinished = false;

		setLevelToTitle(Puzzle.getContext().getLevel());

		PuzzlePreferenceManager.storePreferences(this);

		// When isNewImage is false, this change leaves the tiles unshuffled and only sets the flag
		// back to true, so the following change shuffles.
		if (PuzzleView.isNewImage)
			PuzzleView.shuffle();
		else
			PuzzleView.isNewImage = true;

		SoundUtils.getInstance().soundPoolPlay(self, R.raw.level_up);
		adView.refreshAds();
		
		restartTimer();
		puzzleView.init();
		puzzleView.invalidate();

		tracker.trackPageView("canvas_" + PuzzlePreferenceManager.gameMode+"_"+Puzzle.getContext().getLevel());
		tracker.dispatch();
	}

	public void doNewGame() {
		if(adView!=null)
			adView.restartAdProvider(false);
		SoundUtils.getInstance().soundPoolPlay(self, R.raw.start);
		L.d("doNewGame ++++++++++++++++++++++++++++++++++++++");

		if (puzzleView.checkIsSolved()) {
				bringAdToFront();
		}

		if(!currentActiveView.equals(ActiveView.PUZZLE))
			showMainView();
		
		// Resets to level 1 on a 3-wide grid with zero click counts, then shuffles and rebuilds
		// the board in the same order as doChangeLevel and reshuffle.
		PuzzlePreferenceManager.resetScoreItems(self);
		
		Puzzle.getContext().isFinished = false;
		Puzzle.getContext().setLevel(1);
		PuzzleView.GRID = 3;
		Puzzle.getContext().setCurrentClickCount(0);
		PuzzleView.totalClickCount = 0;
		setLevelToTitle(Puzzle.getContext().getLevel());

		L.d("From INIT ++++++++++++++++++++++++++++++++++++++");
		PuzzleView.shuffle();
		puzzleView.init();
		puzzleView.invalidate();
		
		restartTimer();
		
		tracker.trackEvent("clicks", "newGame", "menuButton", 1);
		tracker.dispatch();
	}

	private void bringAdToFront() {
		try {
			// Child 0 of both flippers is the normal state; the end-of-level controls use menu
			// child 1 and bottom child 1 or 2. Failures are only logged.
			viewFlipperMenu.setDisplayedChild(0);
			viewFlipperBottom.setDisplayedChild(0);
			adView.refreshAds();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void prepareMenu(Menu menu) {
		super.prepareMenu(menu);
		menu.add(0, MENU_RESHUFFLE, 0, getResources().getString(R.string.menu_reshuffle)).setIcon(R.drawable.ic_menu_shuffle);
		menu.add(0, MENU_NEW_GAME, 0, getResources().getString(R.string.btn_new_game)).setIcon(R.drawable.ic_puzzle);
		menu.add(0, MENU_MORE, 0, getResources().getString(R.string.menu_getMore)).setIcon(R.drawable.ic_menu_search);
		
		
		menu.add(0, MENU_SCORE, 0, getResources().getString(R.string.lbl_score_board)).setIcon(R.drawable.ic_menu_score);
		
		// The hint icon shows the value of hintOn at the moment the menu is built.
		menu.add(0, MENU_HINT, 0, getResources().getString(R.string.lbl_hint_on_off)).setIcon(SinPreferenceManager.hintOn ? R.drawable.ic_hint_on : R.drawable.ic_hint_off);
		
		menu.add(0, MENU_QUIT, 0, getResources().getString(R.string.menu_quit)).setIcon(R.drawable.ic_menu_close_clear_cancel);		
		menu.add(0, MENU_ABOUT, 0, getResources().getString(R.string.menu_about)).setIcon(R.drawable.ic_menu_about);
	}
	
	@Override
	public void soundClickPositive() {
		SoundUtils.getInstance().soundPoolPlay(self, R.raw.click_plus);
	}
	
	@Override
	public void soundClickNegative() {
		SoundUtils.getInstance().soundPoolPlay(self, R.raw.click_minus);
	}
	
	@Override
	public void soundMenuOpen() {
		SoundUtils.getInstance().soundPoolPlay(self, R.raw.drop_menu);
	}

	@Override
	public void soundMenuClick() {
		SoundUtils.getInstance().soundPoolPlay(self, R.raw.blip);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every selection plays the click sound, including items passed on to the superclass.
		soundMenuClick();
		
		switch (item.getItemId()) {

		case MENU_SETTINGS:
			showDialog(DIALOG_SETTINGS);
			return true;
		case MENU_HINT:
			SinPreferenceManager.hintOn = !SinPreferenceManager.hintOn;
			SinPreferenceManager.storePreferences(self);
			puzzleView.invalidate();
			return true;
		case MENU_SET_WALLPAPER:

			Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
					PuzzleView.imageArray[Puzzle.getContext()
							.getLevel() - 1]);
			Utils.setAsWallPaper(this, bitmap);
			// The current level's image sits at index getLevel() - 1. The decoded bitmap is
			// recycled right after use to free its pixel memory.
			bitmap.recycle();
			return true;

		case MENU_SCORE:				
			showScoreView();
			return true;
			
		case MENU_RESHUFFLE:
			reshuffle();
			return true;
		case MENU_SKIP:
			// On a solved board the bottom bar goes back to child 0 before the level changes.
			if (puzzleView.checkIsSolved()) {
				bringAdToFront();
			}
			doChangeLevel(Puzzle.getContext().getLevel());
			tracker.trackEvent("clicks", "next_level", "menu", 1);
			tracker.dispatch();
			return true;
		case MENU_PREVIOUS:
			if (puzzleView.checkIsSolved()) {
				bringAdToFront();
			}
			doChangeLevel(Puzzle.getContext().getLevel() - 2);
			tracker.trackEvent("clicks", "previous_level", "menu", 1);
			tracker.dispatch();
			return true;
		case MENU_NEW_GAME:
			
			// A new game from the menu goes through the profile switch dialog instead of calling
			// doNewGame directly.
			ViewHelper.showSwitchProfileDialog(this, handler);
			return true;
		case MENU_ABOUT:
			openAboutDialog();
			return true;
		case MENU_QUIT:
			// DIALOG_EXIT is not created in this class, so onCreateDialog passes it on to the
			// superclass.
			showDialog(DIALOG_EXIT);
			return true;
		case MENU_MORE:
			// The query string tells the opened page this app's short name, type and package.
			String urlPgs = SinContext.appsUrl+"?app_short_name="+appId+"&app_type="+appType+"&app_package="+getPackageName();
			NetUtils.openUrl(self, urlPgs);
			Utils.sendRemoteMessageAsync(self, "menu_more");
			tracker.trackEvent("clicks", "promo_menu_more", "menu_more", 1);
			tracker.dispatch();
			return true;
			
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back never leaves the activity directly: on the puzzle it asks through DIALOG_EXIT,
		// elsewhere it returns to the puzzle.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			if(currentActiveView.equals(ActiveView.PUZZLE))
				showDialog(DIALOG_EXIT);
			else
				showMainView();
			return true;
		}		
		
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Unlike flipToPuzzleView, this also restarts the timer from the stored time.
	 */
	public void showMainView() {
		viewFlipper.setDisplayedChild(VIEW_PUZZLE_INDEX);
		currentActiveView = ActiveView.PUZZLE;
		startTimer();
	}

	/**
	 * Android builds a dialog once per ID and reuses it until removeDialog is called. The splash
	 * and mode dialogs remove themselves after a click, so the next showDialog builds them again
	 * from current state.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		switch (id) {
		
		case DIALOG_SPLASH_CONTINUE:{
			String[] modes = getResources().getStringArray((PuzzlePreferenceManager.gameMode.equals(GameMode.CONTEST)?R.array.dialog_splash1:R.array.dialog_splash1_contest));
			modes[0] += " "+PuzzlePreferenceManager.gameModeToString(PuzzlePreferenceManager.gameMode)+" Mode";

			final AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setIcon(R.drawable.icon)
					.setTitle(R.string.app_name)
					.setView(gameModeDialogContinue);
			
			builder.setPositiveButton(getString(R.string.btn_play),
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog,
								int whichButton) {
							flipToPuzzleView();
							// Contest play needs a named profile. While the profile is "Default",
							// the mode is not switched here: DIALOG_CREATE_PROFILE is posted to
							// run after this click, and its OK button switches to CONTEST.
							if(tempGameMode.equals(GameMode.CONTEST) && PuzzlePreferenceManager.currentProfile.equals("Default")) {
								handler.post(new Runnable() {
									
									public void run() {
										showDialog(DIALOG_CREATE_PROFILE);
									}
								});
							}
							else
								switchGameMode(tempGameMode);
							// Drops the cached instance so that a later showDialog creates a new
							// one.
							removeDialog(DIALOG_SPLASH_CONTINUE);
						}

					});			
			
			// Not cancelable, so the back key cannot dismiss it and only Play closes it.
			dialog = builder.setCancelable(false).create();
			break;
		}

		case DIALOG_SPLASH_START:{
			final AlertDialog.Builder builder = new AlertDialog.Builder(this)
			.setIcon(R.drawable.icon)
			.setTitle(R.string.app_name)
			.setView(gameModeDialog);
			
			builder.setPositiveButton(getString(R.string.btn_play),
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog,
								int whichButton) {
							flipToPuzzleView();
							
							if(tempGameMode.equals(GameMode.CONTEST) && PuzzlePreferenceManager.currentProfile.equals("Default")) {
								handler.post(new Runnable() {
									
									public void run() {
										showDialog(DIALOG_CREATE_PROFILE);
									}
								});
							}
							else
								switchGameMode(tempGameMode);
							removeDialog(DIALOG_SPLASH_START);
						}

					});			
			
			dialog = builder.setCancelable(false).create();
			break;
		}		
			
		case DIALOG_SET_WALLPAPER: {
			dialog = new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_info).setTitle(
							R.string.btn_set_wallpaper).setPositiveButton(
							android.R.string.ok,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int whichButton) {
									soundClickPositive();
									// The image is decoded when OK is pressed, so the cached
									// dialog always uses the level current at that moment.
									Bitmap bitmap = BitmapFactory
											.decodeResource(getResources(),
													PuzzleView.imageArray[Puzzle
															.getContext()
															.getLevel() - 1]);
									Utils.setAsWallPaper(self, bitmap);
									bitmap.recycle();
								}
							}).setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									soundClickNegative();
									dialog.dismiss();
								}
							}).create();
			break;
		}
		
		case DIALOG_SYNCHRONIZE_SCORE: {
			dialog = new AlertDialog.Builder(this).setIcon(R.drawable.ic_menu_submit).setTitle(
					R.string.lbl_synch).setMessage(R.string.lbl_submit_all_scores).setPositiveButton(
					android.R.string.yes,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog,
								int whichButton) {
							ScoreContestManager.synchronizeScores(self);
						}
					}).setNegativeButton(android.R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							dialog.dismiss();
						}
					}).create();
		break;
		}
		
		case DIALOG_CREATE_PROFILE: {
			LinearLayout dialogLayout = (LinearLayout) LayoutInflater.from(this).
			inflate(R.layout.dialog_profile_create, null);
			
			final EditText textEntryView = (EditText) dialogLayout.findViewById(R.id.profilecreate_username_edit);
			// Starts with the user name from SinContext; the field is read and trimmed only when
			// OK is pressed.
			textEntryView.setText(SinContext.getContext(null).getUserName());
			
			dialog = new AlertDialog.Builder(this).setIcon(R.drawable.icon)
			.setView(dialogLayout)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int whichButton) {
					String newProfile = textEntryView.getText().toString().trim();
					// A blank name shows a toast and reopens this dialog after 1000 ms. The
					// instance was not removed, so the cached dialog comes back with its text
					// field unchanged.
					if(newProfile==null || newProfile.trim().length()<=0) {
						Utils.showToastShort(self, R.string.msg_empty_profile_name);
						handler.postDelayed(new Runnable() {
							
							public void run() {
								L.d("CreateProfile name is empty start again");
								showDialog(DIALOG_CREATE_PROFILE);
							}
						}, 1000);
					} else {
						// A non-blank name switches to CONTEST, becomes the current profile and is
						// stored in the global preferences.
						switchGameMode(GameMode.CONTEST);
						PuzzlePreferenceManager.currentProfile = newProfile;
						PuzzlePreferenceManager.storeGlobalPreferences(self);
					}
				}
			}).setCancelable(false).create();
			break;
		}
		
		case DIALOG_CHOOSE_MODE: {
			
			
			// The preselected row follows gameMode: 0 for KID, 1 for NORMAL, 2 for anything else.
			dialog = new AlertDialog.Builder(self).setIcon(R.drawable.icon)
			.setTitle(getString(R.string.lbl_profile_settings))
			.setSingleChoiceItems(R.array.dialog_select_game_mode,
					(PuzzlePreferenceManager.gameMode.equals(GameMode.KID)?0:(PuzzlePreferenceManager.gameMode.equals(GameMode.NORMAL)?1:2)),					
					
					new DialogInterface.OnClickListener() {
						
						public void onClick(DialogInterface dialog,
								int whichButton) {
							soundMenuClick();
							switch (whichButton) {

							case 0:
								switchGameMode(GameMode.KID);
								break;
							case 1:
								switchGameMode(GameMode.NORMAL);
								break;
							case 2:{
								L.d("Dialog choose mode: contest choosen, currentProfile:", PuzzlePreferenceManager.currentProfile);
								if(PuzzlePreferenceManager.currentProfile.equals("Default")) {
									handler.post(new Runnable() {
										
										public void run() {
											showDialog(DIALOG_CREATE_PROFILE);
										}
									});
								} else
									switchGameMode(GameMode.CONTEST);
								break;
							}
							default:
							}
							
							
							// A tap on a row applies that mode at once and closes the dialog;
							// removing it makes the next opening preselect the new mode.
							removeDialog(DIALOG_CHOOSE_MODE);
							showMainView();
						}
					}

			).setPositiveButton(R.string.btn_new_game,
					new DialogInterface.OnClickListener() {						

						public void onClick(DialogInterface dialog,
								int whichButton) {

							// The positive button starts a new game in the current mode instead of
							// changing the mode.
							doNewGame();
							removeDialog(DIALOG_CHOOSE_MODE);
							showMainView();
						}
					}).create();
		}
		
		break;
		default:			
			dialog = super.onCreateDialog(id);
		
	}
		
		return dialog;
	}
	
	protected void showSynchDialog() {
		showDialog(DIALOG_SYNCHRONIZE_SCORE);
	}

	/**
	 * Both branches show the profile switch dialog; a fresh install also clears freshInstall and
	 * updateInstall and stores them, so later launches take the first branch.
	 */
	protected void startSplash() {		
		if (!SinPreferenceManager.freshInstall)
		{			
			ViewHelper.showSwitchProfileDialog(this, handler);
		} else {
			SinPreferenceManager.freshInstall = false;			
			SinPreferenceManager.updateInstall = false;
			SinPreferenceManager.storePreferences(this);
			ViewHelper.showSwitchProfileDialog(this, handler);			
		}
	}	

	
	/**
	 * Only flips the page; the timer is left as it is, unlike in showMainView.
	 */
	public void flipToPuzzleView() {
		viewFlipper.setDisplayedChild(VIEW_PUZZLE_INDEX);
		currentActiveView = ActiveView.PUZZLE;
	}
	
	public void flipToScoreView() {
		// Contest mode uses its own score page at index 4; the other modes use index 2.
		if(PuzzlePreferenceManager.gameMode.equals(GameMode.CONTEST))
			viewFlipper.setDisplayedChild(VIEW_SCORE_CONTEST_INDEX);
		else
			viewFlipper.setDisplayedChild(VIEW_SCORE_INDEX);
		
		currentActiveView = ActiveView.SCORE;
	}

	/**
	 * The three pages tracked in currentActiveView; CONTACTS_SHARE is set by openContacts.
	 */
	enum  ActiveView {PUZZLE, SCORE, CONTACTS_SHARE};

	void showScoreView() {
		// The elapsed time is stored first. The timer restarts only when a later path calls
		// startTimer, such as the back key through showMainView, or onResume.
		stopTimer();
		Utils.vibrate(self, 18L);
		soundMenuClick();
		
		new Thread(){
			public void run() {
			}
		}.start();
		
		if(PuzzlePreferenceManager.gameMode.equals(GameMode.CONTEST))
		{				
			viewFlipper.setDisplayedChild(VIEW_SCORE_CONTEST_INDEX);
			// The contest manager is put into LOCAL_MODE before it builds its top-score view.
			ScoreContestManager.contestMode = ScoreContestManager.LOCAL_MODE;
			
			ScoreContestManager.buildTopScoreView(self, handler);
		}
		else {
			viewFlipper.setDisplayedChild(VIEW_SCORE_INDEX);
			ScoreManager.buildScoreView(self);
		}
		
		currentActiveView = ActiveView.SCORE;
	}

	void switchGameMode(GameMode mode) {
		// Order matters. The time and preferences are stored under the old mode before gameMode
		// changes; then the global preferences are stored with the new mode and the profile
		// preferences are loaded. Only after that do init, the timer and the title read
		// Puzzle.getContext().
		pauseTimer();
		
		if(!currentActiveView.equals(ActiveView.PUZZLE))
			showMainView();
		
		SoundUtils.getInstance().soundPoolPlay(self, R.raw.level_up);
		PuzzlePreferenceManager.storePreferences(self);
		PuzzlePreferenceManager.gameMode = mode;
		L.d("Game mode changed to - ", PuzzlePreferenceManager.gameMode, " reloading...");
		PuzzlePreferenceManager.storeGlobalPreferences(self);
		PuzzlePreferenceManager.loadProfilePreferences(self);
		
		puzzleView.init();		
		startTimer();
		puzzleView.invalidate();

		setLevelToTitle(Puzzle.getContext().getLevel());
		// A level that is already solved in the new mode shows its end-of-level controls;
		// otherwise the bottom bar returns to child 0.
		if (puzzleView.checkIsSolved()) {
			showEndOfLevelControls();
		} else {
			bringAdToFront();
		}
		
		trackPageView("switch_game_to_"+PuzzlePreferenceManager.gameMode);		
	}
	

	private void showEndOfLevelControls() {							
		setLevelToTitle(Puzzle.getContext().getLevel());		
		
		final Button buttonNewGame = (Button) findViewById(R.id.button_start_over);				
		final NewGameListener newGameListener = new NewGameListener();
		// The four buttons get new listener objects on each call; setOnClickListener replaces any
		// earlier listener.
		buttonNewGame.setOnClickListener(newGameListener);
		
		final Button buttonNextGame = (Button) findViewById(R.id.button_more_pgs_view);				
		final NextGameListener nextGameListener = new NextGameListener();
		buttonNextGame.setOnClickListener(nextGameListener);
		
		final Button buttonNextLevel = (Button) findViewById(R.id.button_next_level);
		final ChangeLevelListener changeLevelListener = new ChangeLevelListener();
		buttonNextLevel.setOnClickListener(changeLevelListener);
		
		final Button buttonSaveImage = (Button) findViewById(R.id.button_save_image);			
		final SaveImageListener saveImageListener = new SaveImageListener();
		buttonSaveImage.setOnClickListener(saveImageListener);				
				
		// The last level (MAX_LEVEL) shows bottom child 2; every other level shows child 1.
		if(Puzzle.getContext().getLevel() == PuzzleView.MAX_LEVEL)
			viewFlipperBottom.setDisplayedChild(2);
		else 
			viewFlipperBottom.setDisplayedChild(1);
		
		
		mainLayout.invalidate();
	}

	/**
	 * Built and shown directly rather than through showDialog, so a new dialog is created each
	 * time.
	 */
	private void openAboutDialog() {
		
		AlertDialog.Builder alert = new AlertDialog.Builder(this)
		.setTitle(getResources().getString(R.string.app_name))
		.setMessage(getResources().getString(R.string.description))
		.setNeutralButton(getResources().getString(R.string.btn_close),
		new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});
		
		Dialog alertDialog = alert.create();
		alertDialog.show();		
	}

	public void reshuffle() {
		L.d(L.LOGTAG,	"reshuffle+++++++++++++++++++++++");
		try {
			// If adView is null, the exception is caught here and the reshuffle goes on.
			if (adView.getVisibility() != View.VISIBLE) {
				bringAdToFront();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Keeps the current level but clears the finished flag and the move count, shuffles,
		// rebuilds and restarts the timer from 00:00.
		Puzzle.getContext().isFinished = false;
		Puzzle.getContext().setCurrentClickCount(0);
		setLevelToTitle(Puzzle.getContext()
				.getLevel());
		
		L.d(L.LOGTAG,	"From INIT ++++++++++++++++++++++++++++++++++++++");
		PuzzleView.shuffle();
				
		puzzleView.init();
		restartTimer();
		puzzleView.invalidate();
	}

	private void setLevelToTitle(int level) {		
		int screenW = SinContext.getContext(null).getScreenWidth();
		String profName = " ";
		
		// At screen widths 320 and 400 the app name leads the profile label. A name longer than 25
		// characters is cut to its first 8 characters plus "... ", so a 30-character name becomes
		// 8 characters plus the ellipsis.
		if(screenW == 320) {
			if(appName.length()>25)
				profName = appName.substring(0, 8)+"... ";
			else
				profName = appName+" ";
			
			profName += PuzzlePreferenceManager.gameMode.equals(GameMode.KID)?"(for Kids)":" ";
		} else if (screenW == 400) {
			if (appName.length() > 25)
				profName = appName.substring(0, 8) + "... ";
			else
				profName = appName + " ";

			profName += PuzzlePreferenceManager.gameMode.equals(GameMode.KID) ? "(for Kids)"
					: " ";

		} else {		

			// At other widths the label holds only the mode suffix after a leading space: "(for
			// Kids)" in KID mode, otherwise a blank.
			profName += PuzzlePreferenceManager.gameMode.equals(GameMode.KID)?"(for Kids)":" ";
		}
		
		profileTextView.setText(profName);
		
		// Negative click counts are shown as 0.
		int clickCount = Puzzle.getContext().getCurrentClickCount();
		if(clickCount<0)
			clickCount = 0;
		// Produces a title such as "LEVEL: 3 of N  |  MOVES: 12 | ", with N being
		// PuzzleView.MAX_LEVEL.
		titleTextView.setText("LEVEL: " + level + " of " + PuzzleView.MAX_LEVEL + "  |  MOVES: "
				+ clickCount + " | ");		
		mTimerView.invalidate();
	}	
	
	private void sendPuzzleAsEmail(final String sendMode, final String[] contacts) {			
		// Shows an indeterminate progress dialog that cannot be cancelled; the worker thread
		// dismisses it when it is done.
		final ProgressDialog dialog = ProgressDialog.show(self, "", getString(R.string.msg_loading), true, false);

		new Thread() {

			public void run() {					
				
				try {			
					
					InputStream is = getResources().openRawResource(
							PuzzleView.imageArray[Puzzle.getContext()
									.getLevel() - 1]);
															
					File temp = FileUtils.getFileFromSdCard(
							"GameStudio/puzzle/tmp",
							"puzzle_" + System.currentTimeMillis() + "_"
									+ Puzzle.getContext().getLevel()
									+ ".jpg");
					FileOutputStream fs = new FileOutputStream(
							temp);
					Utils.copyInputStream(is, fs);
					// Marks the file for deletion when the VM exits; onDestroy also empties the
					// tmp folder.
					temp.deleteOnExit();
					if (temp.canRead()) {
						L.d("send email: temp:", temp.getAbsolutePath());
						try {
							Uri attachementUri = Uri.parse("file://"
									+ temp.getAbsolutePath());
							Utils.sendEmailWithAttachement(self, sendMode, contacts, 
									getString(R.string.app_name), getEmailBody(self),
									attachementUri);
						} catch (Exception e) {			
							e.printStackTrace();
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				}		
				
				// Runs after a caught IOException as well, so the progress dialog closes when the
				// copy fails.
				dialog.dismiss();
			}
		}.start();
	}

	void openContacts() {
		viewFlipper.setDisplayedChild(VIEW_SHARE_ALL_CONTACTS_INDEX);
		currentActiveView = ActiveView.CONTACTS_SHARE;		
		
		// Keyed by the trimmed address, so duplicates collapse: rows "a@x", " a@x" and "b@x" give
		// two entries. The list then follows HashMap order, not cursor order.
		HashMap<String, String> uniqContacts = new HashMap<String, String>();
						
		final List<String>contacts = new ArrayList<String>();
			
		Cursor cursor = ShareUtils.getContactsHasEmail2(this);
		// The cursor is moved to the first row and then advanced once per row, getCount times.
		cursor.moveToFirst();
		for (int i = 0; i < cursor.getCount(); i++) {			
			String email = cursor.getString(cursor.getColumnIndex("data"));
			uniqContacts.put(email.trim(), email.trim());
			cursor.moveToNext();
		}
		
		cursor.close();
		
		for (int i = 0; i < uniqContacts.size(); i++) {
			String email = (String)(uniqContacts.keySet().toArray())[i];
			contacts.add(email);
		}
		
		
		final ListView contactListView = (ListView)findViewById(R.id.contactsList);				
		// Multiple choice with item focus off, so a tap on a row toggles its check mark.
		contactListView.setAdapter(new ArrayAdapter(this, R.layout.simple_list_item_multiple_choice, contacts));
		contactListView.setItemsCanFocus(false);
		contactListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		
		// Every address starts selected.
		for (int i = 0; i < contacts.size(); i++) {
			contactListView.setItemChecked(i, true);
		}
		
		final CheckBox allCheckBox = ((CheckBox)findViewById(R.id.selectAllId));		
		allCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked) {
					for (int i = 0; i < contacts.size(); i++) {
						contactListView.setItemChecked(i, true);
					}
				} else {
					for (int i = 0; i < contacts.size(); i++) {
						contactListView.setItemChecked(i, false);
					}
				}
			}
		});
		
		// Keeps the select-all box in step with the list; checking every row or clearing every row
		// goes through its listener.
		allCheckBox.setChecked(true);
		
		final Button backButton = (Button)findViewById(R.id.contacts_backId);
		backButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				flipToPuzzleView();				
			}
		});
		
		final Button sendButton = (Button)findViewById(R.id.contacts_sendId);
		sendButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				String [] emails = null;
				boolean checked;
				
				ArrayList<String> selectedContacts = new ArrayList<String>();
				
				for (int i = 0; i < contacts.size(); i++) {
					// getCheckedItemPositions returns a sparse array whose get(i) is false for
					// rows never checked.
					checked = contactListView.getCheckedItemPositions().get(i);
					if(checked) {
						selectedContacts.add(contacts.get(i));
					}
					// The array is rebuilt after every row, so after the loop it holds all
					// selected addresses. With an empty contact list, emails stays null.
					emails = new String[selectedContacts.size()];
					for(int j = 0; j < selectedContacts.size(); j++)
					{
						emails[j] = selectedContacts.get(j);
					}
				}				
				
				// Reuses the email path in "contacts" mode with the selected addresses.
				sendPuzzleAsEmail("contacts", emails);	
				tracker.trackPageView("share_all_send_clicked_mode_"+PuzzlePreferenceManager.gameMode+"_level_"+Puzzle.getContext().getLevel());
				tracker.dispatch();
			}
		});
		
		tracker.trackPageView("share_all_open_clicked_mode_"+PuzzlePreferenceManager.gameMode+"_level_"+Puzzle.getContext().getLevel());
		tracker.dispatch();				

	}
	
	public String getEmailBody(Context context) {						
		// Builds a tracking link from the social type, the short app name, the channel "fromEmail"
		// and the URL-encoded package name.
		StringBuilder strb = new StringBuilder();
		strb.append("http://stats.example/logstat.php?act_own=32&socialType=");
		strb.append(getString(R.string.socialType)).append("&appId=");
		strb.append(getString(R.string.app_name_short)).append("&channel=");				
		strb.append("fromEmail").append("&redirectTo=").append(URLEncoder.encode(context.getPackageName()));
		String logUrl = strb.toString();
		// The link fills the first format specifier of the msg_email_text string, looked up by
		// name through ResManager.
		return String.format(context.getResources().getString(ResManager.getResStringId(context, "msg_email_text")), logUrl);
		
	}
		
	public void openSaveImageDialog() {

		AlertDialog.Builder alert = new AlertDialog.Builder(this)
		.setTitle(getResources().getString(R.string.save))
		.setNegativeButton(getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int whichButton) {
				soundClickNegative();
				dialog.cancel();
			}
		}).setPositiveButton(getResources().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int whichButton) {
				// Checks at click time that external storage is mounted; without it, only a toast
				// is shown.
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					soundClickPositive();
					L.d("SDcard installed");
					// Saves the current level's image, found at index getLevel() - 1.
					Utils.saveImageToGallery(PuzzleView.imageArray[Puzzle.getContext().getLevel()-1], PuzzleBaseActivity.this);
				}
				else	{
					soundClickNegative();
					L.d("No SDcard installed");
					Utils.showToastShort(self, R.string.text_no_sdcard);
				}
			}			
		});
		
		Dialog alertDialog = alert.create();
		alertDialog.show();		
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	
	/**
	 * Passes the current one-based level as the zero-based index, which moves to the next level,
	 * then returns the bottom bar to child 0.
	 */
	private class ChangeLevelListener implements View.OnClickListener{
		public void onClick(View v) {
			L.d("onClick changeLevel - in side - ", ((Button)v).getText());
			doChangeLevel(Puzzle.getContext().getLevel());
			bringAdToFront();
			tracker.trackEvent("flow", "levelUp", "Next", 1);
			tracker.dispatch();
		}
	}
	
	private class NextGameListener implements View.OnClickListener{		

		public void onClick(View v) {
			L.d("onClick NextGame - in side - ", ((Button)v).getText());
			// Opens a fixed web address in the browser.
			NetUtils.openUrl(self, "http://games.example");			
		}
	}
	
	private class NewGameListener implements View.OnClickListener{
		public void onClick(View v) {
			L.d("onClick NewGame - in side - ", ((Button)v).getText());
			doNewGame();
		}
	}
	
	private class SaveImageListener implements View.OnClickListener{
		public void onClick(View v) {
			L.d("onClick SaveImaeg - in side - ", ((Button)v).getText());
			openSaveImageDialog();
		}
	}
	
	/**
	 * Gallery adapter over images from imageArray; each position maps straight to an array index.
	 */
	public class ImageAdapter extends BaseAdapter {

		private Context mContext;

		public ImageAdapter(Context c) {
			mContext = c;
		}

		public int getCount() {
			// Counts only levels already passed: 0 at level 1, 4 at level 5.
			return Puzzle.getContext().getLevel() - 1;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// A new ImageView is built on every call and convertView is not reused. A failed image
			// load leaves the view empty.
			ImageView i = new ImageView(mContext);
			i.setAdjustViewBounds(true);
			i.setLayoutParams(new Gallery.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			try {
				i.setImageResource(PuzzleView.imageArray[position]);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return i;
		}
	}

	private class PuzzleOnTouchListener implements View.OnTouchListener {
		public boolean onTouch(View v, MotionEvent event) {
			// On a solved board the touch is not consumed, so the tiles no longer move.
			if (puzzleView.isSolved()) {
				return false;
			}

			// Get the action that was done on this touch event
			switch (event.getAction()) {
			// Because this listener returns true, the view keeps receiving the MOVE and UP events
			// that follow a DOWN.
			case MotionEvent.ACTION_DOWN: {
				// check to see which, if any, tile was touched
				puzzleView.grabTile(event.getX(), event.getY());
				break;
			}
			case MotionEvent.ACTION_UP: {
				// let go of the current tile
				puzzleView.dropTile(event.getX(), event.getY());

				// Refreshes the title so MOVES shows the current click count after the drop.
				setLevelToTitle(Puzzle.getContext().getLevel());

				Utils.vibrate(self, 18L);
				// check for completion
				if (puzzleView.checkIsSolved()) {
					
					// stopTimer skips saving once the board counts as solved, so the final time
					// (now minus the unchanged base) is set and stored here explicitly.
					stopTimer();
					Puzzle.getContext().setTime(SystemClock.elapsedRealtime() - mTimerView.getBase());
				 	PuzzlePreferenceManager.storePreferences(self);
					showEndOfLevelControls();
					Utils.vibrate(self);
					SoundUtils.getInstance().soundPoolPlay(self, R.raw.level_up);
					// The first solve in contest mode under the "Default" profile asks for a
					// profile name. The dialog is posted so it opens after this touch event has
					// been handled.
					if(Puzzle.getContext().getLevel()==1 && PuzzlePreferenceManager.gameMode.equals(GameMode.CONTEST) && PuzzlePreferenceManager.currentProfile.equals("Default")) {
						handler.post(new Runnable() {
							
							public void run() {
								showDialog(DIALOG_CREATE_PROFILE);
							}
						});
					}
					// Same menu flipper child that onCreate selects for a level restored already
					// solved.
					viewFlipperMenu.setDisplayedChild(1);
				}
				break;
			}
			case MotionEvent.ACTION_MOVE: {
				// drag the current tile
				puzzleView.dragTile(event.getX(), event.getY());
				break;
			}
			}
			return true;
		}
	}

	public void onSinConfigurationChange(JSONObject jsonConfig) {
		super.onSinConfigurationChange(jsonConfig);
		
		try
		{
			JSONObject jsonItem = null;
			L.d("PuzzleBaseActivity.onSinConfigurationChange() - config:", jsonConfig);
			
			
			// Takes the "categoryItems" of the category named "puzzle"; if several match, the last
			// one wins because the loop does not stop.
			JSONArray categoriesArray = jsonConfig.optJSONArray("categories");
			JSONArray itemsArray = null;
			if(categoriesArray!=null) {
				for(int i = 0;i<jsonConfig.getJSONArray("categories").length(); i++) {
					if(categoriesArray.getJSONObject(i).getString("category").equals("puzzle"))
								itemsArray = categoriesArray.getJSONObject(i).getJSONArray("categoryItems");
				}
			}
			
			if(itemsArray!=null) {				
				for(int i = 0;i<itemsArray.length(); i++) {						
					jsonItem = itemsArray.getJSONObject(i);
					// Only items whose itemUri equals this app's short name are used; the provider
					// change for each is posted to the handler.
					if(jsonItem.getString("itemUri").equals(getResources().getString(R.string.app_name_short))) {
						final JSONObject jsonItemFinal = jsonItem;
						handler.post(new Runnable() {
							
							public void run() {
								try
								{
									String adProvider = jsonItemFinal.getString("adProvider");
									L.d("Activity.loadAds() - adProvider:", adProvider);
									if(adProvider!=null)
									{
										try
										{
											// valueOf throws for a name that is not a
											// SinAdProvider constant; the catch just logs it. The
											// provider restarts only when it differs from the
											// running one.
											SinAdProvider newAdProvider = SinAdProvider.valueOf(adProvider);
											if(!newAdProvider.equals(adView.sinAdProvider))
											{
												L.d("Activity.loadAds() - adProvider present applying !!");
												adView.startProvider(newAdProvider, false);					
											}
										}catch(Exception e)
										{
											e.printStackTrace();
										}										
									}
								}catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
					}
				}
			}
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// When no provider is set from the config, the default from resources is started; the
		// config's provider is posted above, so it is checked again once that has run.
		if(adView.sinAdProvider.equals(SinAdProvider.NONE))
		{			
			handler.post(new Runnable() {
				
				public void run() {
					try
					{
						SinAdProvider defaultAdProvider = SinAdProvider.valueOf(getString(R.string.props_ad_provider));
						if(adView.sinAdProvider.equals(SinAdProvider.NONE))
							adView.startProvider(defaultAdProvider, false);					
					}catch(Exception e)
					{
						e.printStackTrace();
					}	
				}
			});
		}
			
		// Posted after the provider runnables above; the handler runs posts in order, so keywords
		// are set and ads refreshed after any provider change.
		handler.post(new Runnable() {
			
			public void run() {
				L.d("Puzzle.getContext().getKeyWords()==", SinContext.getContext(null).getKeyWords());
				adView.setKeywords(SinContext.getContext(null).getKeyWords());
				adView.refreshAds();	
			}
		});

	}	
	
}
