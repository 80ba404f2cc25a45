/*
 * Drives the kittens PuzzleActivity under Robolectric along the paths a player takes: starting
 * from the switch dialog, dragging and solving tiles, moving between levels, pausing and resuming,
 * restarting the process, and using the score pages, profile dialog, sound and hint switches,
 * portal links and banner. Most tests call start(), which sets the shared activity field and waits
 * for the switch dialog before playing. The tests read game state through the statics of
 * Puzzle.getContext(), PuzzlePreferenceManager and SinPreferenceManager, and through the shared
 * preference files. The solve() helper ends a level in exactly one move, so many assertions expect
 * a move count of 1.
 */
package com.taldetor.android.puzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.SoundPool;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.taldetor.android.GameHarness;
import com.taldetor.android.SinContext;
import com.taldetor.android.SinPreferenceManager;
import com.taldetor.android.puzzle.PuzzlePreferenceManager.GameMode;
import com.taldetor.android.puzzle.kittens.PuzzleActivity;
import com.taldetor.android.puzzle.kittens.R;
import com.taldetor.android.util.SoundUtils;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PuzzleScreenTest extends GameHarness {

	/**
	 * Option menu item ids that clickMenu passes to the shadow's clickMenuItem, so each value must
	 * equal the id the activity gives that item.
	 */
	private static final int MENU_SKIP = 0, MENU_RESHUFFLE = 1, MENU_NEW_GAME = 2, MENU_MORE = 4, MENU_ABOUT = 5,
			MENU_HINT = 8, MENU_PREVIOUS = 9, MENU_SCORE = 10;

	/**
	 * Set by each test, through start() or directly, before any helper below runs, because every
	 * helper reads views through it.
	 */
	private PuzzleActivity activity;

	/** The puzzle as a player first sees it: the splash page, then Play in the switch dialog (easy). */
	private PuzzleActivity start() throws Exception {
		activity = startPuzzle().get();
		// Waits 5000 ms so the switch dialog is showing before latestDialog() is read; the switch
		// dialog test asserts it is showing after this same wait.
		idleFor(5000);
		// Easy on and New Game off gives KID mode; the contest test plays with easy off and gets
		// CONTEST.
		play(latestDialog(), true, false);
		return activity;
	}

	private View board() {
		return activity.findViewById(R.id.puzzle_view);
	}

	private int page(int flipperId) {
		// The tests compare this index with PuzzleBaseActivity's VIEW_*_INDEX constants, or with
		// 0, 1 or 2 for the bottom bar.
		return ((ViewFlipper) activity.findViewById(flipperId)).getDisplayedChild();
	}

	private String title() {
		// Holds level and moves, for example "LEVEL: 2 of 85  |  MOVES: 0 ", which the tests match
		// by substring.
		return ((TextView) activity.findViewById(R.id.scoreText)).getText().toString();
	}

	private void clickMenu(int id) {
		shadowOf(activity).clickMenuItem(id);
		idle();
	}

	private void click(int viewId) {
		activity.findViewById(viewId).performClick();
		idle();
	}

	private void back() {
		// Only a key-down event is sent, and the back tests show that this alone opens the quit
		// dialog or leaves a non-puzzle page.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
	}

	/** The switch dialog's boxes set as given, then Play. */
	private void play(AlertDialog modeDialog, boolean easy, boolean newGame) {
		// Views are found by their shown text, so these labels must stay the same as the dialog's
		// strings.
		View root = modeDialog.getWindow().getDecorView();
		((CheckBox) findByText(root, "Easy (for Kids)")).setChecked(easy);
		((CheckBox) findByText(root, "New Game")).setChecked(newGame);
		findByText(root, "Play").performClick();
		idle();
	}

	private void solve() {
		// Every test that uses this expects the level to end after this one drag of tile 0 onto
		// cell 1, with a move count of 1.
		setTilesSolvedBut(0, 1);
		dragToCell(board(), 0, 1);
	}

	private TableRow firstRow(int tableId) {
		return (TableRow) ((TableLayout) activity.findViewById(tableId)).getChildAt(0);
	}

	private static String cell(TableRow row, int index) {
		return ((TextView) row.getChildAt(index)).getText().toString();
	}

	@Test
	public void dragSwapsTwoTilesAndCountsTheMove() throws Exception {
		start();
		setTilesSolvedBut(0, 1, 2, 3);
		int[][] tiles = Puzzle.getContext().getTiles();
		// Cloned so that the pre-drag cell of tiles 2 and 3, each an int pair, survives the swap.
		int[] from = tiles[2].clone(), to = tiles[3].clone();

		dragToCell(board(), 2, 3);
		assertEquals(from[0], tiles[3][0]);
		assertEquals(from[1], tiles[3][1]);
		assertEquals(to[0], tiles[2][0]);
		assertEquals(to[1], tiles[2][1]);
		// The trailing space keeps a count such as 10 from matching "MOVES: 1".
		assertTrue(title(), title().contains("MOVES: 1 "));
		assertFalse(Puzzle.getContext().isFinished);

		// dropped below the board or past its right edge, the tile goes back to its cell
		drag(board(), 2, board().getWidth() - 10, board().getWidth() + 30);
		assertEquals(to[0], tiles[2][0]);
		assertEquals(to[1], tiles[2][1]);
		// Each row is deep-copied; if the copy shared its inner arrays, deepEquals would pass even
		// after a change.
		int[][] before = Arrays.stream(tiles).map(int[]::clone).toArray(int[][]::new);
		drag(board(), 0, board().getWidth() - 1, 10);
		assertTrue(Arrays.deepEquals(before, Puzzle.getContext().getTiles()));
	}

	@Test
	public void solvingStoresTheResultShowsTheEndOfLevelAndAsksAContestPlayerForAProfile() throws Exception {
		activity = startPuzzle().get();
		idleFor(5000);
		// Easy off leads to CONTEST mode, which is asserted next.
		play(latestDialog(), false, false);
		assertEquals(GameMode.CONTEST, PuzzlePreferenceManager.gameMode);
		// One second of play, so the stored time must be at least 1000 ms.
		idleFor(1000);
		solve();
		assertTrue(Puzzle.getContext().isFinished);
		assertTrue(Puzzle.getContext().getTime() >= 1000);
		// The preference file is named after the app plus the mode, and its keys end in the level
		// number and "_finished".
		assertEquals(Puzzle.getContext().getTime(), prefs("puzzle_kittensCONTEST").getLong("gameTime1_finished", -1));
		assertEquals(1, prefs("puzzle_kittensCONTEST").getInt("currentClickCount1_finished", -1));
		assertEquals(1, page(R.id.flipperBottomLayout));
		assertEquals(1, page(R.id.flipperMenuLayout));
		// A contest player without a profile is shown the profile creation dialog at the end of
		// the level.
		assertNotNull(latestDialog().findViewById(R.id.profilecreate_username_edit));
		assertTrue(latestDialog().isShowing());
	}

	@Test
	public void timeIsKeptAcrossPauseAndResumeAndStopsWhenSolved() throws Exception {
		ActivityController<PuzzleActivity> controller = startPuzzle();
		activity = controller.get();
		Chronometer timer = (Chronometer) activity.findViewById(R.id.timer_view);
		idleFor(5000);
		play(latestDialog(), true, false);
		idleFor(3000);
		controller.pause();
		long spent = Puzzle.getContext().getTime();
		// While the game runs, the spent time equals elapsedRealtime minus the chronometer base.
		assertEquals(SystemClock.elapsedRealtime() - timer.getBase(), spent);

		// The 60000 ms spent paused must not count: after resume, the base has moved so that
		// elapsed time still equals spent.
		idleFor(60000);
		controller.resume();
		assertEquals(spent, SystemClock.elapsedRealtime() - timer.getBase());
		idleFor(2000);
		controller.pause();
		// Only the 2000 ms after the resume are added.
		assertEquals(spent + 2000, Puzzle.getContext().getTime());

		controller.resume();
		solve();
		// Once the level is solved, neither idling nor pause and resume cycles change the time.
		long solvedAt = Puzzle.getContext().getTime();
		idleFor(4000);
		controller.pause();
		controller.resume();
		idleFor(4000);
		controller.pause();
		assertEquals(solvedAt, Puzzle.getContext().getTime());
	}

	@Test
	public void theSavedGameComesBackInANewProcess() throws Exception {
		ActivityController<PuzzleActivity> controller = startPuzzle();
		activity = controller.get();
		idleFor(5000);
		// Set before playing, so the restart below can be checked to bring the profile back.
		PuzzlePreferenceManager.currentProfile = "Bob";
		play(latestDialog(), true, false);
		setTilesSolvedBut(0, 4, 5, 8);
		// One move, which is why the restored click count is 1.
		dragToCell(board(), 1, 2);
		int[][] saved = Puzzle.getContext().getTiles();
		// The assertions after the reset pass only if pausing and stopping stored the level,
		// moves, mode, profile and tiles where a fresh start reads them.
		controller.pause().stop();

		resetProcessState();
		activity = startPuzzle().get();
		assertEquals(1, Puzzle.getContext().getLevel());
		assertEquals(1, Puzzle.getContext().getCurrentClickCount());
		assertEquals(GameMode.KID, PuzzlePreferenceManager.gameMode);
		assertEquals("Bob", PuzzlePreferenceManager.currentProfile);
		assertTrue(Arrays.deepEquals(saved, Puzzle.getContext().getTiles()));

		// a grid size that no longer fits the level reshuffles
		prefs("puzzle_kittensKID").edit().putInt("puzzleGrid1", 4).commit();
		resetProcessState();
		activity = startPuzzle().get();
		assertFalse(Arrays.deepEquals(saved, Puzzle.getContext().getTiles()));

		// and so does an update install
		setTilesSolvedBut(0, 4, 5, 8);
		saved = Puzzle.getContext().getTiles();
		// Stored here by hand because this activity is never paused. Raising versionCode to 2 then
		// makes the next start an update install.
		PuzzlePreferenceManager.storePreferences(activity);
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).versionCode = 2;
		resetProcessState();
		startPuzzle();
		assertTrue(SinPreferenceManager.updateInstall);
		assertFalse(Arrays.deepEquals(saved, Puzzle.getContext().getTiles()));
	}

	@Test
	public void reshuffleStartsTheLevelOverWithTheSameTiles() throws Exception {
		start();
		solve();
		// Reshuffling a solved level makes it playable again and resets the moves.
		clickMenu(MENU_RESHUFFLE);
		assertFalse(Puzzle.getContext().isFinished);
		assertEquals(0, Puzzle.getContext().getCurrentClickCount());
		Set<String> cells = new HashSet<String>();
		// Collecting each tile's cell as "row,col" shows that the 9 tiles fill 9 distinct cells,
		// so no two tiles share one.
		for (int[] tile : Puzzle.getContext().getTiles())
			cells.add(tile[0] + "," + tile[1]);
		assertEquals(9, cells.size());
		assertTrue(title().contains("MOVES: 0 "));
	}

	@Test
	public void theSwitchDialogSetsTheModeAndCanStartANewGame() throws Exception {
		activity = startPuzzle().get();
		idleFor(5000);
		assertTrue(latestDialog().isShowing());
		play(latestDialog(), true, false);
		solve();
		clickMenu(MENU_NEW_GAME);
		// New Game checked returns to level 1 with 0 moves and shows the puzzle page.
		play(latestDialog(), true, true);
		assertEquals(GameMode.KID, PuzzlePreferenceManager.gameMode);
		assertEquals(1, Puzzle.getContext().getLevel());
		assertEquals(0, Puzzle.getContext().getCurrentClickCount());
		assertFalse(Puzzle.getContext().isFinished);
		assertEquals(PuzzleBaseActivity.VIEW_PUZZLE_INDEX, page(R.id.flipper));

		clickMenu(MENU_NEW_GAME);
		play(latestDialog(), false, false);
		assertEquals(GameMode.CONTEST, PuzzlePreferenceManager.gameMode);
		// The mode is stored as the enum's name under "gameMode" in the "puzzle_kittens" file.
		assertEquals("CONTEST", prefs("puzzle_kittens").getString("gameMode", null));

		clickMenu(MENU_NEW_GAME);
		// The new-game dialog also offers an "Other games" button, which starts a VIEW intent on
		// the portal.
		findByText(latestDialog().getWindow().getDecorView(), "Other games").performClick();
		Intent portal = nextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, portal.getAction());
		assertTrue(portal.getDataString().startsWith(SinContext.appsUrl + "?app_short_name=kittens"));
		assertTrue(portal.getDataString().endsWith("&promoKey=other_games"));
	}

	@Test
	public void nextLevelOpensTheNextPictureAndPastTheLastOneTheGamePromotesMore() throws Exception {
		start();
		solve();
		assertEquals(1, page(R.id.flipperBottomLayout));
		assertTrue(activity.findViewById(R.id.button_next_level).isShown());
		click(R.id.button_next_level);
		assertEquals(2, Puzzle.getContext().getLevel());
		assertTrue(title(), title().startsWith("LEVEL: 2 of 85  |  MOVES: 0 "));
		// Reflection reads the board's private drawable to check that level 2 loads image_002.
		Field picture = PuzzleView.class.getDeclaredField("puzzleDrawable");
		picture.setAccessible(true);
		assertEquals(R.drawable.image_002, shadowOf((android.graphics.drawable.Drawable) picture.get(board())).getCreatedFromResId());
		// GRID is static, so it reflects the level loaded last: level 2 uses 3, giving 9 tiles.
		assertEquals(3, PuzzleView.GRID);
		assertEquals(9, Puzzle.getContext().getTiles().length);
		assertFalse(Puzzle.getContext().isFinished);
		assertEquals(0, page(R.id.flipperBottomLayout));

		clickMenu(MENU_PREVIOUS);
		assertEquals(1, Puzzle.getContext().getLevel());
		// Starting from level 1, this takes 84 skips, and level 85 uses a grid of 4.
		while (Puzzle.getContext().getLevel() < 85)
			clickMenu(MENU_SKIP);
		assertEquals(4, PuzzleView.GRID);
		solve();
		// After the last level is solved, the bottom bar shows page 2 rather than the next-level
		// page 1.
		assertEquals(2, page(R.id.flipperBottomLayout));
		// Skipping past the last level shows a toast and the get-more dialog, and the level stays
		// at 85.
		clickMenu(MENU_SKIP);
		assertEquals(string(R.string.text_last_level), latestToast());
		assertEquals(string(R.string.menu_getMore), shadowOf(latestDialog()).getTitle().toString());
		assertEquals(85, Puzzle.getContext().getLevel());
	}

	@Test
	public void theScoreBoardShowsEachLevelAndReplaysIt() throws Exception {
		start();
		clickMenu(MENU_SCORE);
		assertEquals(PuzzleBaseActivity.VIEW_SCORE_INDEX, page(R.id.flipper));
		// The table has one row per level, 85 in all.
		assertEquals(85, ((TableLayout) activity.findViewById(R.id.score_table_view)).getChildCount());
		TableRow row = firstRow(R.id.score_table_view);
		// An unplayed level shows " - " for time and moves, and column 4 holds no replay image.
		assertEquals(" - ", cell(row, 2));
		assertEquals(" - ", cell(row, 3));
		assertFalse(row.getChildAt(4) instanceof ImageView);

		back();
		solve();
		click(R.id.button_invite_view);
		row = firstRow(R.id.score_table_view);
		assertEquals("1", cell(row, 1));
		// The time is shown as three two-digit fields.
		assertTrue(cell(row, 2), cell(row, 2).matches("\\d\\d:\\d\\d:\\d\\d"));
		assertEquals("1", cell(row, 3));

		// After a result exists, column 4 replays the level: the level is unsolved, the moves
		// reset and the puzzle page returns.
		row.getChildAt(4).performClick();
		idle();
		assertFalse(Puzzle.getContext().isFinished);
		assertEquals(0, Puzzle.getContext().getCurrentClickCount());
		assertEquals(PuzzleBaseActivity.VIEW_PUZZLE_INDEX, page(R.id.flipper));

		click(R.id.button_menu_scores_view);
		assertEquals(PuzzleBaseActivity.VIEW_SCORE_INDEX, page(R.id.flipper));
	}

	@Test
	public void aContestProfileNeedsANameAndTheMeTabListsTheLocalScores() throws Exception {
		start();
		// Opened directly while the player is still in KID mode.
		activity.showDialog(PuzzleBaseActivity.DIALOG_CREATE_PROFILE);
		idle();
		AlertDialog dialog = latestDialog();
		((EditText) dialog.findViewById(R.id.profilecreate_username_edit)).setText("  ");
		// A blank name is rejected: the toast appears, the mode stays KID, and the dialog is
		// showing again after 1000 ms.
		clickButton(dialog, AlertDialog.BUTTON_POSITIVE);
		assertEquals(string(R.string.msg_empty_profile_name), latestToast());
		assertEquals(GameMode.KID, PuzzlePreferenceManager.gameMode);
		idleFor(1000);
		assertTrue(latestDialog().isShowing());

		((EditText) latestDialog().findViewById(R.id.profilecreate_username_edit)).setText("Bob");
		clickButton(latestDialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(GameMode.CONTEST, PuzzlePreferenceManager.gameMode);
		assertEquals("Bob", prefs("puzzle_kittens").getString("currentProfile", null));

		solve();
		clickMenu(MENU_SCORE);
		// In CONTEST mode the score menu opens the contest page instead of the plain score table.
		assertEquals(PuzzleBaseActivity.VIEW_SCORE_CONTEST_INDEX, page(R.id.flipper));
		TableRow row = firstRow(R.id.user_score_table);
		// The profile name is padded to 10 characters, so "Bob" is followed by 7 spaces.
		assertEquals("Bob       ", cell(row, 0));
		assertEquals("1", cell(row, 3));
	}

	@Test
	public void theSoundButtonSwitchesTheSoundOffAndOn() throws Exception {
		start();
		ImageView button = (ImageView) activity.findViewById(R.id.button_sound_view);
		button.performClick();
		assertFalse(SinPreferenceManager.soundOn);
		// The sound switch is stored in the "sinPref_kittens" file.
		assertFalse(prefs("sinPref_kittens").getBoolean("soundOn", true));
		assertEquals(R.drawable.but_sound_off, shadowOf(button.getDrawable()).getCreatedFromResId());

		// Reflection reaches the SoundUtils singleton's pool, and clearPlayed makes only the
		// sounds played after this point count.
		Field poolField = SoundUtils.class.getDeclaredField("soundPool");
		poolField.setAccessible(true);
		SoundPool pool = (SoundPool) poolField.get(SoundUtils.getInstance());
		shadowOf(pool).clearPlayed();
		solve();
		assertFalse(shadowOf(pool).wasResourcePlayed(R.raw.level_up));

		button.performClick();
		assertTrue(SinPreferenceManager.soundOn);
		assertEquals(R.drawable.but_sound_on, shadowOf(button.getDrawable()).getCreatedFromResId());
		// A reshuffle is needed so the already solved level can be solved again.
		clickMenu(MENU_RESHUFFLE);
		solve();
		assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.level_up));
	}

	@Test
	public void theHintItemSwitchesTheTileBorders() throws Exception {
		start();
		// Hints start on, so the first click turns them off.
		clickMenu(MENU_HINT);
		assertFalse(SinPreferenceManager.hintOn);
		assertFalse(prefs("sinPref_kittens").getBoolean("hintOn", true));
		clickMenu(MENU_HINT);
		assertTrue(SinPreferenceManager.hintOn);
	}

	@Test
	public void moreGamesOpenThePortal() throws Exception {
		start();
		click(R.id.button_more_games_view);
		clickButton(latestDialog(), AlertDialog.BUTTON_POSITIVE);
		String app = SinContext.appsUrl + "?app_short_name=kittens&app_type=puzzle&app_package=com.taldetor.android.puzzle.kittens";
		// The more-games button's dialog adds a promo query and key to the app's portal address,
		// while the menu item below opens the bare address.
		assertEquals(app + "&promoQuery=kittens+puzzle&promoKey=other_puzzle", nextStartedActivity().getDataString());

		clickMenu(MENU_MORE);
		assertEquals(app, nextStartedActivity().getDataString());

		solve();
		click(R.id.button_more_pgs_view);
		assertEquals("http://games.example", nextStartedActivity().getDataString());
	}

	@Test
	public void backOnThePuzzleAsksBeforeQuitting() throws Exception {
		start();
		back();
		// Item 0 of the quit dialog opens the puzzle promotion and item 1 opens the games
		// promotion.
		shadowOf(latestDialog()).clickOnItem(0);
		assertTrue(nextStartedActivity().getDataString().endsWith("&promoQuery=kittens+puzzle&promoKey=other_puzzle"));
		back();
		shadowOf(latestDialog()).clickOnItem(1);
		assertTrue(nextStartedActivity().getDataString().endsWith("&promoQuery=Taldetor+games&promoKey=other_games"));

		back();
		// The positive button stays in the game and the negative button finishes the activity.
		clickButton(latestDialog(), AlertDialog.BUTTON_POSITIVE);
		assertFalse(activity.isFinishing());
		back();
		clickButton(latestDialog(), AlertDialog.BUTTON_NEGATIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backOnAnotherPageReturnsToThePuzzle() throws Exception {
		start();
		clickMenu(MENU_SCORE);
		back();
		assertEquals(PuzzleBaseActivity.VIEW_PUZZLE_INDEX, page(R.id.flipper));
	}

	@Test
	public void aboutShowsTheDescription() throws Exception {
		start();
		clickMenu(MENU_ABOUT);
		// The about dialog's message is the description string.
		assertEquals(string(R.string.description), shadowOf(latestDialog()).getMessage().toString());
	}

	@Test
	public void theBannerShowsThePortalBannerOfThisApp() throws Exception {
		start();
		WebView banner = (WebView) activity.findViewById(R.id.bannerWebView);
		// The banner loads the portal's banner page with the app's short name, type and package.
		assertEquals(SinContext.appsUrl + "banner.php?app_short_name=kittens&app_type=puzzle&app_package=com.taldetor.android.puzzle.kittens",
				shadowOf(banner).getLastLoadedUrl());
	}
}
