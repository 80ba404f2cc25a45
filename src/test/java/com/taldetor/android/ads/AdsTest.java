/*
 * Tests of SinAdView and ExtendedAdSenseSpec: which provider view SinAdView shows, what the
 * AdSense request carries, how many times AdMob is retried, and when a restart rebuilds the view.
 * Requests are read back from the harness's logs under the tags "GoogleAdView" and "AdView".
 */
package com.taldetor.android.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.ads.AdSenseSpec.Parameter;
import com.google.ads.GoogleAdView;
import com.taldetor.android.GameHarness;
import com.taldetor.android.SinContext;
import com.taldetor.android.ads.SinAdView.SinAdProvider;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdsTest extends GameHarness {

	/**
	 * Uses each parameter's string form, e.g. "gl=fr", so lists can be compared as text.
	 */
	private static List<String> names(List<Parameter> parameters) {
		List<String> names = new ArrayList<String>();
		for (Parameter p : parameters)
			names.add(p.toString());
		return names;
	}

	@Test
	public void adSenseAsksWithTheSpecOfTheGame() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Keywords are set on SinContext before the view is built, and the request shows them as
		// kw=cute cats.
		SinContext.getContext(null).setKeyWords("cute cats");
		SinAdView ads = new SinAdView(activity);
		ads.startProvider(SinAdProvider.ADSENSE, false);
		assertTrue(ads.getChildAt(0) instanceof GoogleAdView);
		assertEquals("request [client=ca-example-client, company=Taldetor, app=Kittens Puzzle, kw=cute cats, channel=puzzle-channel, type=TEXT_IMAGE, test=false]",
				logs("GoogleAdView").get(0));
	}

	@Test
	public void theExtendedSpecAddsOnlyTheTargetingThatIsSetAndInRange() {
		ExtendedAdSenseSpec spec = new ExtendedAdSenseSpec("client-1");
		List<String> plain = names(spec.generateParameters(null));
		// Gender 2 and age 1006 are kept, while the later gender 3 and age 999 are dropped.
		spec.setUserCountry("fr").setUserCity("Paris").setUserGender(2).setUserAge(1006);
		List<String> targeted = names(spec.generateParameters(null));
		// Targeting never changes or reorders the base parameters; it is only appended after them.
		assertEquals(plain, targeted.subList(0, plain.size()));
		assertEquals(List.of("gl=fr", "gcs=Paris", "cust_gender=2", "cust_age=1006"), targeted.subList(plain.size(), targeted.size()));

		spec.setUserGender(3).setUserAge(999);
		assertEquals(List.of("gl=fr", "gcs=Paris"), names(spec.generateParameters(null)).subList(plain.size(), plain.size() + 2));
		// Exactly two extra parameters, so the out-of-range gender and age add nothing.
		assertEquals(plain.size() + 2, spec.generateParameters(null).size());
	}

	@Test
	public void adMobRetriesNineTimesWhileNoAdArrives() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SinContext.getContext(null).setKeyWords("kittens nine tries");
		SinAdView ads = new SinAdView(activity);
		ads.startProvider(SinAdProvider.ADMOB, false);
		ads.refreshAds();
		long end = System.currentTimeMillis() + 60000;
		// Polls until ten tries, with a 60-second cap so a stuck retry loop ends the wait.
		while (ads.refreshTrys < 10 && System.currentTimeMillis() < end) {
			idle();
			Thread.sleep(100);
		}
		// A further pause checks that no eleventh try and no extra request follows.
		Thread.sleep(3500);
		idle();
		assertEquals(10, ads.refreshTrys);
		// Ten tries end with nine requests carrying the keywords.
		assertEquals(9, logs("AdView").stream().filter(m -> m.equals("request keywords=kittens nine tries")).count());
	}

	@Test
	public void aRestartWithoutForceHappensOnlyWhenTheSettingsAskForIt() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SinAdView ads = new SinAdView(activity);
		ads.startProvider(SinAdProvider.ADSENSE, false);
		Object shown = ads.getChildAt(0);
		ads.restartAdProvider(false);
		// Without force, the restart keeps the very same child view.
		assertSame(shown, ads.getChildAt(0));
		SinContext.getContext(null).setAdRefreshForce(true);
		ads.restartAdProvider(false);
		// With the settings' force flag set, the restart puts a new view in place of the old one
		// but keeps ADSENSE.
		assertNotSame(shown, ads.getChildAt(0));
		assertEquals(SinAdProvider.ADSENSE, ads.sinAdProvider);
	}
}
