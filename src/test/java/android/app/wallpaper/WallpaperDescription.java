/*
 * Stands in for the host's android.app.wallpaper.WallpaperDescription, which Robolectric's
 * WallpaperManager shadow names and SDK 35's android-all lacks. Only its name is needed.
 */
package android.app.wallpaper;

/**
 * Has only the implicit public no-argument constructor and cannot be subclassed.
 */
public final class WallpaperDescription {
}
