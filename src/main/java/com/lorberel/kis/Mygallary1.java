/*
 * Shows a grid of the images found in one asset folder and, on a tap, opens a dialog where the
 * user can swipe between neighbouring images and then Share, Save or Set Background. onCreate
 * fills the static wallpaperPaths list and creates the adapter, and the fragment binds the grid to
 * that adapter and passes each tapped position to the static alertbox. The static fields
 * newpicnum, previmage and nextimage are shared by the swipe listener and the three buttons, so
 * each button acts on the image currently shown. Saving may first request the storage permission,
 * with pendingSave holding the click until onRequestPermissionsResult replays it.
 */
package com.lorberel.kis;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ShareActionProvider;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class Mygallary1 extends AppCompatActivity {
	/**
	 * Holds the most recently created activity until it is destroyed; the static dialog code and
	 * the fragment use it as their context, so alertbox works only after onCreate has set it.
	 */
	private static Activity activity;

	ShareActionProvider mShareActionProvider;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myg);
		activity = this;
		// The adapter is created before the list is filled, but getCount reads wallpaperPaths on
		// every call, so entries added later still appear.
		gridViewAdapter = new ImageAdapter(this);
		cardtypename1 = getResources().getString(R.string.cardtypename1);

		// The list is static and is filled only while maxcountimage is below 1, so a recreated
		// activity reuses the paths already listed instead of appending duplicates; an empty or
		// unreadable folder leaves it at 0, so listing is tried again next time.
		if (maxcountimage < 1) {
			defineimagelistfromfolder(cardtypename1);
		}

		// After a recreation the fragment manager restores the fragment itself, so adding one
		// again would put a second grid into container.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.container, new PlaceholderFragment()).commit();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Lets go of this activity, unless a newer one has already taken its place.
		if (activity == this) {
			activity = null;
			gridViewAdapter = null;
		}
	}

	/**
	 * Static so the static fragment can bind it; onCreate replaces it and onDestroy clears it only
	 * if that activity is still the current one.
	 */
	private static ImageAdapter gridViewAdapter;

	/**
	 * Builds the grid screen: it inflates the layout, sends a screen view to analytics, attaches
	 * the shared adapter, passes taps to alertbox by position and adds a banner ad.
	 */
	public static class PlaceholderFragment extends Fragment {


		@Override
		public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_mygallary, container, false);
			GridView gridView = rootView.findViewById(R.id.gridView1);

			// The cast requires the application object to be an Analytic.
			Tracker mTracker = ((Analytic) getActivity().getApplication()).getTracker(Analytic.TrackerName.APP_TRACKER);
			mTracker.enableAdvertisingIdCollection(true);
			mTracker.setScreenName(getString(R.string.app_name));
			//noinspection deprecation
			mTracker.send(new HitBuilders.AppViewBuilder().build());
			// Read from the static field, so this view must be created after the hosting
			// activity's onCreate has set it.
			gridView.setAdapter(gridViewAdapter);
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// show in alert dialog box
					alertbox(position);

				}
			});

			AdView mAdView = new AdView(activity);
			mAdView.setAdUnitId(getResources().getString(R.string.adomobidbannar));
			mAdView.setAdSize(AdSize.BANNER);
			LinearLayout layout = rootView.findViewById(R.id.bannarlayout);
			layout.addView(mAdView);
			AdRequest adRequest = new AdRequest.Builder().build();
			mAdView.loadAd(adRequest);
			return rootView;
		}
	}

	/**
	 * Asset folder name from resources, which becomes the prefix of every path, e.g.
	 * "folder/a.jpg".
	 */
	private static String cardtypename1 = "";

	private static ArrayList<String> wallpaperPaths = new ArrayList<>();
	/**
	 * Count of listed paths, used both as the guard in onCreate and as the upper bound when the
	 * dialog's neighbour indices are clamped.
	 */
	private static int maxcountimage = 0;

	/**
	 * Grid positions are indices into wallpaperPaths; clicks go by position, not by
	 * getItem or getItemId.
	 */
	protected class ImageAdapter extends BaseAdapter {
		private Context mContext;

		ImageAdapter(Context c) {
			mContext = c;
		}

		public int getCount() {
			return wallpaperPaths.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		// create a new ImageView for each item referenced by the Adapter
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView;
			if (convertView == null) {
				imageView = new ImageView(mContext);
				imageView.setLayoutParams(new GridView.LayoutParams(GridView.LayoutParams.MATCH_PARENT, 300));
				imageView.setScaleType(ImageView.ScaleType.FIT_XY);
				imageView.setPadding(5, 5, 5, 5);
			} else {
				imageView = (ImageView) convertView;
			}

			try {
				Drawable newImage = Drawable.createFromStream(getAssets().open(wallpaperPaths.get(position)), null);
				imageView.setImageDrawable(newImage);

			} catch (IOException e) {

			}
			return imageView;
		}
	}

	/**
	 * Index of the image in the dialog; previmage and nextimage are its neighbours, clamped to 0
	 * and maxcountimage - 1.
	 */
	private static int newpicnum = 1;
	private static int nextimage;
	private static int previmage = -1;
	/** The Save click that waits for the storage permission answer. */
	private static DialogInterface.OnClickListener pendingSave;

	/**
	 * Uses the static activity as the dialog context, so it works only after onCreate has run and
	 * before onDestroy clears it.
	 */
	public static void alertbox(int position) {
		// alert/share/save/set as wallpaper
		newpicnum = position;
		// With 5 images, position 0 gives previmage 0 and nextimage 1, and position 4 gives
		// previmage 3 and nextimage 4, so swiping past either end reloads the same image.
		previmage = newpicnum > 0 ? newpicnum - 1 : 0;
		nextimage = newpicnum < maxcountimage - 1 ? newpicnum + 1 : maxcountimage - 1;

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
		LayoutInflater inflater = LayoutInflater.from(activity);
		View dialogView = inflater.inflate(R.layout.alertbox, null);
		final TouchImageView imageView = dialogView.findViewById(R.id.imageViewTemp);

		try {
			Drawable newImage = Drawable.createFromStream(activity.getAssets().open(wallpaperPaths.get(position)), null);
			imageView.setImageDrawable(newImage);

		} catch (IOException e) {

		}

		// A right swipe steps back and a left swipe steps forward; each recomputes both neighbours
		// from the new newpicnum, so the buttons then act on the image being shown.
		imageView.setOnTouchListener(new OnSwipeTouchListener(activity) {
			public void onSwipeTop() {

			}

			public void onSwipeRight() {
				try {
					Drawable newImage = Drawable.createFromStream(activity.getAssets()
						.open(wallpaperPaths.get(previmage)), null);
					imageView.setImageDrawable(newImage);
				}
				catch (IOException ignored) {
				}
				newpicnum = previmage;
				previmage = newpicnum > 0 ? newpicnum - 1 : 0;
				nextimage = newpicnum < maxcountimage - 1 ? newpicnum + 1 : maxcountimage - 1;

			}

			public void onSwipeLeft() {

				try {
					Drawable newImage = Drawable.createFromStream(activity.getAssets()
						.open(wallpaperPaths.get(nextimage)), null);
					imageView.setImageDrawable(newImage);
				}
				catch (IOException ignored) {

				}
				newpicnum = nextimage;
				previmage = newpicnum > 0 ? newpicnum - 1 : 0;
				nextimage = newpicnum < maxcountimage - 1 ? newpicnum + 1 : maxcountimage - 1;

			}

			public void onSwipeBottom() {

			}

			public boolean onTouch(View v, MotionEvent event) {

				// Returning the detector's result means an event is consumed only when the
				// detector handles it.
				return gestureDetector.onTouchEvent(event);
			}
		});


		dialogBuilder.setView(dialogView);
		// share to other apps
		dialogBuilder.setPositiveButton("Share", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				@SuppressLint("InlinedApi") Intent shareIntent = new Intent();
				shareIntent.setAction(Intent.ACTION_SEND);
				shareIntent.setType("image/*");

				// This asset-name URI is used only if the copy to outputFile fails. Once the copy
				// is written, the shared URI is the file's.
				Uri uri = Uri.parse("android.resource://" + wallpaperPaths.get(newpicnum));
				File outputFile = null;
				try {
					InputStream in = activity.getAssets().open(wallpaperPaths.get(newpicnum));

					// The file name is fixed, so each share overwrites the previous share.jpg in
					// the root of external storage.
					outputFile = new File(Environment.getExternalStorageDirectory(), "share.jpg");

					OutputStream out = new FileOutputStream(outputFile);

					copyFile(in, out);
					in.close();

					out.flush();
					out.close();
					Toast.makeText(activity, "Image Has been Shared Successfully", Toast.LENGTH_SHORT).show();
				}
				catch (IOException e) {
					e.printStackTrace();
					// Cleared so that the asset-name URI set above is kept.
					outputFile = null;
					Toast.makeText(activity, "Error", Toast.LENGTH_SHORT).show();
				}
				if (null != outputFile) {
					uri = Uri.fromFile(outputFile);
				}
				shareIntent.putExtra(Intent.EXTRA_TITLE,
					"Welcome To My App\r\n" + "www.wallpapers.example");

				shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
				activity.startActivity(Intent.createChooser(shareIntent, "Share Via"));
			}
		});
		// save image to folder on sdcard
		dialogBuilder.setNeutralButton("Save", new DialogInterface.OnClickListener() {
			@TargetApi(Build.VERSION_CODES.M)
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Below M, permissions are granted at install time, so the runtime check runs only
				// from M upward.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
					&& activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
					// The answer arrives later, in the case for request code 2909 in
					// onRequestPermissionsResult, which runs this save once it is granted.
					pendingSave = this;
					// The two permissions are listed in this order, which is why the result
					// handler reads the write permission from index 0.
					activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 2909);
					return;
				}

				InputStream stream = null;
				try {
					stream = activity.getAssets().open(wallpaperPaths.get(newpicnum));

				} catch (IOException e) {

					e.printStackTrace();

				}

				Bitmap Getbitmap = BitmapFactory.decodeStream(stream);
				// If the folder neither exists nor can be created, nothing is written and no
				// message is shown.
				File myDir = new File("/sdcard/" + activity.getString(R.string.app_name));
				boolean isDirectoryCreated = myDir.exists();
				if (!isDirectoryCreated)
					isDirectoryCreated = myDir.mkdirs();
				if (isDirectoryCreated) {

					// The name carries the index, e.g. newpicnum 3 gives "<app name>-3.jpg", so
					// saving the same image again replaces the older file.
					String fileName = activity.getString(R.string.app_name) + "-" + newpicnum +  ".jpg";
					File file = new File(myDir, fileName);
					if (file.exists())
						file.delete();
					boolean succeessfilegenerationwrite = true;
					try {
						FileOutputStream fileWriter = new FileOutputStream(file);
						Getbitmap.compress(Bitmap.CompressFormat.PNG, 100, fileWriter);
						fileWriter.flush();
						fileWriter.close();
					}
					catch (IOException e1) {
						e1.printStackTrace();
						succeessfilegenerationwrite = false;
					}
					if (succeessfilegenerationwrite) {
						Toast.makeText(activity, "Image Has been Saved Successfully", Toast.LENGTH_SHORT).show();
						// The scan makes the new file visible to gallery apps; its callback only
						// logs.
						MediaScannerConnection.scanFile(activity.getApplicationContext(),
							new String[]{file.getAbsolutePath()}, null,
							new MediaScannerConnection.OnScanCompletedListener() {
								public void onScanCompleted(String path, Uri uri) {
									Log.v("grokkingandroid",
										"file " + path + " was scanned seccessfully: "
											+ uri);
								}
							});
					}
					else {
						Toast.makeText(activity, "Error", Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		// set image as wallpaper on your device
		dialogBuilder.setNegativeButton("Set Background ", new DialogInterface.OnClickListener() {


			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The display size in pixels becomes the wallpaper size.
				DisplayMetrics displayMetrics = new DisplayMetrics();
				activity.getWindowManager().getDefaultDisplay()
					.getMetrics(displayMetrics);
				int height = displayMetrics.heightPixels;
				int width = displayMetrics.widthPixels;


				WallpaperManager wallpaperManager = WallpaperManager
					.getInstance(activity);

				try {
					Bitmap bitmap = BitmapFactory.decodeStream(activity.getAssets().open(wallpaperPaths.get(newpicnum)));
					wallpaperManager.suggestDesiredDimensions(width, height);
					// The image is stretched to the exact display size without keeping its aspect
					// ratio, e.g. a 1000x1000 asset becomes 1080x1920 on such a screen.
					wallpaperManager.setBitmap(Bitmap.createScaledBitmap(bitmap, width, height, false));
					Toast.makeText(activity, "Background Has been Changed Successfully", Toast.LENGTH_SHORT).show();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
		dialogBuilder.show();
	}

	/**
	 * Appends "folder/name" for each asset entry and then records the count in maxcountimage; an
	 * IOException leaves the list as it was, and the result is true in every case.
	 */
	private boolean defineimagelistfromfolder(String folderpath) {

		try {
			String[] files = getAssets().list(folderpath);

			if (files.length > 0) {
				for (String s : files)
					wallpaperPaths.add(folderpath + "/" + s);
			}
		}
		catch (IOException ignored) {

		}
		maxcountimage = wallpaperPaths.size();
		return true;
	}

	/**
	 * Copies in 1024-byte chunks until read returns -1; closing both streams is left to the
	 * caller.
	 */
	private static void copyFile(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[1024];

		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		switch (requestCode) {
			case 2909: {
				// The first result belongs to WRITE_EXTERNAL_STORAGE, the first permission in the
				// request. A cancelled request gives no results.
				DialogInterface.OnClickListener save = pendingSave;
				pendingSave = null;
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Log.e("Permission", "Granted");
					if (save != null) {
						// The save listener ignores its dialog and which arguments, so null and 0
						// are enough; with the permission now granted it goes straight to writing
						// the file instead of asking again.
						save.onClick(null, 0);
					}
				} else {
					Log.e("Permission", "Denied");
					Toast.makeText(activity, "Error", Toast.LENGTH_SHORT).show();
				}
				return;
			}
		}
	}

	/**
	 * Static bitmap helpers.
	 */
	public static class BitmapHelper {

		/**
		 * Returns a new bitmap with bmp1's size and config, with bmp2 drawn over it, centred
		 * horizontally and aligned to the top; e.g. a 400-wide base and a 100-wide overlay put the
		 * overlay's left edge at 200 - 50 = 150.
		 */
		public static Bitmap overlayIntoCentre(Bitmap bmp1, Bitmap bmp2) {
			Bitmap bmOverlay = Bitmap.createBitmap(bmp1.getWidth(), bmp1.getHeight(), bmp1.getConfig());
			Canvas canvas = new Canvas(bmOverlay);
			canvas.drawBitmap(bmp1, new Matrix(), null);
			canvas.drawBitmap(bmp2, bmp1.getWidth() / 2 - bmp2.getWidth() / 2, 0, null);
			return bmOverlay;
		}

		/**
		 * ARGB_8888 uses 4 bytes per pixel, so 100x100 takes 40,000 bytes.
		 */
		public static Bitmap createNewBitmap(int width, int height) {
			return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		}
	}
}
