/*
 * Runs every test once for each of the three gallery screens, each started by an explicit launcher
 * intent and paired with a string resource whose value names its asset folder. Before each test
 * the screen is built and that folder's asset names are listed, so that image i of the folder can
 * be matched against tile i and against what the preview dialog shows. Images are told apart by
 * the colour of pixel (0,0). Taps, flings and button clicks drive the preview dialog, and the
 * helpers idle the main looper so that posted work runs before anything is asserted.
 */
package com.lorberel.kis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Everything the app offers, run in each of the three screens, as the launcher starts them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryScreensTest {

	/**
	 * The name pattern puts the screen class into each run's name, so a failure shows which screen
	 * broke.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> screens() {
		// Each row holds the activity class and the id of the string that openScreen reads as the
		// asset folder name.
		return Arrays.asList(new Object[][]{
			{Mygallary1.class, R.string.cardtypename1},
			{Mygallary2.class, R.string.cardtypename2},
			{Mygallary3.class, R.string.cardtypename3}});
	}

	/**
	 * The request code the screens must use for storage: the save test checks it, and other tests
	 * pass it back through onRequestPermissionsResult.
	 */
	private static final int STORAGE_REQUEST = 2909;

	private final Class<? extends Activity> screen;
	private final int folderName;
	private Activity activity;
	private String folder;
	private String[] images;

	public GalleryScreensTest(Class<? extends Activity> screen, int folderName) {
		this.screen = screen;
		this.folderName = folderName;
	}

	@Before
	public void openScreen() throws IOException {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
			.setClassName("com.lorberel.kis", screen.getName());
		// setup() runs the whole create, start, resume and visible sequence, so the grid and
		// banner exist by the time a test starts.
		activity = Robolectric.buildActivity(screen, launcher).setup().get();
		folder = activity.getString(folderName);
		// Tests take tile i to show images[i], in the order AssetManager.list returns.
		images = activity.getAssets().list(folder);
	}

	@Test
	public void opensFromTheLauncherWithATilePerImageTheScreenNameAndTheBanner() {
		List<String> launchable = new ArrayList<>();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		// Only activities that the manifest declares for MAIN and LAUNCHER come back here, so each
		// screen must be one of them.
		for (ResolveInfo info : activity.getPackageManager().queryIntentActivities(launcher, 0)) {
			launchable.add(info.activityInfo.name);
		}
		assertTrue(launchable.contains(screen.getName()));
		assertTrue(activity.getApplication() instanceof Analytic);

		GridView grid = activity.findViewById(R.id.gridView1);
		// At least three images are needed: other tests tap tile 2, and the fling test steps back
		// to last - 1.
		assertTrue(images.length >= 3);
		assertEquals(images.length, grid.getAdapter().getCount());
		for (int i = 0; i < images.length; i++) {
			// A null convertView makes the adapter build a fresh view for each position.
			assertEquals(colourOfImage(i), colourShown((ImageView) grid.getAdapter().getView(i, null, grid)));
		}

		// The tracker's "&cd" field, the screen name, must hold the app name.
		assertEquals(activity.getString(R.string.app_name),
			((Analytic) activity.getApplication()).getTracker(Analytic.TrackerName.APP_TRACKER).get("&cd"));

		LinearLayout banner = activity.findViewById(R.id.bannarlayout);
		// The banner's first child must be an AdView carrying the unit id from resources.
		assertEquals(activity.getString(R.string.adomobidbannar), ((AdView) banner.getChildAt(0)).getAdUnitId());
	}

	@Test
	public void tapOnATileShowsItsImageWithTheThreeButtons() {
		// Tile 1 is used rather than 0 so that the dialog must follow the tapped position.
		AlertDialog dialog = tapTile(1);
		assertEquals(colourOfImage(1), colourShown(dialog));
		assertEquals("Share", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertEquals("Save", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
		// The trailing space is part of the expected label.
		assertEquals("Set Background ", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
	}

	@Test
	public void flingsStepThroughTheImagesAndStopAtBothEnds() {
		int last = images.length - 1;
		AlertDialog dialog = tapTile(0);
		// A rightward fling on image 0 must leave the first image shown.
		fling(dialog, 200, 0);
		assertEquals(colourOfImage(0), colourShown(dialog));
		for (int i = 1; i <= last; i++) {
			// A leftward fling of 200 pixels in 20 ms, about 10,000 px/s, moves on by one image.
			fling(dialog, -200, 0);
			assertEquals(colourOfImage(i), colourShown(dialog));
		}
		fling(dialog, -200, 0);
		assertEquals(colourOfImage(last), colourShown(dialog));
		fling(dialog, 200, 0);
		assertEquals(colourOfImage(last - 1), colourShown(dialog));

		// Neither a vertical fling nor a short one turns the page.
		fling(dialog, 0, 200);
		// A travel of 50 pixels is half of the 100 pixels that OnSwipeTouchListener's
		// SWIPE_DISTANCE requires.
		fling(dialog, -50, 0);
		assertEquals(colourOfImage(last - 1), colourShown(dialog));
	}

	@Test
	public void shareCopiesTheImageShownAndOffersItsFile() throws IOException {
		AlertDialog dialog = tapTile(0);
		// After one leftward fling image 1 is shown, so the share must use the shown image rather
		// than the tapped one.
		fling(dialog, -200, 0);
		click(dialog, DialogInterface.BUTTON_POSITIVE);

		File copy = new File(Environment.getExternalStorageDirectory(), "share.jpg");
		// The copy must be byte for byte equal to the asset.
		assertArrayEquals(bytesOfImage(1), Files.readAllBytes(copy.toPath()));
		assertEquals("Image Has been Shared Successfully", ShadowToast.getTextOfLatestToast());
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Share Via", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/*", send.getType());
		assertEquals(Uri.fromFile(copy), send.getParcelableExtra(Intent.EXTRA_STREAM));

		// A copy that can't be written is not offered as the file.
		assertTrue(copy.delete() && copy.mkdir());
		// With a directory in its place, share.jpg can't be opened for writing.
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals("Error", ShadowToast.getTextOfLatestToast());
		// The chooser is still started after the failure; only its stream must differ.
		send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertNotEquals(Uri.fromFile(copy), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void saveAsksForStorageAndWritesTheImageShownOverAnOlderCopy() throws IOException {
		String appName = activity.getString(R.string.app_name);
		File sdcard = new File("/sdcard");
		// Remembered so that the finally block removes /sdcard only if this test created it.
		boolean hadSdcard = sdcard.exists();
		File dir = new File(sdcard, appName);
		File saved = new File(dir, appName + "-1.jpg");
		try {
			assertTrue(dir.mkdirs() || dir.isDirectory());
			// The older bytes show whether the save really overwrote the file.
			try (FileOutputStream older = new FileOutputStream(saved)) {
				older.write("older".getBytes());
			}
			click(tapTile(1), DialogInterface.BUTTON_NEUTRAL);

			ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
			assertEquals(STORAGE_REQUEST, request.requestCode);
			assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE}, request.requestedPermissions);
			// Nothing is written before the answer; a grant then runs the save.
			assertArrayEquals("older".getBytes(), Files.readAllBytes(saved.toPath()));
			// grantPermissions only changes what permission checks report, so the callback is then
			// called by hand.
			shadowOf(activity).grantPermissions(request.requestedPermissions);
			activity.onRequestPermissionsResult(STORAGE_REQUEST, request.requestedPermissions,
				new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
			try (InputStream in = new FileInputStream(saved)) {
				// The decoded colour is compared, not the bytes as in the share test.
				assertEquals(colourOfImage(1), BitmapFactory.decodeStream(in).getPixel(0, 0));
			}
			assertEquals("Image Has been Saved Successfully", ShadowToast.getTextOfLatestToast());
			// The saved path must have been handed to the media scanner.
			assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved.getAbsolutePath()));
		} finally {
			// Deletion goes file first, then folder, then /sdcard, because a directory is only
			// deleted when empty.
			saved.delete();
			dir.delete();
			if (!hadSdcard) {
				sdcard.delete();
			}
		}
	}

	@Test
	public void setBackgroundMakesTheImageShownTheWallpaperAtTheDisplaySize() {
		click(tapTile(2), DialogInterface.BUTTON_NEGATIVE);

		DisplayMetrics display = new DisplayMetrics();
		// The wallpaper must be scaled to exactly the default display's pixel size.
		activity.getWindowManager().getDefaultDisplay().getMetrics(display);
		Bitmap wallpaper = shadowOf(WallpaperManager.getInstance(activity)).getBitmap(WallpaperManager.FLAG_SYSTEM);
		assertEquals(display.widthPixels, wallpaper.getWidth());
		assertEquals(display.heightPixels, wallpaper.getHeight());
		assertEquals(colourOfImage(2), wallpaper.getPixel(0, 0));
		assertEquals("Background Has been Changed Successfully", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void storageAnswerIsLoggedAndARefusalShowsError() {
		String[] asked = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
		// A grant is logged under the tag "Permission" and shows no toast.
		activity.onRequestPermissionsResult(STORAGE_REQUEST, asked,
			new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
		assertEquals("Granted", lastLog("Permission"));
		assertNull(ShadowToast.getTextOfLatestToast());

		// A denial logs "Denied" and shows the "Error" toast.
		activity.onRequestPermissionsResult(STORAGE_REQUEST, asked,
			new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
		assertEquals("Denied", lastLog("Permission"));
		assertEquals("Error", ShadowToast.getTextOfLatestToast());

		// A cancelled request comes back with no results.
		activity.onRequestPermissionsResult(STORAGE_REQUEST, new String[0], new int[0]);
		// No toast came before the denial, as the null check above shows, so a count of 2 means
		// the empty result added exactly one more toast.
		assertEquals(2, ShadowToast.shownToastCount());
	}

	@Test
	public void bitmapHelperOverlaysCentredAtTheTopAndMakesArgbBitmaps() throws Exception {
		// Each screen has its own nested BitmapHelper, so it is reached by reflection; its methods
		// are static, hence invoke(null, ...).
		Class<?> helper = Class.forName(screen.getName() + "$BitmapHelper");
		Bitmap base = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		base.eraseColor(Color.RED);
		Bitmap top = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);
		top.eraseColor(Color.BLUE);

		Bitmap result = (Bitmap) helper.getMethod("overlayIntoCentre", Bitmap.class, Bitmap.class)
			.invoke(null, base, top);
		// Worked case: a 100x50 top on a 400x300 base starts at x = (400 - 100) / 2 = 150, so it
		// covers x 150..249 and y 0..49; the pixels just outside those ranges must stay red.
		assertEquals(400, result.getWidth());
		assertEquals(300, result.getHeight());
		assertEquals(Color.BLUE, result.getPixel(150, 0));
		assertEquals(Color.BLUE, result.getPixel(249, 49));
		assertEquals(Color.RED, result.getPixel(149, 0));
		assertEquals(Color.RED, result.getPixel(250, 0));
		assertEquals(Color.RED, result.getPixel(200, 50));
		// The base itself must be left unchanged, so the result is a separate bitmap.
		assertEquals(Color.RED, base.getPixel(200, 0));

		Bitmap made = (Bitmap) helper.getMethod("createNewBitmap", int.class, int.class).invoke(null, 7, 5);
		assertEquals(7, made.getWidth());
		assertEquals(5, made.getHeight());
		assertEquals(Bitmap.Config.ARGB_8888, made.getConfig());
	}

	private AlertDialog tapTile(int position) {
		GridView grid = activity.findViewById(R.id.gridView1);
		// Idling first lets the grid lay out its children, so getChildAt(position) is not null.
		shadowOf(Looper.getMainLooper()).idle();
		grid.performItemClick(grid.getChildAt(position), position, grid.getItemIdAtPosition(position));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void click(AlertDialog dialog, int button) {
		// Idling after the click runs any work the button posts before the test asserts.
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A real gesture on the preview image: down, a move and up, 20 ms apart in all. */
	private static void fling(AlertDialog dialog, float dx, float dy) {
		// The gesture goes to the preview image, which is where the dialog's swipe handling must
		// be attached.
		View image = dialog.findViewById(R.id.imageViewTemp);
		long start = SystemClock.uptimeMillis();
		float x = 300;
		float y = 300;
		image.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, x, y, 0));
		image.dispatchTouchEvent(MotionEvent.obtain(start, start + 10, MotionEvent.ACTION_MOVE, x + dx / 2, y + dy / 2, 0));
		image.dispatchTouchEvent(MotionEvent.obtain(start, start + 20, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
	}

	private static int colourShown(AlertDialog dialog) {
		return colourShown((ImageView) dialog.findViewById(R.id.imageViewTemp));
	}

	private static int colourShown(ImageView view) {
		// Tiles and preview are compared by the colour of pixel (0,0) of the drawable's bitmap.
		return ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(0, 0);
	}

	private int colourOfImage(int index) {
		try (InputStream in = activity.getAssets().open(folder + "/" + images[index])) {
			return BitmapFactory.decodeStream(in).getPixel(0, 0);
		} catch (IOException e) {
			// An unchecked error lets this be used inside assertions without a throws clause.
			throw new AssertionError(e);
		}
	}

	private byte[] bytesOfImage(int index) throws IOException {
		try (InputStream in = activity.getAssets().open(folder + "/" + images[index])) {
			// The raw asset bytes, for the exact comparison with the shared copy.
			return in.readAllBytes();
		}
	}

	private static String lastLog(String tag) {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
		// Throws IndexOutOfBoundsException if nothing was logged under the tag.
		return logs.get(logs.size() - 1).msg;
	}
}
