/*
 * Builds Drawables either from resource ids looked up by name or by decoding an image file with
 * density scaling. loadDrawable opens the file and passes the stream to decodeDrawable, using the
 * path without its extension as the source name. It closes the stream afterwards. The name-based
 * helpers default to the "android" package.
 */
package com.nortetia.flyme.common.utils;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import com.nortetia.flyme.common.base.BaseUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class DrawableLoader extends BaseUtils {

    public static Drawable getDrawable(Resources resources, String name) {
        return getDrawableFromPackage(resources, name, "android");
    }

    /**
     * Returns null when pkg has no drawable with this name or when the lookup throws anything.
     */
    public static Drawable getDrawableFromPackage(Resources resources, String name, String pkg) {
        try {
            int resId = resources.getIdentifier(name, "drawable", pkg);
            if (resId != 0)
                return resources.getDrawable(resId);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    public static Drawable loadDrawable(File file, Resources res) {
        return loadDrawable(file, res, -1);
    }

    /**
     * A density of -1 or 0 means no scaling. A missing file is logged and yields null without any
     * decoding.
     */
    public static Drawable loadDrawable(File file, Resources res, int density) {

        InputStream is = null;
        try {
            is = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        if (is == null) return null;

        Drawable result = null;
        // The finally block closes the stream even when decoding throws; that exception still
        // propagates to the caller.
        try {
            result = decodeDrawable(is, res, density, FileUtils.stripExtension(file.getAbsolutePath()));
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return result;

    }

    public static Drawable decodeDrawable(InputStream resourceInputStream, Resources res, int density, String sourceName) {

        BitmapFactory.Options opts = new BitmapFactory.Options();

        // The image is treated as drawn for the given density and scaled to the display's dpi. For
        // example, density 160 on a 480 dpi screen enables inScaled and decodes the bitmap three
        // times larger. A density of 0 or less makes both values equal, which turns scaling off.
        opts.inTargetDensity = res.getDisplayMetrics().densityDpi;
        opts.inDensity = density <= 0 ? opts.inTargetDensity : density;

        opts.inJustDecodeBounds = false;
        opts.inScaled = opts.inDensity != opts.inTargetDensity;

        return Drawable.createFromResourceStream(res, null, resourceInputStream, sourceName, opts);
    }

}
