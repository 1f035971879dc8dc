/*
 * Returns the wallpaper bitmap directly when the drawable already holds one; any other drawable is
 * drawn into a new ARGB_8888 bitmap at its intrinsic size.
 */
package com.nortetia.flyme.common.base;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * The current home wallpaper as a bitmap.
 */
public class WallpaperHelper {

    public static Bitmap getWallpaperBitmap(Context context) {
        Drawable drawable = WallpaperManager.getInstance(context).getDrawable();
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Drawables without an intrinsic size report -1, so both sizes are clamped to at least 1
        // pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()),
                Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }
}
