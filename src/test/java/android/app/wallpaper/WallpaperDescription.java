package android.app.wallpaper;

/**
 * Robolectric 4.18.1's wallpaper shadow names this class of API 36, which SDK 35's android-all
 * lacks, so WallpaperManager could not load in the tests. The shadow only needs the name.
 */
public final class WallpaperDescription {
}
