/*
 * Base for the Robolectric tests. Before each test it gives a local GameServer its own copy of
 * stubs/settings.json, sets the phone's operator and country, points serverUrl and all plain HTTP
 * at that server's port, and resets the game's static fields. After each test it stops the server.
 * The other helpers drive the main looper, dialogs, views and touch input, and waitFor polls until
 * background work has landed.
 */
package com.taldetor.android;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.taldetor.android.puzzle.Puzzle;
import com.taldetor.android.puzzle.PuzzlePreferenceManager;
import com.taldetor.android.puzzle.PuzzleView;
import com.taldetor.android.puzzle.ScoreContestManager;
import com.taldetor.android.puzzle.kittens.PuzzleActivity;
import com.taldetor.android.util.SoundUtils;

import gameserver.GameServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

/**
 * Each test starts as a new process of the game would: static state as the classes declare it,
 * and a new game server stand-in that the settings point the game at.
 */
@SuppressWarnings("unchecked")
public abstract class GameHarness {

	protected GameServer server;
	protected File settings;

	@Before
	public void newProcess() throws Exception {
		settings = File.createTempFile("settings", ".json");
		settings.deleteOnExit();
		// The server reads a per-test copy, so stubs/settings.json itself is never handed to it.
		Files.copy(Paths.get("stubs/settings.json"), settings.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		server = new GameServer(settings);
		// the device's network and SIM, as a phone reports them
		ShadowTelephonyManager phone = shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE));
		phone.setNetworkOperatorName("Example Net");
		phone.setSimOperatorName("Example SIM");
		phone.setNetworkCountryIso("us");
		phone.setSimCountryIso("us");
		SinContext.serverUrl = "http://127.0.0.1:" + server.getPort() + "/android-apps/service.php";
		// These standard proxy properties send HttpURLConnection's plain HTTP requests for any
		// host to the local server, not only the requests built from serverUrl.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		resetProcessState();
	}

	/** The static state of the game's classes as a new process starts with it. */
	protected static void resetProcessState() throws Exception {
		// Private statics are set through reflection and public ones are assigned directly.
		// Nulling SoundUtils.instance, for one, makes getInstance build a new player on next use.
		setStatic(SinContext.class, "context", null);
		setStatic(Puzzle.class, "context", null);
		setStatic(SoundUtils.class, "instance", null);
		setStatic(GoogleAnalyticsTracker.class, "instance", null);
		SinPreferenceManager.isLoaded = false;
		SinPreferenceManager.freshInstall = false;
		SinPreferenceManager.updateInstall = false;
		SinPreferenceManager.appUserId = -1;
		SinPreferenceManager.registeredUsers = 0;
		SinPreferenceManager.fanUsers = 0;
		SinPreferenceManager.fan = false;
		SinPreferenceManager.soundOn = true;
		SinPreferenceManager.hintOn = true;
		SinPreferenceManager.accountEmail = "none";
		PuzzlePreferenceManager.isLoaded = false;
		PuzzlePreferenceManager.forceShuffle = false;
		PuzzlePreferenceManager.gameMode = PuzzlePreferenceManager.GameMode.NORMAL;
		PuzzlePreferenceManager.currentProfile = "Default";
		PuzzleView.GRID = 3;
		PuzzleView.totalClickCount = 0;
		PuzzleView.isNewImage = true;
		ScoreContestManager.contestMode = ScoreContestManager.LOCAL_MODE;
		setStatic(ScoreContestManager.class, "contestTopMode", true);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	protected static void setStatic(Class<?> cls, String name, Object value) throws Exception {
		// getDeclaredField sees only fields declared on cls itself. A misspelt name throws
		// NoSuchFieldException and fails the test.
		Field field = cls.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** PuzzleActivity as the splash opens it, with the settings fetched and applied. */
	protected ActivityController<PuzzleActivity> startPuzzle() throws Exception {
		// setup() takes the activity through create, start and resume to visible. The config is
		// then polled for, since it may still be unset when setup returns.
		ActivityController<PuzzleActivity> controller = Robolectric.buildActivity(PuzzleActivity.class).setup();
		waitFor(() -> SinContext.getContext(null).getJsonConfig() != null);
		return controller;
	}

	protected static void addDeviceAccount(String email) {
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(email, "com.example"));
	}

	/** What the game and its stand-ins logged under tag. */
	protected static List<String> logs(String tag) {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			messages.add(item.msg);
		return messages;
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** The dialog on top, as the player sees it. */
	protected static AlertDialog latestDialog() {
		// The cast throws if the latest dialog is not an AlertDialog.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	protected static void clickButton(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		// Idling after the click runs whatever the click handler posted to the main looper.
		idle();
	}

	protected static Intent nextStartedActivity() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	protected static String latestToast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected static String string(int resId) {
		return RuntimeEnvironment.getApplication().getString(resId);
	}

	protected static SharedPreferences prefs(String name) {
		return RuntimeEnvironment.getApplication().getSharedPreferences(name, 0);
	}

	/** The first view below root whose text is text. */
	protected static <T extends View> T findByText(View root, String text) {
		// Searches depth-first, parent before children. contentEquals compares with the TextView's
		// CharSequence, so styled text still matches its plain string.
		if (root instanceof TextView && text.contentEquals(((TextView) root).getText()))
			return (T) root;
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			T found = findByText(((ViewGroup) root).getChildAt(i), text);
			if (found != null)
				return found;
		}
		return null;
	}

	/** The puzzle solved but for the tiles of the cells in swapped, which trade places pairwise. */
	protected static void setTilesSolvedBut(int... swapped) {
		int grid = PuzzleView.GRID;
		// Each tile is {column, row, 1} for its home cell, so with GRID 3 cell 5 holds {2, 1, 1}.
		// setTilesSolvedBut(0, 1) trades cells 0 and 1. An odd count of indices throws for want of
		// the last partner.
		int[][] tiles = new int[grid * grid][3];
		for (int i = 0; i < tiles.length; i++)
			tiles[i] = new int[] { i % grid, i / grid, 1 };
		for (int i = 0; i < swapped.length; i += 2) {
			int[] t = tiles[swapped[i]];
			tiles[swapped[i]] = tiles[swapped[i + 1]];
			tiles[swapped[i + 1]] = t;
		}
		Puzzle.getContext().setTiles(tiles);
		Puzzle.getContext().isFinished = false;
	}

	/** A drag on the board from the centre of one cell to a point, as a finger makes it. */
	protected static void drag(View board, int fromCell, float toX, float toY) {
		// With a 300-pixel board and GRID 3, size is 100 and cell 4's centre is (150, 150). The
		// three events at times 0, 10 and 20 include a MOVE halfway between the two ends.
		int size = board.getWidth() / PuzzleView.GRID;
		float x = (fromCell % PuzzleView.GRID) * size + size / 2f;
		float y = (fromCell / PuzzleView.GRID) * size + size / 2f;
		board.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		board.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, (x + toX) / 2, (y + toY) / 2, 0));
		board.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, toX, toY, 0));
		idle();
	}

	protected static void dragToCell(View board, int fromCell, int toCell) {
		int size = board.getWidth() / PuzzleView.GRID;
		// On that board, cell 8 ends the drag at (250, 250).
		drag(board, fromCell, (toCell % PuzzleView.GRID) * size + size / 2f, (toCell / PuzzleView.GRID) * size + size / 2f);
	}

	/** Runs the main looper until condition holds; background work (network, timers) goes on meanwhile. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		// The limit is wall-clock time. Each round idles the main looper, tests the condition,
		// then sleeps 20 ms so other threads can progress.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				break;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("condition not reached in 10 s");
			Thread.sleep(20);
		}
		// After success, a 50 ms pause and one more idle let work posted just after the condition
		// turned true run as well.
		Thread.sleep(50);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
