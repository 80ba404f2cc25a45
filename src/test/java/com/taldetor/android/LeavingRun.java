/*
 * Starts the puzzle and then changes a preference, the move count, a cache file and a file on the
 * card, and opens the sound pool field for reading. It then destroys the activity under a security
 * manager whose exit check prints that state as one LEFT line.
 */
package com.taldetor.android;

import static org.junit.Assert.fail;

import android.content.Context;

import com.taldetor.android.puzzle.Puzzle;
import com.taldetor.android.puzzle.kittens.PuzzleActivity;
import com.taldetor.android.util.FileUtils;
import com.taldetor.android.util.SoundUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.Permission;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Leaves the game in a JVM of its own, which LeavingTest starts: at the process's end it prints
 * what the game left behind.
 */
@RunWith(RobolectricTestRunner.class)
public class LeavingRun extends GameHarness {

	@Test
	public void leave() throws Exception {
		ActivityController<PuzzleActivity> controller = startPuzzle();
		PuzzleActivity activity = controller.get();
		// Each value set here differs from its starting value, so the LEFT line shows whether
		// leaving stored or cleared it.
		SinPreferenceManager.hintOn = false;
		Puzzle.getContext().setCurrentClickCount(7);
		File cached = new File(activity.getCacheDir(), "page.html");
		Files.write(cached.toPath(), new byte[] { 1 });
		File sent = FileUtils.getFileFromSdCard("GameStudio/puzzle/tmp", "puzzle_1_1.jpg");
		Files.write(sent.toPath(), new byte[] { 1 });
		Field pool = SoundUtils.class.getDeclaredField("soundPool");
		pool.setAccessible(true);

		// The empty checkPermission lets every other check pass, and checkExit never throws, so
		// the exit goes ahead once the line is printed.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				try {
					Context app = RuntimeEnvironment.getApplication();
					// The defaults true and -1 show up when a key was never written.
					System.out.println("LEFT status=" + status
							+ " hintOn=" + app.getSharedPreferences("sinPref_kittens", 0).getBoolean("hintOn", true)
							+ " moves=" + app.getSharedPreferences("puzzle_kittens", 0).getInt("currentClickCount1", -1)
							+ " cache=" + cached.exists() + " tmp=" + sent.exists()
							+ " sounds=" + (pool.get(SoundUtils.getInstance()) == null ? "released" : "held"));
				} catch (Exception e) {
					e.printStackTrace(System.out);
				}
			}
		});
		controller.pause().stop().destroy();
		// Reached only if destroying the activity did not end the JVM.
		fail("the process did not end");
	}
}
