/*
 * Adapts image selection to fonts. A listed file resolves to the .ttf beside it, and createItem
 * returns null when that font is absent. Downloads use .ttf URLs and file names. After each
 * download, assignTargetFile runs prepareLocalDir, which renders a .png preview for every cached
 * .ttf that lacks one. A null file yields an empty item.
 */
package com.nortetia.flyme.tools.base;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.nortetia.flyme.common.alphabet.FileFilters.ExtensionFilter;
import com.nortetia.flyme.common.utils.BitmapUtils;
import com.nortetia.flyme.common.utils.DensityUtils;
import com.nortetia.flyme.common.utils.FileUtils;

import java.io.File;

public class FontSelectActivity extends ImageSelectActivity {

    @Override
    protected SelectItem createItem(File file) {
        if (file == null) {
            return new SelectItem();
        }
        File ttf = FileUtils.replaceFileExtension(file, ".ttf");
        if (ttf.exists()) {
            SelectItem item = new SelectItem();
            item.file = ttf;
            return item;
        }
        return null;
    }

    protected void renderFontPreview(Typeface typeface, File pngFile) {
        // Draws the preview file's base name in 18dp white text on a 96dp square and saves it to
        // pngFile. The baseline centres the font's full height in a box inset 10 px from the top:
        // box top + (box height − (bottom − top)) / 2 − top, where top is negative. For example,
        // box top 10, height 200, top −40 and bottom 10 give 10 + 75 + 40 = 125.
        final int textSizeDp = 18;
        final int width = DensityUtils.dpToPx(this, 96);
        final int height = DensityUtils.dpToPx(this, 96);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DEV_KERN_TEXT_FLAG);
        paint.setTypeface(typeface);
        paint.setTextSize(DensityUtils.dpToPx(this, textSizeDp));
        paint.setColor(Color.WHITE);
        String text = FileUtils.stripExtension(pngFile.getName());
        Rect textBounds = new Rect();
        paint.setTextAlign(Align.CENTER);
        paint.getTextBounds(text, 0, text.length(), textBounds);
        Canvas canvas = new Canvas(bitmap);
        Paint.FontMetricsInt fontMetrics = paint.getFontMetricsInt();
        Rect boundingBox = new Rect(10, 10, width - 20, height - 20);
        int baseline = boundingBox.top
                + (boundingBox.bottom - boundingBox.top - fontMetrics.bottom + fontMetrics.top) / 2
                - fontMetrics.top;
        paint.setTextAlign(Align.CENTER);
        canvas.drawText(text, boundingBox.centerX(), baseline, paint);
        BitmapUtils.saveBitmap(bitmap, pngFile);
        // The bitmap serves only this one file, so it is recycled right after saving.
        bitmap.recycle();
    }

    @Override
    protected String getUrl(SelectItem item) {
        // Fetches the listed download URL with its extension replaced by .ttf.
        return FileUtils.replaceStringExtension(item.downloadUrl, ".ttf");
    }

    @Override
    protected String getFileName(SelectItem item) {
        return item.key + ".ttf";
    }

    @Override
    protected void assignTargetFile(SelectItem item) {
        // Renders previews for fonts already in the cache, then points the item at its .ttf, which
        // matches the name getFileName gave the download.
        prepareLocalDir(cacheDir);
        item.file = new File(cacheDir, item.key + ".ttf");
    }

    @Override
    protected void prepareLocalDir(File cacheDir) {
        if (cacheDir == null || !cacheDir.exists()) {
            return;
        }

        // Only .ttf files are scanned. A font whose .png already exists is skipped, so each
        // preview is rendered once.
        File[] files = cacheDir.listFiles(new ExtensionFilter(new String[]{".ttf"}));
        if (files != null && files.length > 0) {
            for (File file : files) {
                File pngFile = FileUtils.replaceFileExtension(file, ".png");
                if (!pngFile.exists()) {
                    try {
                        renderFontPreview(Typeface.createFromFile(file), pngFile);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
