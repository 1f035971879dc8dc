/*
 * Estimates the main color of one pixel row of a view, taken just below the status bar.
 * getDominantColor sizes a 1-pixel-high bitmap to the view's width. sampleDominantColor draws the
 * view into it, shifted up by statusBarOffset, and findDominantColor counts the row's colors.
 * statusBarHeight and statusBarOffset are shared static state filled once by initStatusBarHeight,
 * and the hidden Canvas.setViewport method is resolved once at class load.
 */
package com.nortetia.flyme.common.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.SparseIntArray;
import android.view.View;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ViewColorUtils {
    private static int statusBarHeight = 0;
    private static int statusBarOffset = 0;
    private static Method setViewportMethod;

    static {
        try {
            setViewportMethod = Canvas.class.getDeclaredMethod("setViewport", int.class, int.class);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    private static int findDominantColor(int[] pixels) {
        int value = 0;
        if (pixels != null && pixels.length > 0) {
            SparseIntArray colorCounts = new SparseIntArray();
            for (int color : pixels) {
                // Counts each exact ARGB value and picks the most frequent; on a tie the smaller
                // int key wins, since SparseIntArray iterates keys in ascending order and only a
                // strictly larger count replaces the choice.
                colorCounts.put(color, colorCounts.get(color, 0) + 1);
            }
            int maxCount = 0;
            for (int i = 0; i < colorCounts.size(); i++) {
                if (maxCount < colorCounts.valueAt(i)) {
                    maxCount = colorCounts.valueAt(i);
                    value = colorCounts.keyAt(i);
                }
            }
            // When no color covers 10% of the row, the chosen color is darkened by 5 per channel,
            // floored at 0, with alpha kept; on a 1080-pixel row this applies when the top count
            // is under 108.
            if (maxCount < pixels.length * 0.1d) {
                int red = Color.red(value);
                int green = Color.green(value);
                int blue = Color.blue(value);
                value = Color.argb(Color.alpha(value), Math.max(0, red - 5), Math.max(0, green - 5), Math.max(0, blue - 5));
            }
        }
        return value;
    }

    private static int sampleDominantColor(View view, Canvas canvas, Bitmap bitmap, int yOffset) {
        if (setViewportMethod != null) {
            try {
                // Without setViewport the method returns 0; the viewport takes the view's full
                // size while the bitmap is only one row high.
                setViewportMethod.invoke(canvas, view.getWidth(), view.getHeight());
                // Shifting up by the scroll plus yOffset puts the view row at yOffset onto bitmap
                // row 0, the only row read below.
                canvas.translate(-view.getScrollX(), -view.getScrollY() - yOffset);
                view.draw(canvas);
                int[] colors = new int[bitmap.getWidth()];
                bitmap.getPixels(colors, 0, colors.length, 0, 0, colors.length, bitmap.getHeight());
                return findDominantColor(colors);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    public static int getDominantColor(View view) {
        int result = 0;
        // A null or zero-size view gives 0, the same value as a failed sample.
        if (view != null && view.getWidth() > 0 && view.getHeight() > 0) {
            initStatusBarHeight(view.getResources());
            Bitmap image = Bitmap.createBitmap(view.getWidth(), 1, Bitmap.Config.ARGB_8888);
            result = sampleDominantColor(view, new Canvas(image), image, statusBarOffset);
        }
        return result;
    }

    private static void initStatusBarHeight(Resources resources) {
        synchronized (ViewColorUtils.class) {
            // The values are computed only while statusBarHeight is 0, so a missing dimen resource
            // leaves both at 0 and the lookup repeats on each call.
            if (statusBarHeight == 0) {
                int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
                if (resourceId > 0) {
                    float density = resources.getDisplayMetrics().density;
                    statusBarHeight = resources.getDimensionPixelSize(resourceId);
                    // The offset adds density and 2.5, then truncates; a height of 72 at density
                    // 3.0 gives 77.5, stored as 77.
                    statusBarOffset = (int) (statusBarHeight + density + 2.5);
                }
            }
        }
    }
}
