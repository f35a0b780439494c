/*
 * Shows a grid of images listed from an asset folder named by a string resource, and tapping one
 * opens a preview dialog where swipes step through its neighbours and buttons share it, save it to
 * storage or set it as the wallpaper. Almost all state is static, so it is shared by every
 * instance of the activity for the life of the process. onCreate fills the path list once and
 * creates the adapter, the fragment binds that adapter and a banner ad to its layout, and alertbox
 * with its listeners reads and moves the current index. When storage permission is missing, a save
 * waits in pendingSave until onRequestPermissionsResult runs it.
 */
package com.lorberel.kis;

import android.Manifest;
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
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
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

public class Mygallary2 extends AppCompatActivity {

    private static int newpicnum = 1;
    /**
     * Asset-relative paths of every image in the folder, in the order the asset listing gave them;
     * grid positions and dialog indexes are indexes into this list.
     */
    private static ArrayList<String> wallpaperPaths = new ArrayList<String>();
    private static ImageAdapter gridViewAdapter;
    /**
     * newpicnum, previmage and nextimage together track the image shown in the dialog and its two
     * neighbours, each kept inside 0 to maxcountimage - 1 by alertbox and the swipe handlers.
     */
    private static int previmage = -1;
    private static Activity activity;
    private static int nextimage;
    /**
     * Number of entries in wallpaperPaths once it is filled; while it stays below 1, onCreate
     * lists the folder again.
     */
    private static int maxcountimage = 0;
    private static String cardtypename2 = "";
    public static final String PREFS_NAME = "MyPrefsFile";
    ShareActionProvider mShareActionProvider;
    private static AdView adView;
    // The Save click that waits for the storage permission answer.
    private static DialogInterface.OnClickListener pendingSave;

    /**
     * getItem and getItemId return placeholders. Clicks use only the position, which indexes
     * wallpaperPaths.
     */
    protected class ImageAdapter extends BaseAdapter {
        private Context mContext;

        public ImageAdapter(Context c) {
            mContext = c;
        }

        /**
         * The grid shows one cell per listed path, so an empty asset folder gives an empty grid.
         */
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
        public View getView(final int position, View convertView, ViewGroup parent) {
            ImageView imageView;
            // A recycled cell keeps the size, scale type and padding set on first creation, so
            // only its image is replaced below. Each new cell fills the row width at 300 pixels
            // high and stretches the image to fit.
            if (convertView == null) { // if it's not recycled, initialize some
                // attributes
                imageView = new ImageView(mContext);
                imageView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        300));
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                imageView.setPadding(5, 5, 5, 5);
            } else {
                imageView = (ImageView) convertView;
            }
            try {
                // The image is opened and decoded from assets on every bind, including rebinds of
                // recycled cells while scrolling; if the asset cannot be opened, the cell keeps
                // whatever image it held before.
                Drawable d = Drawable.createFromStream(getAssets().open(wallpaperPaths.get(position)), null);
                imageView.setImageDrawable(d);
            } catch (IOException ex) {

            }
            return imageView;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myg);
        // The static fragment and alertbox reach the activity through this field, so it must be
        // set before the fragment builds its view. Each onCreate overwrites it, and onDestroy
        // clears it.
        activity = this;
        gridViewAdapter = new ImageAdapter(this);
        cardtypename2 = getResources().getString(R.string.cardtypename2);
        // Because wallpaperPaths is static and outlives the activity, listing again after a
        // rotation would append every path a second time; this guard lets only the first
        // successful listing fill it.
        if (Mygallary2.maxcountimage < 1) {
            defineimagelistfromfolder(cardtypename2);
        }

        // After a configuration change the fragment manager restores the existing fragment itself,
        // so adding one here as well would put a second grid in the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new PlaceholderFragment()).commit();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Lets go of this activity, unless a newer one has already taken its place.
        if (activity == this) {
            activity = null;
            gridViewAdapter = null;
            adView = null;
        }
    }

    public static class PlaceholderFragment extends Fragment {

        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_mygallary, container, false);
            GridView gridView = rootView.findViewById(R.id.gridView1);

            // The application object must be an Analytic, or this cast throws; one app-view hit is
            // sent each time the fragment builds its view.
            Tracker t = ((Analytic) this.getActivity().getApplication()).getTracker(Analytic.TrackerName.APP_TRACKER);
            t.enableAdvertisingIdCollection(true);
            t.setScreenName(getString(R.string.app_name));
            t.send(new HitBuilders.AppViewBuilder().build());

            // The grid uses the shared static adapter created in the activity's onCreate, so that
            // adapter must exist before this view is built.
            gridView.setAdapter(gridViewAdapter);

            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View v,
                                        int position, long id) {
                    // The grid position is passed straight on as the index into wallpaperPaths.
                    Mygallary2.alertbox(position);
                }
            });
            // A new banner is created and stored on each view build, replacing any earlier one in
            // the static field. It uses the static activity as its context and goes into the
            // bannarlayout container of the fragment layout.
            Mygallary2.adView = new AdView(Mygallary2.activity);
            adView.setAdUnitId(getResources().getString(R.string.adomobidbannar));
            adView.setAdSize(AdSize.BANNER);
            LinearLayout myLayout = rootView.findViewById(R.id.bannarlayout);
            myLayout.addView(adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            // Start loading the ad in the background.
            adView.loadAd(adRequest);

            return rootView;
        }
    }

    /**
     * This opens the preview dialog for a grid position, with swipe navigation and Share, Save and
     * Set Background buttons. The position indexes wallpaperPaths.
     */
    public static void alertbox(final int position) {
        newpicnum = position;
        // The neighbour indexes are kept for the swipe handlers. For example, position 3 gives
        // previmage 2 and nextimage 4, and position 0 keeps previmage at 0.
        previmage = (newpicnum > 0) ? (newpicnum - 1) : 0;
        // At the end of the list the next index stays on the last item; with five images, position
        // 4 gives nextimage 4, so swiping left there reloads the same picture.
        nextimage = (newpicnum < (maxcountimage - 1)) ? (newpicnum + 1) : maxcountimage - 1;

        AlertDialog.Builder alertbuilder = new AlertDialog.Builder(activity);
        View viewInflated = LayoutInflater.from(activity).inflate(R.layout.alertbox, null);
        // The alertbox layout must hold a TouchImageView under this id, or this line throws.
        final TouchImageView imageView = viewInflated.findViewById(R.id.imageViewTemp);
        try {
            Drawable d = Drawable.createFromStream(activity.getAssets().open(wallpaperPaths.get(position)), null);
            imageView.setImageDrawable(d);
        } catch (IOException ex) {

        }

        // The swipe handlers change the shared index fields, so Share, Save and Set Background act
        // on whichever picture is shown when they are pressed, not on the one that was tapped.
        imageView.setOnTouchListener(new OnSwipeTouchListener(activity) {
            public void onSwipeTop() {

            }

            // A right swipe shows the previous image; at index 0 previmage is also 0, so the first
            // picture is simply loaded again.
            public void onSwipeRight() {
                try {
                    Drawable d = Drawable.createFromStream(activity.getAssets().open(wallpaperPaths.get(previmage)), null);
                    imageView.setImageDrawable(d);
                } catch (IOException ex) {

                }
                // The indexes move only after the new image is set, and they move even when the
                // asset failed to open, so the buttons then refer to the new index while the old
                // picture is still shown.
                newpicnum = previmage;
                previmage = (newpicnum > 0) ? (newpicnum - 1) : 0;
                nextimage = (newpicnum < (maxcountimage - 1)) ? (newpicnum + 1) : maxcountimage - 1;

            }

            public void onSwipeLeft() {
                try {
                    Drawable d = Drawable.createFromStream(activity.getAssets().open(wallpaperPaths.get(nextimage)), null);
                    imageView.setImageDrawable(d);
                } catch (IOException ex) {

                }
                newpicnum = nextimage;
                previmage = (newpicnum > 0) ? (newpicnum - 1) : 0;
                nextimage = (newpicnum < (maxcountimage - 1)) ? (newpicnum + 1) : maxcountimage - 1;

            }

            public void onSwipeBottom() {

            }

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });
        alertbuilder.setView(viewInflated);

        alertbuilder.setPositiveButton("Share",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        Intent share = new Intent();
                        share.setAction(Intent.ACTION_SEND);
                        share.setType("image/*");
                        File outputFile = null;
                        // Fallback URI built from the asset path, used only when the copy below
                        // fails.
                        Uri imageuri = Uri.parse("android.resource://" + wallpaperPaths.get(newpicnum));
                        try {
                            InputStream in = activity.getAssets().open(wallpaperPaths.get(newpicnum));
                            // The copy always goes to share.jpg in the root of external storage,
                            // so each share overwrites the previous file.
                            outputFile = new File(Environment.getExternalStorageDirectory(), "share.jpg");
                            OutputStream out = new FileOutputStream(outputFile);
                            // The asset bytes are copied unchanged, without decoding, so the
                            // shared file keeps the asset's own format.
                            copyFile(in, out);
                            in.close();
                            out.flush();
                            out.close();
                            Toast.makeText(activity, "Image Has been Shared Successfully", Toast.LENGTH_SHORT).show();
                        } catch (IOException e) {
                            e.printStackTrace();
                            outputFile = null;
                            Toast.makeText(activity, "Error", Toast.LENGTH_SHORT).show();
                        }
                        // The asset URI is used only when the copy failed, because outputFile is
                        // then null.
                        Uri uri = (outputFile != null) ? Uri.fromFile(outputFile) : imageuri;

                        share.putExtra(Intent.EXTRA_TITLE, "Welcome To My App\r\nwww.sampleapp.example");
                        share.putExtra(Intent.EXTRA_STREAM, uri);
                        activity.startActivity(Intent.createChooser(share, "Share Via"));

                    }
                });

        alertbuilder.setNeutralButton("Save",
                new DialogInterface.OnClickListener() {
                    @TargetApi(Build.VERSION_CODES.M)
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // On API levels below M the permission is granted at install time, so the
                        // check is skipped and the save runs at once.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                                && activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            // Request code 2909 is the one handled in onRequestPermissionsResult.
                            // The answer arrives later, and that handler runs this save again once
                            // the permission is granted.
                            pendingSave = this;
                            activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 2909);
                            return;
                        }
                        InputStream inputStream = null;
                        try {
                            // If the asset cannot be opened, inputStream stays null and is handed
                            // to decodeStream as it is.
                            inputStream = activity.getAssets().open(wallpaperPaths.get(newpicnum));
                        } catch (IOException e2) {
                            e2.printStackTrace();
                        }
                        Bitmap bm = BitmapFactory.decodeStream(inputStream);

                        // Images are saved to a folder named after the app under /sdcard; mkdirs
                        // runs only if that folder is missing, and a failed mkdirs ends the save
                        // with no message.
                        File appFolder = new File("/sdcard/" + activity.getString(R.string.app_name));
                        boolean success = true;
                        if (!appFolder.exists()) {
                            success = appFolder.mkdirs();
                        }
                        if (success) {
                            // The name comes from the index, so position 4 becomes "<app
                            // name>-4.jpg", and saving the same picture again replaces the earlier
                            // file.
                            String fname = activity.getString(R.string.app_name) + "-" + newpicnum + ".jpg";
                            File file = new File(appFolder, fname);
                            if (file.exists())
                                file.delete();
                            boolean writetomemory = true;
                            try {
                                FileOutputStream out = new FileOutputStream(file);
                                // The decoded bitmap is encoded as PNG whatever the file extension
                                // says; PNG is lossless, so the quality argument of 100 has no
                                // effect.
                                bm.compress(Bitmap.CompressFormat.PNG, 100, out);
                                out.flush();
                                out.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                                writetomemory = false;
                            }

                            if (writetomemory) {
                                Toast.makeText(activity, "Image Has been Saved Successfully", Toast.LENGTH_SHORT).show();
                                // The media scanner is told about the new file so gallery apps can
                                // list it; the callback only logs the path and URI it returns.
                                MediaScannerConnection.scanFile(activity.getApplicationContext(),
                                        new String[]{file.getAbsolutePath()}, null,
                                        new MediaScannerConnection.OnScanCompletedListener() {
                                            public void onScanCompleted(String path, Uri uri) {
                                                Log.v("grokkingandroid",
                                                        "file " + path + " was scanned seccessfully: " + uri);
                                            }
                                        });
                            } else {
                                Toast.makeText(activity, "Error", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });

        alertbuilder.setNegativeButton("Set Background ",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        // Screen size in pixels, read from the default display of the activity's
                        // window.
                        DisplayMetrics metrics = new DisplayMetrics();
                        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
                        int screenHeight = metrics.heightPixels;
                        int screenWidth = metrics.widthPixels;
                        WallpaperManager wpm = WallpaperManager.getInstance(activity);
                        try {
                            InputStream ins = activity.getAssets().open(wallpaperPaths.get(newpicnum));
                            Bitmap bitmap = BitmapFactory.decodeStream(ins);
                            wpm.suggestDesiredDimensions(screenWidth, screenHeight);
                            // The image is scaled to exactly the screen size without keeping its
                            // aspect ratio and without filtering, so a 1000x1500 picture on a
                            // 1080x1920 screen is stretched to 1080x1920.
                            wpm.setBitmap(Bitmap.createScaledBitmap(bitmap, screenWidth,
                                    screenHeight, false));
                            Toast.makeText(activity, "Background Has been Changed Successfully", Toast.LENGTH_SHORT).show();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                });

        alertbuilder.show();

    }

    public static class BitmapHelper {
        public static Bitmap overlayIntoCentre(Bitmap asset, Bitmap overlay) {
            // The result has the asset's width, height and pixel config, with the asset drawn
            // unchanged first and the overlay drawn on top of it.
            Bitmap result = Bitmap.createBitmap(asset.getWidth(), asset.getHeight(), asset.getConfig());
            Canvas canvas = new Canvas(result);
            canvas.drawBitmap(asset, new Matrix(), null);
            // The overlay is centred across and aligned to the top edge; an 800-pixel-wide asset
            // with a 200-pixel overlay gives x = 400 - 100 = 300, using integer division.
            canvas.drawBitmap(overlay, asset.getWidth() / 2 - overlay.getWidth() / 2, 0, null);
            return result;
        }

        public static Bitmap createNewBitmap(int width, int height) {
            // ARGB_8888 stores four bytes per pixel, so 1080x1920 needs about 8.3 MB.
            return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
    }

    private boolean defineimagelistfromfolder(String folderpath) {
        try {
            // Lists the entries directly inside the asset folder; if listing fails the list stays
            // empty and maxcountimage stays 0.
            String[] files = getAssets().list(folderpath);
            if (files.length > 0) {
                for (String s : files) {
                    // Each entry is joined to the folder name, so folder f and entry x.png give
                    // f/x.png, the form that getAssets().open takes.
                    wallpaperPaths.add(folderpath + "/" + s);
                }
            }
        } catch (IOException e) {
        }
        // Set from the list size even when listing failed, so a 0 here makes the next onCreate try
        // again.
        Mygallary2.maxcountimage = wallpaperPaths.size();
        return true;
    }

    private static void copyFile(InputStream in, OutputStream out) throws IOException {
        // Copies in chunks of up to 1024 bytes until read returns -1; neither stream is closed
        // here, so the caller must close both.
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 2909:
                // The waiting save is taken and cleared before the result is checked, so a later
                // answer can never run the same save twice.
                DialogInterface.OnClickListener save = pendingSave;
                pendingSave = null;
                // Only the first result is checked, which belongs to WRITE_EXTERNAL_STORAGE
                // because it was listed first in the request.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.e("Permission", "Granted");
                    if (save != null) {
                        // The save listener never reads its dialog or button arguments, so null
                        // and 0 are enough to run it again, now with the permission granted.
                        save.onClick(null, 0);
                    }
                } else {
                    Log.e("Permission", "Denied");
                    Toast.makeText(activity, "Error", Toast.LENGTH_SHORT).show();
                }
        }
    }
}
