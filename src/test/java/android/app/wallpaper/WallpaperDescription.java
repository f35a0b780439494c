package android.app.wallpaper;

/**
 * Works around the test host: Robolectric 4.18.1's wallpaper shadow names this class, which
 * Android SDK 35 lacks, so without it any WallpaperManager use fails with NoClassDefFoundError.
 */
public class WallpaperDescription {
}
