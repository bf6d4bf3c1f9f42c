/*
 * Stand-in for a host class, not part of the launcher: Robolectric 4.18.1's ShadowWallpaperManager
 * names this Android 16 class, which android-all 15 lacks, so WallpaperManager could not initialise
 * under SDK 35 without it. Compiled with the tests only.
 */
package android.app.wallpaper;

public final class WallpaperDescription {
}
