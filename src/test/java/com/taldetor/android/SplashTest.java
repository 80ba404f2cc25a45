/*
 * Tests of the two splash screens. The native splash loads both preference managers during setup
 * and starts PuzzleActivity after 2000 ms. The web splash loads index.html and waits the same 2000
 * ms once its page calls the "splash" bridge. Each test checks at 1900 ms and again 100 ms later,
 * so the delay is pinned to that window.
 */
package com.taldetor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.taldetor.android.puzzle.PuzzlePreferenceManager;
import com.taldetor.android.puzzle.kittens.PuzzleActivity;
import com.taldetor.android.puzzle.kittens.R;

import java.lang.reflect.Method;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashTest extends GameHarness {

	@Test
	public void splashLoadsPreferencesAndOpensThePuzzleAfterTwoSeconds() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertTrue(SinPreferenceManager.isLoaded);
		assertTrue(PuzzlePreferenceManager.isLoaded);

		// The main looper's clock is advanced by hand; no next activity may start before 2000 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
		assertNull(shadowOf(splash).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(PuzzleActivity.class.getName(), next.getComponent().getClassName());
		// The splash finishes itself, so Back does not return to it.
		assertTrue(splash.isFinishing());
	}

	@Test
	public void webSplashOpensThePuzzleTwoSecondsAfterThePageCallsIt() throws Exception {
		SplashWebActivity splash = Robolectric.buildActivity(SplashWebActivity.class).setup().get();
		WebView webView = (WebView) splash.findViewById(R.id.webview);
		assertEquals("file:///android_asset/index.html", shadowOf(webView).getLastLoadedUrl());

		Object bridge = shadowOf(webView).getJavascriptInterface("splash");
		// Looked up on the bridge's own class and made accessible, because the method may not be
		// public.
		Method goToNextActivity = bridge.getClass().getDeclaredMethod("goToNextActivity");
		goToNextActivity.setAccessible(true);
		// Calls the bridge as the page's script would, and the 2000 ms count starts from here.
		goToNextActivity.invoke(bridge);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
		assertNull(shadowOf(splash).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(PuzzleActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
	}
}
