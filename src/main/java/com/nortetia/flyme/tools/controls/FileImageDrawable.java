/*
 * Draws one of two image files, choosing landscape or portrait by whether the current bounds are
 * wider than tall. Every draw call runs updateDrawable first. It decodes a file only when the
 * orientation changes or nothing is loaded, samples the image toward the screen size, and wraps it
 * in a BitmapDrawable that does the actual drawing.
 */
package com.nortetia.flyme.tools.controls;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.nortetia.flyme.common.utils.BitmapUtils;

import java.io.File;

public class FileImageDrawable extends Drawable {
    private Resources resources;

    private File portraitFile;
    private File landscapeFile;
    private boolean landscape = false;
    private int alpha = 255;
    private Bitmap bitmap;
    private BitmapDrawable drawable;
    /**
     * Screen size is read once at construction and used only as the decode target.
     */
    private int screenWidth;
    private int screenHeight;

    public FileImageDrawable(Resources resources) {
        this.resources = resources;
        screenWidth = this.resources.getDisplayMetrics().widthPixels;
        screenHeight = this.resources.getDisplayMetrics().heightPixels;
    }

    private void updateDrawable() {
        // Square or empty bounds count as portrait.
        boolean landscape = getBounds().width() > getBounds().height();
        if (landscape != this.landscape || drawable == null) {
            this.landscape = landscape;
            File imageFile = this.landscape ? landscapeFile : portraitFile;
            if (imageFile != null && imageFile.exists()) {
                // Target dimensions are swapped in landscape. With widthPixels 1080 and
                // heightPixels 1920 at construction, a landscape decode targets 1920 by 1080.
                bitmap = BitmapUtils.decodeSampledBitmap(imageFile, landscape ?  screenHeight : screenWidth,
                        landscape ?  screenWidth : screenHeight);
                drawable = new BitmapDrawable(resources, bitmap);
                // Bounds and alpha are applied only when a bitmap is loaded, so later changes
                // reach the image only after the next reload.
                drawable.setBounds(getBounds());
                drawable.setAlpha(alpha);
            } else {
                // When the chosen file is absent, the previous bitmap is recycled and the drawable
                // cleared, so draw paints nothing.
                if (bitmap != null) {
                    bitmap.recycle();
                }
                drawable = null;
            }
        }
    }

    @Override
    public void draw(Canvas canvas) {
        updateDrawable();
        if (drawable != null) {
            drawable.draw(canvas);
        }
    }

    public void setLandscapeFile(File landscapeFile) {
        this.landscapeFile = landscapeFile;
    }

    @Override
    public int getOpacity() {
        // 0 is the value of PixelFormat.UNKNOWN.
        return 0;
    }

    public void setPortraitFile(File portraitFile) {
        this.portraitFile = portraitFile;
    }

    @Override
    public void setColorFilter(ColorFilter cf) {

    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }
}
