package com.taldetor.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;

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
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTelephonyManager;

/**
 * Each test starts as a new process of the game would: static state as the classes declare it,
 * and a new game server stand-in that the settings point the game at.
 */
public abstract class GameHarness {

	protected GameServer server;
	protected File settings;

	@Before
	public void newProcess() throws Exception {
		settings = File.createTempFile("settings", ".json");
		settings.deleteOnExit();
		Files.copy(Paths.get("stubs/settings.json"), settings.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		server = new GameServer(settings);
		// the device's network and SIM, as a phone reports them
		ShadowTelephonyManager phone = shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE));
		phone.setNetworkOperatorName("Example Net");
		phone.setSimOperatorName("Example SIM");
		phone.setNetworkCountryIso("us");
		phone.setSimCountryIso("us");
		SinContext.serverUrl = "http://127.0.0.1:" + server.getPort() + "/android-apps/service.php";
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));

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
		Field field = cls.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** PuzzleActivity as the splash opens it, with the settings fetched and applied. */
	protected ActivityController<PuzzleActivity> startPuzzle() throws Exception {
		ActivityController<PuzzleActivity> controller = Robolectric.buildActivity(PuzzleActivity.class).setup();
		waitFor(() -> SinContext.getContext(null).getJsonConfig() != null);
		return controller;
	}

	/** Runs the main looper until condition holds; background work (network, timers) goes on meanwhile. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				break;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("condition not reached in 10 s");
			Thread.sleep(20);
		}
		Thread.sleep(50);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
