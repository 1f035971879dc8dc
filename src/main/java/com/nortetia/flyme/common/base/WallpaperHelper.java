package com.nortetia.flyme.common.base;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * The home screen wallpaper as a bitmap.
 */
public class WallpaperHelper {

    /**
     * A live or colour wallpaper is drawn into a bitmap of its own size (at least 1 x 1).
     */
    public static Bitmap getWallpaperBitmap(Context context) {
        Drawable drawable = WallpaperManager.getInstance(context).getDrawable();
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()),
                Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }
}
