package com.nortetia.flyme.common.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtils {
    /**
     * Returns 1 when no size is requested or the image already fits. Example: a 4000x3000 image
     * with 1000x1000 requested gives ratios 3 and 4; 3 is chosen so neither side drops below the
     * request.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if ((reqHeight > 0 || reqWidth > 0) && (height > reqHeight || width > reqWidth)) {

            if (reqHeight > 0 && reqWidth > 0) {
                // Calculate ratios of height and width to requested height and width
                final int heightRatio = Math.round((float) height / (float) reqHeight);
                final int widthRatio = Math.round((float) width / (float) reqWidth);

                // Choose the smallest ratio as inSampleSize value, this will guarantee
                // a final image with both dimensions larger than or equal to the
                // requested height and width.
                inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
            } else if (reqHeight > 0) {
                inSampleSize = Math.round((float) height / (float) reqHeight);
            }
        }

        return inSampleSize;
    }

    public static Bitmap decodeSampledBitmap(File file, int reqWidth, int reqHeight) {
        return decodeSampledBitmapFromPath(file.getAbsolutePath(), reqWidth, reqHeight);
    }

    /**
     * The result is stretched to exactly reqWidth x reqHeight, so the aspect ratio is not kept;
     * sampling only cuts the memory used by the decode. Returns null when the file cannot be
     * decoded.
     */
    public static Bitmap decodeSampledBitmapFromPath(String filePath, int reqWidth, int reqHeight) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);

        if (bitmap != null &&
                (reqWidth != bitmap.getWidth() || reqHeight != bitmap.getHeight())) {

            Matrix matrix = new Matrix();
            matrix.postScale(1.0f * reqWidth / bitmap.getWidth(), 1.0f * reqHeight / bitmap.getHeight());

            // 如果需要缩放到指定大小
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }

        return bitmap;
    }

    public static Rect getImageSize(File file) {
        return getImageSizeFromPath(file.getAbsolutePath());
    }

    /**
     * Only the header is read. If decoding fails, the options report -1 for both sizes.
     */
    public static Rect getImageSizeFromPath(String filePath) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);

        return new Rect(0, 0, options.outWidth, options.outHeight);
    }

    public static void saveBitmap(Bitmap bitmap, File target) {
        FileOutputStream out;
        try {
            out = new FileOutputStream(target);
            // PNG is lossless, so the quality value 90 has no effect. Errors are only logged; the
            // caller gets no signal.
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.flush();
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
