/*
 * Tests of what the player can do with the puzzle picture: set it as wallpaper, email a copy,
 * share it with contacts from the address list, and save it to the gallery. start reaches the
 * puzzle page after the switch dialog's Play, and solve completes the level so the end-of-level
 * page shows. Rows is registered under the "contacts" or "media" authority to answer content
 * queries with fixed rows. The copying and email work runs on a background thread, so sentEmail
 * polls for the started intent.
 */
package com.taldetor.android.puzzle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.Contacts;
import android.provider.MediaStore;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ViewFlipper;

import com.taldetor.android.GameHarness;
import com.taldetor.android.puzzle.kittens.PuzzleActivity;
import com.taldetor.android.puzzle.kittens.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PictureShareTest extends GameHarness {

	/**
	 * Menu item id that sets the wallpaper from the options menu.
	 */
	private static final int MENU_SET_WALLPAPER = 7;
	/**
	 * The stats redirect link, tagged channel=fromEmail, that the email text must carry.
	 */
	private static final String LINK = "http://stats.example/logstat.php?act_own=32&socialType=android&appId=kittens&channel=fromEmail"
			+ "&redirectTo=com.taldetor.android.puzzle.kittens";

	private PuzzleActivity activity;

	/** The puzzle page after the switch dialog's Play, as a player reaches it. */
	private void start() throws Exception {
		activity = startPuzzle().get();
		// Gives the switch dialog time to appear before its Play is pressed.
		idleFor(5000);
		findByText(latestDialog().getWindow().getDecorView(), "Play").performClick();
		idle();
	}

	private void solve() {
		setTilesSolvedBut(0, 1);
		// Leaving one tile out and dragging it to cell (0,1) completes the level.
		dragToCell(activity.findViewById(R.id.puzzle_view), 0, 1);
	}

	/** A click on a control of the end-of-level page, which the player sees after a solve. */
	private void clickShown(int id) {
		// Asserting visibility first keeps a click on a hidden control from passing unnoticed.
		assertTrue(activity.findViewById(id).isShown());
		activity.findViewById(id).performClick();
		idle();
	}

	private ShadowContentResolver resolver() {
		return shadowOf(activity.getContentResolver());
	}

	/** The email that the copying thread starts. */
	private Intent sentEmail() throws Exception {
		Intent[] sent = new Intent[1];
		// The one-element array lets the lambda store the intent it found.
		waitFor(() -> (sent[0] = nextStartedActivity()) != null);
		return sent[0];
	}

	/** A platform provider primed with the rows it answers; an insert becomes its row 1. */
	public static class Rows extends ContentProvider {
		/**
		 * One cursor is returned for every query, whatever the selection.
		 */
		private final Cursor rows;

		Rows(Cursor rows) {
			this.rows = rows;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			return rows;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// An insert into MediaStore.Images.Media.EXTERNAL_CONTENT_URI returns that URI plus
			// "/1", which is the `stored` URI the gallery test registers its output stream for.
			return Uri.parse(uri + "/1");
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	@Test
	public void theWallpaperButtonSetsThePictureAsWallpaper() throws Exception {
		start();
		WallpaperManager wallpaper = WallpaperManager.getInstance(activity);
		// No system wallpaper is set before the solve.
		assertNull(shadowOf(wallpaper).getBitmap(WallpaperManager.FLAG_SYSTEM));
		solve();
		clickShown(R.id.button_wallpaper_view);
		clickButton(latestDialog(), AlertDialog.BUTTON_POSITIVE);
		Bitmap first = shadowOf(wallpaper).getBitmap(WallpaperManager.FLAG_SYSTEM);
		assertNotNull(first);
		assertEquals(string(R.string.msg_set_wallpaper_success), latestToast());

		shadowOf(activity).clickMenuItem(MENU_SET_WALLPAPER);
		// The menu path sets the wallpaper again and gives a new bitmap object.
		assertNotSame(first, shadowOf(wallpaper).getBitmap(WallpaperManager.FLAG_SYSTEM));
	}

	@Test
	public void theEmailButtonAttachesACopyOfThePicture() throws Exception {
		start();
		solve();
		clickShown(R.id.button_score_view);
		Intent email = sentEmail();
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals("plain/text", email.getType());
		assertEquals(string(R.string.app_name), email.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(activity.getString(R.string.msg_email_text, LINK), email.getStringExtra(Intent.EXTRA_TEXT));
		File attached = new File(((Uri) email.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		// The attachment is a copy under GameStudio/puzzle/tmp on external storage.
		assertEquals(new File(Environment.getExternalStorageDirectory(), "GameStudio/puzzle/tmp"), attached.getParentFile());
		ByteArrayOutputStream picture = new ByteArrayOutputStream();
		activity.getResources().openRawResource(R.drawable.image_001).transferTo(picture);
		// The copy must match the raw image_001 resource byte for byte.
		assertArrayEquals(picture.toByteArray(), Files.readAllBytes(attached.toPath()));
	}

	@Test
	public void sharingListsEachAddressOnceAndMailsTheCheckedOnes() throws Exception {
		MatrixCursor contacts = new MatrixCursor(new String[] { Contacts.ContactMethods.DATA });
		contacts.addRow(new Object[] { "ann@example.com" });
		// The padded bob address equals the next row once trimmed, so the list shows two entries.
		contacts.addRow(new Object[] { " bob@example.com " });
		contacts.addRow(new Object[] { "bob@example.com" });
		ShadowContentResolver.registerProviderInternal("contacts", new Rows(contacts));
		start();

		activity.findViewById(R.id.button_hint_view).performClick();
		idle();
		ViewFlipper flipper = (ViewFlipper) activity.findViewById(R.id.flipper);
		assertEquals(PuzzleBaseActivity.VIEW_SHARE_ALL_CONTACTS_INDEX, flipper.getDisplayedChild());
		ListView list = (ListView) activity.findViewById(R.id.contactsList);
		assertEquals(2, list.getAdapter().getCount());
		// Every address starts checked.
		assertEquals(2, list.getCheckedItemCount());

		((CheckBox) activity.findViewById(R.id.selectAllId)).performClick();
		assertEquals(0, list.getCheckedItemCount());
		// The list order is not fixed, so bob's position is looked up.
		int bob = list.getAdapter().getItem(0).equals("bob@example.com") ? 0 : 1;
		list.setItemChecked(bob, true);
		activity.findViewById(R.id.contacts_sendId).performClick();
		Intent email = sentEmail();
		assertEquals("plain/text", email.getType());
		// Only the checked address is mailed.
		assertEquals(Arrays.asList("bob@example.com"), Arrays.asList(email.getStringArrayExtra(Intent.EXTRA_EMAIL)));

		activity.findViewById(R.id.contacts_backId).performClick();
		assertEquals(PuzzleBaseActivity.VIEW_PUZZLE_INDEX, flipper.getDisplayedChild());
		activity.findViewById(R.id.button_iLike_view).performClick();
		// The iLike button opens the same contacts page as the hint button.
		assertEquals(PuzzleBaseActivity.VIEW_SHARE_ALL_CONTACTS_INDEX, flipper.getDisplayedChild());
	}

	@Test
	public void theSavedPictureGoesToTheGalleryOnlyWithStorage() throws Exception {
		start();
		solve();
		// The URI that Rows.insert returns for the gallery insert.
		Uri stored = Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1");
		MatrixCursor row = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
		row.addRow(new Object[] { "/sdcard/Pictures/puzzle.png" });
		// The DATA column gives the path that the success toast shows.
		ShadowContentResolver.registerProviderInternal("media", new Rows(row));

		// With storage removed, the save stops at the no-sdcard toast before any insert.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		clickShown(R.id.button_save_image);
		clickButton(latestDialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(string(R.string.text_no_sdcard), latestToast());
		assertTrue(resolver().getInsertStatements().isEmpty());

		// the gallery's row can't be written: nothing is reported as saved
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// No output stream is registered for `stored` yet.
		activity.findViewById(R.id.button_save_image).performClick();
		clickButton(latestDialog(), AlertDialog.BUTTON_POSITIVE);
		assertFalse(latestToast().startsWith(string(R.string.msg_image_saved)));

		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// With a stream registered, the PNG bytes can be written.
		resolver().registerOutputStream(stored, png);
		activity.findViewById(R.id.button_save_image).performClick();
		clickButton(latestDialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals("image/png", resolver().getInsertStatements().get(0).getContentValues().getAsString(MediaStore.Images.Media.MIME_TYPE));
		// Bytes 1 to 3 of a PNG file spell "PNG", after the signature's first byte.
		assertEquals("PNG", new String(Arrays.copyOfRange(png.toByteArray(), 1, 4), "US-ASCII"));
		// The saved message is followed by a newline and the path taken from the media row.
		assertEquals(string(R.string.msg_image_saved) + "\n/sdcard/Pictures/puzzle.png", latestToast());
	}
}
