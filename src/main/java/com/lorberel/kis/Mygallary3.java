/*
 * Shows every image in an asset folder as a grid, and opens a tapped image in a dialog that can be
 * swiped through and that can share it, save it to storage or set it as the wallpaper. onCreate
 * fills a static list of asset paths and builds the grid adapter, then adds the fragment that puts
 * that adapter on the grid and adds a banner ad. A grid tap calls alertbox, which keeps the shown
 * index and its neighbours in static fields that the swipe handlers and all three buttons read.
 * The static activity reference must be set before the fragment builds its view, because alertbox
 * and the banner both use it. Saving on Android M and later may first ask for storage permission,
 * and onRequestPermissionsResult then runs the same Save handler again.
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

public class Mygallary3 extends AppCompatActivity {
    /**
     * Asset folder name taken from a string resource; every path in wallpaperPaths starts with it.
     */
    private static String cardtypename3 = "";
    /**
     * Index that a left swipe loads next, clamped to the last index.
     */
    private static int nextimage;
    /**
     * Index that a right swipe loads next, clamped to 0.
     */
    private static int previmage = -1;
    /**
     * Index of the image now shown in the dialog; Share, Save and Set Background all act on it, so
     * after a swipe they use the swiped-to image.
     */
    private static int newpicnum = 1;
    /**
     * Number of loaded paths; while it is still 0, onCreate reads the asset folder again.
     */
    private static int maxcountimage = 0;
    ShareActionProvider mShareActionProvider;
    /**
     * Asset-relative paths such as "folder/name", in the order AssetManager.list returns them; a
     * grid position and newpicnum are both indexes into this list.
     */
    private static ArrayList<String> wallpaperPaths = new ArrayList<String>();
    /**
     * Banner created by the fragment.
     */
    private static AdView adView;
    // The Save click that waits for the storage permission answer.
    private static DialogInterface.OnClickListener pendingSave;
    private static Activity activity;

    private static ImageAdapter gridViewAdapter;
    public static final String PREFS_NAME = "MyPrefsFile";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Kept in a static field so the static alertbox and the fragment can reach this activity;
        // it must be set before the fragment below builds its view, and onDestroy clears it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myg);
        activity = this;

        // The adapter has to exist before the fragment below reads gridViewAdapter in
        // onCreateView.
        gridViewAdapter = new ImageAdapter(this);
        cardtypename3 = getResources().getString(R.string.cardtypename3);
        // The list is static and defineimagelistfromfolder only appends to it, so this check stops
        // a recreated activity in the same process from adding every path a second time.
        if (maxcountimage < 1) {
            defineimagelistfromfolder(cardtypename3);
        }
        // On recreation the fragment manager restores the fragment it already had, so adding one
        // here too would stack a second grid.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new PlaceholderFragment())
                    .commit();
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

    /**
     * Opens the viewer for this grid position. previmage and nextimage are clamped to the list
     * ends; with 10 images, position 0 gives prev 0 and next 1, and position 9 gives prev 8 and
     * next 9. A swipe at either end therefore reloads the same image.
     */
    public static void alertbox(final int position) {
        newpicnum = position;
        previmage = newpicnum > 0 ? newpicnum - 1 : 0;
        nextimage = newpicnum < maxcountimage - 1 ? newpicnum + 1 : maxcountimage - 1;
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        LayoutInflater inflater = LayoutInflater.from(activity);
        View alertDialogView = inflater.inflate(R.layout.alertbox, null);
        // The image comes from the app's own TouchImageView type, so the layout's view must be
        // that class.
        final TouchImageView imageView = alertDialogView.findViewById(R.id.imageViewTemp);
        //get actual image from position
        try {
            // If the asset can't be opened, the viewer stays empty and the dialog still opens with
            // its buttons.
            InputStream ims = activity.getAssets().open(wallpaperPaths.get(position));
            Drawable d = Drawable.createFromStream(ims, null);
            imageView.setImageDrawable(d);
        } catch (IOException e) {
        }
        imageView.setOnTouchListener(new OnSwipeTouchListener(activity) {
            public boolean onTouch(View v, MotionEvent event) {
                // Every touch goes to the listener's gestureDetector, which calls the swipe
                // methods below.
                return gestureDetector.onTouchEvent(event);
            }

            public void onSwipeRight() {
                try {
                    // Right swipe steps back one image; at index 0 previmage is also 0, so the
                    // same image is loaded again.
                    InputStream ims = activity.getAssets().open(wallpaperPaths.get(previmage));
                    Drawable d = Drawable.createFromStream(ims, null);
                    imageView.setImageDrawable(d);
                } catch (IOException e) {
                }
                // Neighbours are worked out again from the new index with the same clamping; with
                // 10 images at index 1, a right swipe shows 0, and then prev is 0 and next is 1.
                newpicnum = previmage;
                previmage = newpicnum > 0 ? newpicnum - 1 : 0;
                nextimage = newpicnum < maxcountimage - 1 ? newpicnum + 1 : maxcountimage - 1;
            }

            public void onSwipeLeft() {
                try {
                    // Left swipe steps forward one image; at the last index nextimage equals it,
                    // so nothing changes.
                    InputStream ims = activity.getAssets().open(wallpaperPaths.get(nextimage));
                    Drawable d = Drawable.createFromStream(ims, null);
                    imageView.setImageDrawable(d);
                } catch (IOException e) {
                }
                newpicnum = nextimage;
                previmage = newpicnum > 0 ? newpicnum - 1 : 0;
                nextimage = newpicnum < maxcountimage - 1 ? newpicnum + 1 : maxcountimage - 1;
            }

            public void onSwipeTop() {
            }

            public void onSwipeBottom() {

            }

        });
        alertDialog.setView(alertDialogView);
        alertDialog.setPositiveButton("Share", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("image/*");
                // Used only if the copy fails, since filePath is then set back to null.
                Uri assetUri = Uri.parse("android.resource://" + wallpaperPaths.get(newpicnum));
                Uri uri = null;
                File filePath = null;
                try {
                    InputStream ims = activity.getAssets().open(wallpaperPaths.get(newpicnum));
                    // The asset is copied to share.jpg at the root of external storage, and each
                    // share overwrites that file.
                    filePath = new File(Environment.getExternalStorageDirectory(),
                            "share.jpg");
                    FileOutputStream os = new FileOutputStream(filePath);
                    copyFile(ims, os);
                    ims.close();
                    os.flush();
                    os.close();
                    // The success toast appears as soon as the copy ends, before the user has
                    // picked a target in the chooser.
                    Toast.makeText(activity,
                            "Image Has been Shared Successfully", Toast.LENGTH_SHORT)
                            .show();
                } catch (IOException e) {
                    e.printStackTrace();
                    filePath = null;
                    Toast.makeText(activity, "Error", Toast.LENGTH_SHORT).show();
                }
                
                if (filePath != null) {
                    // A file URI to the copy goes out as EXTRA_STREAM.
                    uri = Uri.fromFile(filePath);
                } else {
                    uri=assetUri;
                }
                sendIntent.putExtra(Intent.EXTRA_TITLE, "Welcome To My App\r\nwww.myapp.example");
                sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
                activity.startActivity(Intent.createChooser(sendIntent, "Share Via"));
            }
        });
        alertDialog.setNeutralButton("Save", new DialogInterface.OnClickListener() {
            @TargetApi(Build.VERSION_CODES.M)
            public void onClick(DialogInterface dialog, int which) {


                // The request does not block, so the save stops here and
                // onRequestPermissionsResult runs it again once the user grants the permission.
                // Request code 2909 must match the check there.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        && activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // The listener keeps a reference to itself so it can be run again after the
                    // permission answer arrives.
                    pendingSave = this;
                    activity.requestPermissions(
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 2909);
                    return;
                }

                /*Saving to external storeage*/

                InputStream ims = null;
                try {
                    ims = activity.getAssets().open(wallpaperPaths.get(newpicnum));
                } catch (IOException e1) {
                    e1.printStackTrace();
                }

                // The whole asset is decoded into one Bitmap before it is written.
                Bitmap bmp = BitmapFactory.decodeStream(ims);
                // The target folder sits under /sdcard and is named after the app_name string.
                File path = new File("/sdcard/" + activity.getString(R.string.app_name));
                boolean isDirectoryCreated = path.exists();
                if (!isDirectoryCreated) {
                    // If the folder is missing and mkdirs fails, the rest is skipped and the
                    // handler ends without a toast.
                    isDirectoryCreated = path.mkdirs();
                }


                if (isDirectoryCreated) {
                    // File name is the app name, a dash and the index; for index 3 that gives
                    // "<app_name>-3.jpg".
                    path = new File(path, activity.getString(R.string.app_name) + "-" + newpicnum + ".jpg");

                    if (path.exists()) {
                        // An earlier save of the same index is deleted first, so saving again
                        // replaces it.
                        path.delete();
                    }
                    boolean saved = false;
                    try {

                        FileOutputStream out = new FileOutputStream(path);
                        // Encoded as PNG, which is lossless, so the quality value of 100 has no
                        // effect.
                        bmp.compress(Bitmap.CompressFormat.PNG, 100, out);

                        out.flush();
                        out.close();
                        // saved becomes true only if compress, flush and close all ran without an
                        // IOException.
                        saved = true;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    if (saved) {

                        Toast.makeText(activity, "Image Has been Saved Successfully", Toast.LENGTH_SHORT).show();

                        // The media scanner is told about the new file so gallery apps can list
                        // it; the callback only writes a log line.
                        MediaScannerConnection.scanFile(activity.getApplicationContext(),
                                new String[]{path.getAbsolutePath()},
                                null,
                                new MediaScannerConnection.OnScanCompletedListener() {
                                    @Override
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
        alertDialog.setNegativeButton("Set Background ", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                DisplayMetrics displaymetrics = new DisplayMetrics();
                activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                // Screen size in pixels, used as the wallpaper size.
                int height = displaymetrics.heightPixels;
                int width = displaymetrics.widthPixels;

                WallpaperManager myWallpaperManager = WallpaperManager
                        .getInstance(activity);
                try {
                    Bitmap bitmap = BitmapFactory
                            .decodeStream(activity.getAssets().open(wallpaperPaths.get(newpicnum)));
                    myWallpaperManager.suggestDesiredDimensions(width, height);
                    // The image is stretched to exactly the screen size without keeping its aspect
                    // ratio; on a 1080x1920 screen a 1000x1000 asset becomes 1080x1920.
                    myWallpaperManager.setBitmap(Bitmap.createScaledBitmap(bitmap, width, height, false));
                    Toast.makeText(activity,
                            "Background Has been Changed Successfully", Toast.LENGTH_SHORT)
                            .show();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        });
        alertDialog.show();
    }

    /**
     * Appends a "dir/file" entry for each asset in dirname and does not clear the list first; an
     * empty or unreadable folder adds nothing. maxcountimage is then set to the list's full size,
     * and the method always returns true.
     */
    private boolean defineimagelistfromfolder(String dirname) {
        try {

            String[] filenamelist = getAssets().list(dirname);

            if (filenamelist.length > 0) {
                for (String f : filenamelist) {
                    wallpaperPaths.add(dirname + "/" + f);
                }
            }
        } catch (IOException ignored) {
        }


        maxcountimage = wallpaperPaths.size();
        return true;
    }

    /**
     * Grid adapter over wallpaperPaths; each cell shows the decoded asset at its position.
     */
    protected class ImageAdapter extends BaseAdapter {
        private Context mContext;

        public ImageAdapter(Context c) {
            mContext = c;
        }

        public int getCount() {
            return wallpaperPaths.size();
        }

        /**
         * No item object or id is given, so a grid click works only from its position.
         */
        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imageView;
            // Recycled cells are reused as they are; new ones fill the cell's width, are 300 px
            // tall with 5 px padding, and FIT_XY stretches the image to fill them.
            if (convertView == null) {
                imageView = new ImageView(mContext);
                imageView.setLayoutParams(new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.MATCH_PARENT, 300));
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                imageView.setPadding(5, 5, 5, 5);
            } else {
                imageView = (ImageView) convertView;
            }
            //get actual image from position
            try {
                // The asset is read and decoded again each time a cell is bound.
                InputStream ims = getAssets().open(wallpaperPaths.get(position));
                Drawable d = Drawable.createFromStream(ims, null);
                imageView.setImageDrawable(d);
            } catch (IOException e) {
            }
            return imageView;
        }

    }


    /**
     * Copies in 1 KB chunks until read returns -1 at end of stream; the caller must close both
     * streams.
     */
    private static void copyFile(InputStream in, OutputStream out)
            throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    public static class BitmapHelper {
        /**
         * Returns a new bitmap with the base's size and config, draws the base at the origin, and
         * draws the overlay at the top edge, centred across; a 400 px base and a 100 px overlay
         * put the overlay at x = 200 - 50 = 150.
         */
        public static Bitmap overlayIntoCentre(Bitmap bmpImg, Bitmap bmpImgOverlay) {
            Bitmap bmOverlay = Bitmap.createBitmap(bmpImg.getWidth(), bmpImg.getHeight(), bmpImg.getConfig());
            Canvas canvas = new Canvas(bmOverlay);
            canvas.drawBitmap(bmpImg, new Matrix(), null);
            canvas.drawBitmap(bmpImgOverlay, (bmpImg.getWidth() / 2) - (bmpImgOverlay.getWidth() / 2), 0, null);
            return bmOverlay;
        }

        public static Bitmap createNewBitmap(int width, int height) {
            // ARGB_8888 stores 4 bytes per pixel, so 100x100 takes 40,000 bytes.
            return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 2909) {
            // The pending Save is taken and cleared before the result is checked, so neither a
            // grant nor a denial leaves an old listener to be run later.
            DialogInterface.OnClickListener save = pendingSave;
            pendingSave = null;
            // Only the first result, the write permission, decides; an empty array, as when the
            // request is cancelled, counts as denied.
            boolean permissionAccepted = grantResults.length > 0
                    && (grantResults[0] == PackageManager.PERMISSION_GRANTED);
            if (permissionAccepted) {
                Log.e("Permission", "Granted");
                if (save != null) {
                    // The Save handler ignores both of its arguments, so null and 0 are enough; on
                    // this second run its permission check passes and the image is saved.
                    save.onClick(null, 0);
                }
            } else {
                Log.e("Permission", "Denied");
                Toast.makeText(activity, "Error", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {


        /**
         * The framework recreates fragments through a public no-argument constructor, so it must
         * stay.
         */
        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_mygallary, container, false);
            GridView gridView = rootView.findViewById(R.id.gridView1);


            // The application object is cast to Analytic, so the app's Application class must be
            // that type; one screen-view hit named after the app is sent each time the view is
            // built.
            Tracker mTracker = ((Analytic)getActivity().getApplication()).getTracker(Analytic.TrackerName.APP_TRACKER);
            mTracker.enableAdvertisingIdCollection(true);
            mTracker.setScreenName(getString(R.string.app_name));
            mTracker.send(new HitBuilders.AppViewBuilder().build());

            // Uses the static adapter built in onCreate, which must already be set.
            gridView.setAdapter(gridViewAdapter);
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position,
                                        long arg) {
                    alertbox(position);
                }
            });

            // The banner is built with the static activity and appended to the bannarlayout
            // container before the ad request is sent.
            adView = new AdView(activity);
            adView.setAdUnitId(getResources().getString(R.string.adomobidbannar));
            adView.setAdSize(AdSize.BANNER);
            LinearLayout llayout = rootView.findViewById(R.id.bannarlayout);
            llayout.addView(adView);

            // Create an ad request.
            AdRequest adRequest = new AdRequest.Builder()
                    .build();

            // Start loading the ad in the background.
            adView.loadAd(adRequest);
            return rootView;
        }
    }
}
