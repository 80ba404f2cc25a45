/*
 * Walks start-up screen by screen. It opens the launcher's activity, then the activity it starts
 * within 2 s of looper time, waits for the settings, waits 5 s for the mode dialog, clicks Play,
 * and waits for registration with the account added first. Each step prints a "GameStart:" line,
 * and snapshot draws the views into PNGs.
 */
package com.taldetor.android;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the game as the launcher does, on Robolectric, against the game server stand-in with
 * stubs/settings.json, and writes a PNG of each screen and dialog it reaches to target/screens/.
 * Run it with: mvn test -Dtest=GameStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameStart extends GameHarness {

	@Test
	public void start() throws Exception {
		// ShadowLog output goes to stdout, so the game's own log lines appear among the report
		// lines.
		ShadowLog.stream = System.out;
		Context context = RuntimeEnvironment.getApplication();
		shadowOf(AccountManager.get(context)).addAccount(new Account("player@example.com", "com.example"));

		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// The class comes from the launch intent that the package manager resolves, so the test
		// follows whichever activity the manifest marks for the launcher.
		Activity splash = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		report("opened " + splash.getClass().getName());
		snapshot(splash.getWindow().getDecorView(), "1-splash");

		// Advancing the main looper's clock by 2 s runs what the splash scheduled within that
		// time. The intent it started is then read from the splash's shadow.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Intent next = shadowOf(splash).getNextStartedActivity();
		Activity puzzle = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		waitFor(() -> SinContext.getContext(null).getJsonConfig() != null);
		report("opened " + puzzle.getClass().getName() + " (settings fetched from the stand-in: " + SinContext.getContext(null).getJsonConfig().length() + " keys)");
		snapshot(puzzle.getWindow().getDecorView(), "2-puzzle-splash");

		// Five more seconds of looper time are given for the game mode dialog to show.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		Dialog dialog = ShadowDialog.getLatestDialog();
		report("opened the game mode dialog: " + (dialog != null && dialog.isShowing()));
		snapshot(dialog.getWindow().getDecorView(), "3-mode-dialog");

		play(dialog.getWindow().getDecorView());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		report("played: the dialog is " + (dialog.isShowing() ? "open" : "closed"));
		snapshot(puzzle.getWindow().getDecorView(), "4-puzzle");
		// waitFor polls for up to 10 s until registeredUsers turns positive.
		waitFor(() -> SinPreferenceManager.registeredUsers > 0);
		report("registered user " + SinPreferenceManager.accountEmail + " as user " + SinPreferenceManager.appUserId + " of " + SinPreferenceManager.registeredUsers);
	}

	/** Clicks the dialog's Play button. */
	private static boolean play(View view) {
		// Searches depth-first and stops at the first button labelled Play. It returns whether
		// performClick ran a listener.
		if (view instanceof Button && "Play".contentEquals(((Button) view).getText()))
			return view.performClick();
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			if (play(((ViewGroup) view).getChildAt(i)))
				return true;
		return false;
	}

	private static void report(String line) {
		System.out.println("GameStart: " + line);
	}

	private static void snapshot(View view, String name) throws Exception {
		// A dialog's window view can still be unmeasured, and a zero width would make createBitmap
		// throw. It is therefore laid out within at most 320 by 470 pixels before drawing.
		if (view.getWidth() == 0) {
			view.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.AT_MOST));
			view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		}
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		File file = new File("target/screens", name + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		report("wrote " + file);
	}
}
