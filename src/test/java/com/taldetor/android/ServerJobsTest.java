/*
 * Robolectric tests of the game's server work: registering the device account as a user, becoming
 * a fan, applying remote settings, uploading contest scores and reading the tops. Each test drives
 * a real PuzzleActivity through GameHarness helpers against the server at SinContext.serverUrl.
 * Registration and fetches run off the UI thread, so results are polled with waitFor on static
 * fields of SinPreferenceManager, or on views. solvedContestScorePage leads a contest player to
 * the score page. sync presses refresh and confirms, and row and cell read the score table.
 * topsAskers swaps the JVM-wide default ProxySelector to record which threads ask for tops, and
 * restoreProxies puts the saved selector back after every test.
 */
package com.taldetor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.taldetor.android.ads.SinAdView;
import com.taldetor.android.ads.SinAdView.SinAdProvider;
import com.taldetor.android.puzzle.PuzzleBaseActivity;
import com.taldetor.android.puzzle.PuzzlePreferenceManager;
import com.taldetor.android.puzzle.PuzzlePreferenceManager.GameMode;
import com.taldetor.android.puzzle.ScoreContestManager;
import com.taldetor.android.puzzle.kittens.PuzzleActivity;
import com.taldetor.android.puzzle.kittens.R;
import com.taldetor.android.util.NetUtils;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest extends GameHarness {

	/**
	 * Menu item ids passed to clickMenuItem: 100 opens the fan dialog and 10 opens the score page.
	 */
	private static final int MENU_BE_A_FAN = 100, MENU_SCORE = 10;

	private PuzzleActivity activity;
	/**
	 * Captured when the test instance is built, before topsAskers can replace the default; the
	 * recording selector delegates to it and restoreProxies reinstalls it.
	 */
	private final ProxySelector systemProxies = ProxySelector.getDefault();

	private void writeSettings(String item) throws Exception {
		// The item text is spliced raw into the kittens entry, so it must be bare key:value pairs
		// without braces, e.g. "\"versionCode\":1" gives {"itemUri":"kittens","versionCode":1}.
		// The "other" entry says 9, yet with kittens at 1 no update dialog opens.
		Files.write(settings.toPath(), ("{\"marketQuery\":\"Top games\",\"categories\":[{\"category\":\"puzzle\",\"marketQuery\":\"cat puzzles\","
				+ "\"categoryItems\":[{\"itemUri\":\"other\",\"versionCode\":9},{\"itemUri\":\"kittens\"," + item + "}]}]}").getBytes("UTF-8"));
	}

	/**
	 * Seeds a rival player: addUser by GET, then a posted contest entry with one level-1 score.
	 * time is in milliseconds, since 60000 later shows as 00:01:00. email and profile go into the
	 * JSON unescaped, so they must hold no quotes. Asserting "ok" makes a failed seed stop the
	 * test here.
	 */
	private void registerOnServer(String email, String profile, long time) {
		NetUtils.getToJson(SinContext.serverUrl + "?query=addUser&email=" + email);
		Map<String, String> form = new HashMap<String, String>();
		form.put("query", "add_contest");
		form.put("data", "{\"email\":\"" + email + "\",\"profile\":\"" + profile + "\",\"user_scores\":[{\"level\":1,\"time\":" + time + ",\"moves\":3}]}");
		assertEquals("ok", NetUtils.postToJson(SinContext.serverUrl + "?query=add_contest", form).optString("status"));
	}

	/** A contest player who has solved level 1 and named the profile "Tom & Jerry", on the contest score page. */
	private void solvedContestScorePage() throws Exception {
		activity = startPuzzle().get();
		// Gives the mode dialog time to appear before it is read.
		idleFor(5000);
		View modeDialog = latestDialog().getWindow().getDecorView();
		((CheckBox) findByText(modeDialog, "Easy (for Kids)")).setChecked(false);
		findByText(modeDialog, "Play").performClick();
		idle();
		assertEquals(GameMode.CONTEST, PuzzlePreferenceManager.gameMode);
		idleFor(1000);
		// Leaves one tile out of place so the drag to cell (0,1) completes level 1 and opens the
		// profile dialog.
		setTilesSolvedBut(0, 1);
		dragToCell(activity.findViewById(R.id.puzzle_view), 0, 1);
		AlertDialog profileDialog = latestDialog();
		((EditText) profileDialog.findViewById(R.id.profilecreate_username_edit)).setText("Tom & Jerry");
		clickButton(profileDialog, AlertDialog.BUTTON_POSITIVE);
		shadowOf(activity).clickMenuItem(MENU_SCORE);
		idle();
	}

	private void sync() {
		activity.findViewById(R.id.button_refresh).performClick();
		idle();
		// The refresh press opens a confirmation dialog, and the upload starts only after its
		// positive button.
		clickButton(latestDialog(), AlertDialog.BUTTON_POSITIVE);
	}

	private TableRow row(int index) {
		// Index 0 is the first player row, because the header lives in a separate view,
		// user_score_table_header.
		return (TableRow) ((TableLayout) activity.findViewById(R.id.user_score_table)).getChildAt(index);
	}

	private static String cell(TableRow row, int index) {
		return ((TextView) row.getChildAt(index)).getText().toString();
	}

	/** The threads that ask the game's server for tops from now on. */
	private List<Thread> topsAskers() {
		// Thread-safe list, because select runs on the request threads while answersDrawn reads
		// and streams it on the test thread.
		List<Thread> askers = new CopyOnWriteArrayList<Thread>();
		// URL connections that use the default selector call select on the thread opening the
		// connection, so the recorded thread is the one making the request.
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				// String.valueOf turns a missing query into "null", so URIs without a query are
				// skipped instead of throwing.
				if (String.valueOf(uri.getQuery()).contains("_tops"))
					askers.add(Thread.currentThread());
				// Delegating keeps every connection going where it would have gone without the
				// recorder.
				return systemProxies.select(uri);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
				systemProxies.connectFailed(uri, address, e);
			}
		});
		return askers;
	}

	/** Waits until count tops requests are answered and their answers drawn. */
	private static void answersDrawn(List<Thread> askers, int count) throws Exception {
		// Requires exactly count recorded requests and every one of their threads to have ended,
		// then idle() runs the drawing they posted to the main looper.
		waitFor(() -> askers.size() == count && askers.stream().noneMatch(Thread::isAlive));
		idle();
	}

	@After
	public void restoreProxies() {
		// The default selector is JVM-global, so it is reset after each test to keep later tests
		// from being recorded.
		ProxySelector.setDefault(systemProxies);
	}

	private static void networkOff() {
		// A null active network makes the app see no connection at all.
		shadowOf((ConnectivityManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	@Test
	public void theDeviceAccountIsRegisteredAsTheUser() throws Exception {
		// Registering bob first makes the device account the server's second user, hence the 2s
		// below.
		NetUtils.getToJson(SinContext.serverUrl + "?query=addUser&email=bob@example.com");
		addDeviceAccount("ann+cats@example.com");
		startPuzzle();
		// The user name is the address up to the @, "ann+cats".
		assertEquals("ann+cats", SinContext.getContext(null).getUserName());
		assertEquals("ann+cats@example.com", prefs("sinPref_kittens").getString("accountEmail", null));
		waitFor(() -> SinPreferenceManager.appUserId > 0);
		assertEquals(2, SinPreferenceManager.registeredUsers);
		assertEquals(0, SinPreferenceManager.fanUsers);
		assertEquals(2, SinPreferenceManager.appUserId);
		assertEquals(2, prefs("sinPref_kittens").getInt("registeredUsers", 0));
		// the server knows the user by the whole address
		assertEquals(2, NetUtils.getToJson(SinContext.serverUrl + "?query=addUser&email=" + URLEncoder.encode("ann+cats@example.com", "UTF-8")).getInt("app_user_count"));
	}

	@Test
	public void withoutAnAccountNoUserIsRegistered() throws Exception {
		activity = startPuzzle().get();
		// an account request that the player cancels comes back without data
		((BaseActivity) activity).onActivityResult(BaseActivity.REQUEST_GET_ACCOUTS, Activity.RESULT_CANCELED, null);
		// Gives any background registration time to run before checking that none happened.
		Thread.sleep(300);
		assertNull(SinContext.getContext(null).getUserAccount());
		assertEquals(-1, SinPreferenceManager.appUserId);
		assertEquals("none", SinPreferenceManager.accountEmail);
	}

	@Test
	public void aPlayerBecomesAFan() throws Exception {
		addDeviceAccount("ann@example.com");
		activity = startPuzzle().get();
		// Registration must finish before the fan press.
		waitFor(() -> SinPreferenceManager.appUserId > 0);
		shadowOf(activity).clickMenuItem(MENU_BE_A_FAN);
		idle();
		clickButton(latestDialog(), AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> SinPreferenceManager.fan);
		assertEquals(activity.getString(R.string.msg_thanks_for_becoming_fan), latestToast());
		assertTrue(prefs("sinPref_kittens").getBoolean("fan", false));

		// A fresh menu makes onCreateOptionsMenu rebuild the titles, so the changed fan title is
		// read.
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		assertEquals(activity.getString(R.string.btn_you_a_fan), menu.findItem(MENU_BE_A_FAN).getTitle().toString());
		shadowOf(activity).clickMenuItem(MENU_BE_A_FAN);
		idle();
		// Once the player is a fan, the dialog's count is fanUsers plus one.
		assertEquals((SinPreferenceManager.fanUsers + 1) + " Fans.", shadowOf(latestDialog()).getMessage().toString());
	}

	@Test
	public void aPlayerWhoseFirstAccountIsNoEmailBecomesAFan() throws Exception {
		addDeviceAccount("zoe_k");
		addDeviceAccount("zoe.k@example.org");
		activity = startPuzzle().get();
		// "zoe_k" is no email address, so no user name is derived from it.
		assertNull(SinContext.getContext(null).getUserName());
		// At most two presses, stopping as soon as one makes the player a fan.
		for (int press = 0; press < 2 && !SinPreferenceManager.fan; press++) {
			// the first press's addFan may reach the server before its addUser does
			ShadowToast.reset();
			shadowOf(activity).clickMenuItem(MENU_BE_A_FAN);
			idle();
			clickButton(latestDialog(), AlertDialog.BUTTON_POSITIVE);
			waitFor(() -> SinPreferenceManager.appUserId > 0 && latestToast() != null);
		}
		assertTrue(SinPreferenceManager.fan);
		// zoe is the only user on this server.
		assertEquals(1, SinPreferenceManager.registeredUsers);
	}

	@Test
	public void withoutNetworkNoOneBecomesAFan() throws Exception {
		addDeviceAccount("ann@example.com");
		activity = startPuzzle().get();
		waitFor(() -> SinPreferenceManager.appUserId > 0);
		networkOff();
		shadowOf(activity).clickMenuItem(MENU_BE_A_FAN);
		idle();
		clickButton(latestDialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(activity.getString(R.string.msg_no_network_description), latestToast());
		// Rechecking after a pause shows that no later success toast replaced the no-network one
		// and the fan flag stayed false.
		Thread.sleep(300);
		idle();
		assertFalse(SinPreferenceManager.fan);
		assertEquals(activity.getString(R.string.msg_no_network_description), latestToast());
	}

	@Test
	public void aNewerVersionOnTheServerOpensTheUpdateDialog() throws Exception {
		// versionCode 2 is above the version the same-version test treats as current (1), and
		// adProvider picks ADMOB instead of the ADSENSE default.
		writeSettings("\"versionCode\":2,\"keyWords\":\"cute cats\",\"adProvider\":\"ADMOB\"");
		activity = startPuzzle().get();
		AlertDialog update = latestDialog();
		assertEquals(activity.getString(R.string.lbl_update_available), shadowOf(update).getMessage().toString());
		clickButton(update, AlertDialog.BUTTON_POSITIVE);
		Intent link = nextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		// The market link goes through the stats redirect, tagged with channel=updateDialog.
		assertEquals("http://stats.example/logstat.php?act_own=32&socialType=android&appId=kittens&channel=updateDialog"
				+ "&redirectTo=com.taldetor.android.puzzle.kittens", link.getDataString());

		assertEquals(SinAdProvider.ADMOB, ((SinAdView) activity.findViewById(R.id.sinAdView)).sinAdProvider);
		assertEquals("cute cats", SinContext.getContext(null).getKeyWords());
		// marketQuery comes from the top level, and the category query from the matching category
		// entry.
		assertEquals("Top games", SinContext.getContext(null).getMarketQuery());
		assertEquals("cat puzzles", SinContext.getContext(null).getMarketQueryForCategory("puzzle"));
	}

	@Test
	public void theSameVersionOpensNoDialogAndTheDefaultAdProviderRuns() throws Exception {
		writeSettings("\"versionCode\":1");
		activity = startPuzzle().get();
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals(SinAdProvider.ADSENSE, ((SinAdView) activity.findViewById(R.id.sinAdView)).sinAdProvider);
	}

	@Test
	public void onlineScoresAreUploadedAndTheTopsShowThePlayer() throws Exception {
		addDeviceAccount("ann@example.com");
		// Bob (60000 ms) and Cid (90000 ms) rank below the player, who fills row 0.
		registerOnServer("bob@example.com", "Bob", 60000);
		registerOnServer("cid@example.com", "Cid", 90000);
		solvedContestScorePage();
		waitFor(() -> SinPreferenceManager.appUserId > 0);
		assertEquals(PuzzleBaseActivity.VIEW_SCORE_CONTEST_INDEX, ((android.widget.ViewFlipper) activity.findViewById(R.id.flipper)).getDisplayedChild());
		TableLayout table = (TableLayout) activity.findViewById(R.id.user_score_table);
		LinearLayout headerView = (LinearLayout) activity.findViewById(R.id.user_score_table_header);
		assertEquals(activity.getResources().getColor(R.color.transparent_blue), ((ColorDrawable) table.getBackground()).getColor());
		View syncButton = activity.findViewById(R.id.button_refresh);
		assertTrue(syncButton.isShown());
		// A positive height shows that the sync button was laid out, not only made visible.
		assertTrue(syncButton.getHeight() > 0);

		sync();
		assertEquals(activity.getString(R.string.msg_submit_score_success), latestToast());
		// Three rows: the player, Bob and Cid.
		assertEquals(3, table.getChildCount());
		assertEquals("1. ", cell(row(0), 0));
		assertEquals("Tom & Jer ", cell(row(0), 1));
		assertTrue(row(0).getChildAt(4) instanceof ImageView);
		// Only the player's row has the two extra cells, an ImageView and "me"; other rows have
		// four cells.
		assertEquals("me", cell(row(0), 5));
		assertEquals("Bob       ", cell(row(1), 1));
		assertEquals("00:01:00", cell(row(1), 3));
		assertEquals("Cid       ", cell(row(2), 1));
		assertEquals("00:01:30", cell(row(2), 3));
		assertEquals(4, row(1).getChildCount());

		Button top = (Button) activity.findViewById(R.id.button_top);
		Rect topRect = new Rect();
		assertTrue(top.getGlobalVisibleRect(topRect));
		assertTrue(topRect.height() > 0);
		// Recording starts before the first Top press, so the list counts every tops request from
		// here on.
		List<Thread> askers = topsAskers();
		top.performClick();
		// The label returning to button_top marks the fetch as drawn; in the per-level view the
		// time moves to column 2 and the image to column 3.
		waitFor(() -> top.getText().toString().equals(activity.getString(R.string.button_top)));
		assertEquals("Tom & Jer ", cell(row(0), 1));
		assertTrue(row(0).getChildAt(3) instanceof ImageView);
		assertEquals("00:01:00", cell(row(1), 2));

		// two quick presses end as two slow ones do, on the per-level view
		top.performClick();
		top.performClick();
		// Three requests so far: the first press and the two quick ones.
		answersDrawn(askers, 3);
		assertEquals(activity.getString(R.string.button_top), top.getText().toString());
		assertEquals(3, row(1).getChildCount());
		assertEquals("00:01:00", cell(row(1), 2));
		// a press followed by the Me tab leaves the Me tab as it is
		LinearLayout tabs = (LinearLayout) activity.findViewById(R.id.score_type_view);
		top.performClick();
		findByText(tabs, "Me").performClick();
		// The fourth request ends, yet the Me tab stays shown without the Top and refresh buttons.
		answersDrawn(askers, 4);
		assertFalse(top.isShown());
		assertFalse(activity.findViewById(R.id.button_refresh).isShown());

		findByText(tabs, activity.getString(R.string.lbl_game_challenge)).performClick();
		// The text has two spaces before the count, as the header is drawn; this is the fifth tops
		// request.
		waitFor(() -> headerView.getChildCount() > 0 && ((TextView) headerView.getChildAt(0)).getText().toString().equals("Top 5 players from  3"));
		assertEquals("Cid       ", cell(row(2), 1));
		// the Top presses and the Online tab fetch the tops off the UI thread
		assertEquals(5, askers.size());
		// The test thread itself never asked for tops.
		assertFalse(askers.contains(Thread.currentThread()));
	}

	@Test
	public void aScoreTheServerRefusesIsReportedAsNotSubmitted() throws Exception {
		// No device account and no seeded user here, and the sync ends with the failure toast.
		solvedContestScorePage();
		sync();
		assertEquals(activity.getString(R.string.msg_submit_score_fail), latestToast());
	}

	@Test
	public void withTheServerOutOfReachTheContestPageShowsItsToasts() throws Exception {
		solvedContestScorePage();
		// Stops the harness server so every request fails to connect.
		server.stop();
		sync();
		// showedToast searches all toasts, since others may follow the no-connection one.
		assertTrue(ShadowToast.showedToast(activity.getString(R.string.msg_no_connection)));
		activity.findViewById(R.id.button_top).performClick();
		// With no answer, the header falls back to the local view, "Current 1 Scores".
		waitFor(() -> findByText(activity.findViewById(R.id.user_score_table_header), "Current 1 Scores") != null);

		// Cleared so latestToast below reflects only the Online tab press.
		ShadowToast.reset();
		findByText(activity.findViewById(R.id.score_type_view), activity.getString(R.string.lbl_game_challenge)).performClick();
		// Waits for the progress dialog opened by the Online tab to close.
		waitFor(() -> !latestDialog().isShowing());
		assertEquals(activity.getString(R.string.msg_no_network_description), latestToast());
	}

	@Test
	public void nothingSolvedNeedsNoSyncAndNoNetworkShowsNoTops() throws Exception {
		activity = startPuzzle().get();
		idleFor(5000);
		// Play with Easy left checked, so the game is not in contest mode and nothing is solved.
		findByText(latestDialog().getWindow().getDecorView(), "Play").performClick();
		shadowOf(activity).clickMenuItem(MENU_SCORE);
		idle();
		activity.findViewById(R.id.button_refresh).performClick();
		assertEquals(activity.getString(R.string.msg_synch_no_need), latestToast());

		networkOff();
		findByText(activity.findViewById(R.id.score_type_view), activity.getString(R.string.lbl_game_challenge)).performClick();
		assertEquals(activity.getString(R.string.msg_no_network_description), latestToast());
		// Without a network, the Online tab leaves the contest manager in local mode.
		assertEquals(ScoreContestManager.LOCAL_MODE, ScoreContestManager.contestMode);
	}
}
