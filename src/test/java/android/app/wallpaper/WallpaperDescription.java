// Test host only: Robolectric 4.18.1's wallpaper shadow names this Android 16 class in its fields,
// and the SDK 35 android-all jar lacks it, so WallpaperManager (read by the widget settings
// screens) cannot load under Robolectric without it. Nothing calls it.
package android.app.wallpaper;

public final class WallpaperDescription {
}
