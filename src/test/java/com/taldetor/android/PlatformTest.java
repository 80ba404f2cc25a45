/*
 * Robolectric checks of the game's platform glue. They cover analytics page views, events and
 * server pings, the started service and the broadcast receiver, files under PlayGameSite on
 * external storage, zip extraction, and packing drawables into a zip on the card.
 */
package com.taldetor.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import com.taldetor.android.puzzle.kittens.PuzzleActivity;
import com.taldetor.android.puzzle.kittens.R;
import com.taldetor.android.util.Utils;
import com.taldetor.android.util.ZipUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlatformTest extends GameHarness {

	private static final int MENU_MORE = 4;

	@Test
	public void screensAndClicksAreTracked() throws Exception {
		PuzzleActivity activity = startPuzzle().get();
		// The tracker's log lines under its own tag are what these checks read.
		assertTrue(logs("GoogleAnalyticsTracker").contains("pageview canvas"));
		activity.findViewById(R.id.button_sound_view).performClick();
		assertTrue(logs("GoogleAnalyticsTracker").contains("event clicks/sound_off/topButton/1"));

		// Pings reach the GameServer on other threads, so each one is polled for by the end of its
		// query. The canvas ping is awaited before the menu item is clicked.
		waitFor(() -> server.getPings().stream().anyMatch(q -> q.endsWith("&appId=kittens&channel=canvas")));
		shadowOf(activity).clickMenuItem(MENU_MORE);
		waitFor(() -> server.getPings().stream().anyMatch(q -> q.endsWith("&appId=kittens&channel=menu_more")));
	}

	@Test
	public void theGameStartsItsServiceAndItsReceiverHearsBroadcasts() throws Exception {
		startPuzzle();
		Application app = RuntimeEnvironment.getApplication();
		// The next service start recorded since startPuzzle is expected to name SinService.
		// Building the service from that intent runs its onCreate.
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(SinService.class.getName(), service.getComponent().getClassName());
		Robolectric.buildService(SinService.class, service).create();
		assertTrue(logs("kittens").contains("SinService.onCreate()"));

		// setClass addresses the broadcast straight to SinBrodcastReceiver, and idle delivers it
		// on the main looper.
		app.sendBroadcast(new Intent("com.example.PING").setClass(app, SinBrodcastReceiver.class));
		idle();
		assertTrue(logs("kittens").stream().anyMatch(m -> m.startsWith("SinBrodcastReceiver.onReceive()") && m.contains("com.example.PING")));
	}

	@Test
	public void filesRoundTripUnderPlayGameSite() throws Exception {
		File[] written = new File[1];
		// The observer lambda keeps the File handed to update. The assertion expects Utils to put
		// the folder under PlayGameSite on external storage.
		Utils.writeSdCard("notes", "a.txt", new ByteArrayInputStream("kittens".getBytes("UTF-8")), (o, file) -> written[0] = (File) file);
		assertEquals(new File(Environment.getExternalStorageDirectory(), "PlayGameSite/notes/a.txt"), written[0]);
		try (InputStream in = Utils.readSdCard("notes", "a.txt")) {
			assertArrayEquals("kittens".getBytes("UTF-8"), in.readAllBytes());
		}
		assertEquals(Arrays.asList("a.txt"), Arrays.asList(Utils.listFiles("notes")));
		// A missing file reads as null, not as an exception.
		assertEquals(null, Utils.readSdCard("notes", "missing.txt"));
	}

	@Test
	public void extractZipUnpacksAndKeepsEntriesInsideTheTarget() throws Exception {
		File archive = File.createTempFile("pack", ".zip");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive))) {
			// The entries are a directory, a file inside it, and an entry whose name climbs out
			// with "..". Only the file gets content.
			for (String name : new String[] { "pics/", "pics/one.jpg", "../escaped.txt" }) {
				zip.putNextEntry(new ZipEntry(name));
				if (!name.endsWith("/"))
					zip.write(name.getBytes("UTF-8"));
				zip.closeEntry();
			}
		}
		File target = Files.createTempDirectory("target").toFile();
		Utils.extractZip(archive, target, true);
		// With true as the third argument, the file is expected at pics/one with its .jpg dropped.
		// The climbing entry must not appear beside target under either name.
		assertEquals("pics/one.jpg", new String(Files.readAllBytes(new File(target, "pics/one").toPath()), "UTF-8"));
		assertFalse(new File(target.getParentFile(), "escaped").exists());
		assertFalse(new File(target.getParentFile(), "escaped.txt").exists());
	}

	@Test
	public void drawablesArePackedIntoAZipOnTheCard() throws Exception {
		ZipUtils.packDrawablesToZip(RuntimeEnvironment.getApplication(), "cats", "en", new int[] { R.drawable.image_001, R.drawable.icon });
		// The expected archive sits under PlayGameSite/puzzle and is named from the category, the
		// language and 0. It holds one .jpg entry per drawable, named after that drawable.
		File zip = new File(Environment.getExternalStorageDirectory(), "PlayGameSite/puzzle/cats-en-0.zip");
		try (ZipFile file = new ZipFile(zip)) {
			assertTrue(file.getEntry("image_001.jpg").getSize() > 0);
			assertTrue(file.getEntry("icon.jpg").getSize() > 0);
		}
		assertEquals(2, ZipUtils.numberOfFilesInZip("cats-en-0.zip", ".jpg"));
		assertTrue(ZipUtils.isZipValid("puzzle/", "cats-en-0.zip"));
		// An archive that was never written is reported invalid.
		assertFalse(ZipUtils.isZipValid("puzzle/", "dogs-en-0.zip"));
	}
}
