package android.app.wallpaper;

/**
 * Robolectric 4.18.1's wallpaper shadow names this class of SDK 36, which SDK 35 lacks, so
 * WallpaperManager could not load in tests; this empty class lets the shadow load. The game never
 * uses it.
 */
public final class WallpaperDescription {
}
