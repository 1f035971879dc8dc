/*
 * Applies a per-app background image and related styling, with each package's settings read
 * through PreferencesCache.getPreferences. The Activity.onCreate hook loads those settings into
 * static maps keyed by package and posts a task that loads the background file and sets it on the
 * decor, content or list view. Hooks on ListView.setDivider, View.drawBackground and
 * TextView.setTextColor read the same maps to drop dividers, skip large backgrounds and swap text
 * colors. None of these hooks are installed unless APP_SET_BACKGROUND_OPEN is on at zygote init.
 */
package com.nortetia.flyme.hook.systemui2;

import android.app.Activity;
import android.app.AndroidAppHelper;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.ArrayMap;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.nortetia.flyme.common.utils.ColorUtils;
import com.nortetia.flyme.common.utils.ConstUtils;
import com.nortetia.flyme.common.utils.DensityUtils;
import com.nortetia.flyme.common.utils.DrawableLoader;
import com.nortetia.flyme.common.utils.FileUtils;
import com.nortetia.flyme.common.utils.StatusBarUtils;
import com.nortetia.flyme.common.utils.StringUtils;
import com.nortetia.flyme.hook.systemui.PreferencesCache;
import com.nortetia.flyme.xposed.HookEntrance;

import de.robv.android.xposed.IXposedHookZygoteInit;
import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedHelpers;

import java.io.File;

public class BackgroundStyleHook implements HookEntrance.HookLifecycle {

    /**
     * Per-package flag that is set only after a background was actually applied. When true,
     * drawBackground skips other large backgrounds.
     */
    private static ArrayMap<String, Boolean> clearBackgroundFlags = new ArrayMap<>();
    /**
     * Per-package divider removal. onCreate sets it, the posted task overwrites it, and setDivider
     * fills it on its own if it runs before either.
     */
    private static ArrayMap<String, Boolean> noDividerFlags = new ArrayMap<>();
    /**
     * Per-package copy of APP_SET_BACKGROUND, rewritten on each onCreate. It gates text color
     * replacement.
     */
    private static ArrayMap<String, Boolean> backgroundEnabled = new ArrayMap<>();
    /**
     * Replacement colors for light and dark text. A package has no entry when its setting is "0".
     */
    private static ArrayMap<String, Integer> whiteFontColors = new ArrayMap<>();
    private static ArrayMap<String, Integer> blackFontColors = new ArrayMap<>();


    @Override
    public void initZygote(IXposedHookZygoteInit.StartupParam param, SharedPreferences prefs, Resources res) {

        if (!prefs.getBoolean(ConstUtils.APP_SET_BACKGROUND_OPEN, false)) {
            return;
        }

        XposedHelpers.findAndHookMethod(ListView.class, "setDivider", Drawable.class, new XC_MethodHook() {

            @Override
            protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
                // A null divider is passed through unchanged.
                if (param.args[0] == null) {
                    return;
                }

                String packageName = AndroidAppHelper.currentPackageName();

                // Fallback for a setDivider call that comes before any onCreate of this package:
                // the value is computed once from the package's preferences and cached.
                if (!noDividerFlags.containsKey(packageName)) {
                    SharedPreferences prefs = PreferencesCache.getPreferences(packageName);
                    boolean setBackground = prefs.getBoolean(ConstUtils.APP_SET_BACKGROUND, false);
                    boolean noDivider = prefs.getBoolean(ConstUtils.APP_BACKGROUND_NO_DIVIDER, false);
                    noDividerFlags.put(packageName, setBackground && noDivider);
                }

                // Passing null to the original setDivider removes the divider.
                if (noDividerFlags.get(packageName)) {
                    param.args[0] = null;
                }
            }
        });

        XposedHelpers.findAndHookMethod(View.class, "drawBackground", Canvas.class, new XC_MethodHook() {

            @Override
            protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
                final View v = (View) param.thisObject;

                // Text views are excluded, so their backgrounds are never skipped by this hook.
                if (v instanceof TextView) {
                    return;
                }

                Canvas canvas = (Canvas) param.args[0];
                Drawable background = v.getBackground();
                // Level -10240 marks the drawable this class installs, so the module's own
                // background is always drawn.
                if ((canvas == null) || (background == null) || (background.getLevel() == -10240)) {
                    return;
                }

                String packageName = AndroidAppHelper.currentPackageName();

                // With clear-background on for the package, the original drawBackground is skipped
                // when the canvas exceeds 340 dp wide or 600 dp high. Smaller canvases keep their
                // background.
                if (clearBackgroundFlags.containsKey(packageName) && clearBackgroundFlags.get(packageName)) {

                    int maxWidth = DensityUtils.dpToPx(v.getContext(), 340F);
                    int maxHeight = DensityUtils.dpToPx(v.getContext(), 600F);

                    if (canvas.getWidth() > maxWidth || canvas.getHeight() > maxHeight) {
                        param.setResult(null);
                    }
                }
            }
        });

        XposedHelpers.findAndHookMethod(TextView.class, "setTextColor", ColorStateList.class, new XC_MethodHook() {
            @Override
            protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
                final TextView tv = (TextView) param.thisObject;
                // The package comes from the view's context here, while the other hooks use
                // AndroidAppHelper.currentPackageName().
                String packageName = tv.getContext().getPackageName();

                ColorStateList stateList = (ColorStateList) param.args[0];
                if (stateList != null
                        && backgroundEnabled.containsKey(packageName) && backgroundEnabled.get(packageName)) {
                    // A gray level below 175 counts as dark text and takes the black-font
                    // replacement; anything else takes the white one. Only the default color is
                    // tested, and the replacement is a single-color list, so state-specific colors
                    // are replaced as well.
                    if (StatusBarUtils.grayLevel(stateList.getDefaultColor()) < 175) {

                        Integer blackColor = blackFontColors.get(packageName);
                        if (blackColor != null) {
                            param.args[0] = ColorStateList.valueOf(blackColor);
                        }
                    } else if (whiteFontColors.containsKey(packageName)) {

                        Integer whiteColor = whiteFontColors.get(packageName);
                        if (whiteColor != null) {
                            param.args[0] = ColorStateList.valueOf(whiteColor);
                        }
                    }
                }
            }
        });


        XposedHelpers.findAndHookMethod(Activity.class, "onCreate", Bundle.class, new XC_MethodHook() {
            @Override
            protected void afterHookedMethod(final MethodHookParam param) {

                final Activity activity = (Activity) param.thisObject;
                final String packageName = activity.getPackageName();


                final SharedPreferences prefs = PreferencesCache.getPreferences(packageName);

                boolean noDivider = prefs.getBoolean(ConstUtils.APP_BACKGROUND_NO_DIVIDER, false);
                boolean setBackground = prefs.getBoolean(ConstUtils.APP_SET_BACKGROUND, false);
                // Each activity creation resets the package's state: the clear-background flag and
                // font colors are removed and rebuilt from current settings, and the clear flag
                // returns only once a background is applied.
                backgroundEnabled.put(packageName, setBackground);

                noDividerFlags.put(packageName, setBackground && noDivider);
                clearBackgroundFlags.remove(packageName);
                whiteFontColors.remove(packageName);
                blackFontColors.remove(packageName);

                if (setBackground) {

                    // "0" disables replacement and "-1" selects the custom color string; any other
                    // value is parsed directly. parseColorSafe receives Color.WHITE here and
                    // Color.BLACK below as its second argument.
                    String whiteFont = prefs.getString(ConstUtils.APP_REPLACE_WHITE_FONT, "0");
                    if (!"0".equals(whiteFont)) {
                        if ("-1".equals(whiteFont)) {
                            whiteFont = prefs.getString(ConstUtils.APP_CUSTOM_REPLACE_WHITE_FONT, null);
                        }
                        whiteFontColors.put(packageName, ColorUtils.parseColorSafe(whiteFont, Color.WHITE));
                    }

                    String blackFont = prefs.getString(ConstUtils.APP_REPLACE_BLACK_FONT, "0");
                    if (!"0".equals(blackFont)) {
                        if ("-1".equals(blackFont)) {
                            blackFont = prefs.getString(ConstUtils.APP_CUSTOM_REPLACE_BLACK_FONT, null);
                        }
                        blackFontColors.put(packageName, ColorUtils.parseColorSafe(blackFont, Color.BLACK));
                    }

                    (new Handler()).post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Runs after onCreate returns, through a Handler on the calling
                                // thread's looper. The window's decor view is fetched then.
                                View view = activity.getWindow().getDecorView();
                                File backgroundFile = FileUtils.getBackgroundFile(packageName, false, false);
                                if (backgroundFile.exists()) {

                                    Drawable background = DrawableLoader.loadDrawable(backgroundFile, activity.getResources());

                                    if (background == null) {
                                        return;
                                    }

                                    boolean repeat = prefs.getBoolean(ConstUtils.APP_BACKGROUND_REPEAT, false);
                                    boolean clearBackground = prefs.getBoolean(ConstUtils.APP_BACKGROUND_CLEAR, true);
                                    boolean noDivider = prefs.getBoolean(ConstUtils.APP_BACKGROUND_NO_DIVIDER, false);
                                    // Divider removal is recomputed from the repeat and no-divider
                                    // settings, replacing the value set in onCreate.
                                    noDividerFlags.put(packageName, repeat && noDivider);

                                    if (repeat && background instanceof BitmapDrawable) {
                                        ((BitmapDrawable) background).setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                                    }

                                    if (view == null) {
                                        return;
                                    }

                                    // 0, an unparseable value or any unlisted value keeps the
                                    // decor view; 1 uses android.R.id.content and 2 uses
                                    // android.R.id.list. A missing target view aborts.
                                    int backgroundContext = StringUtils.parseIntOrDefault(
                                            prefs.getString(ConstUtils.APP_BACKGROUND_CONTEXT, null), 0);
                                    switch (backgroundContext) {
                                        case 0: // Decor view
                                            break;
                                        case 1: // Content
                                            view = view.findViewById(android.R.id.content);
                                            break;
                                        case 2: // List
                                            view = view.findViewById(android.R.id.list);
                                            break;
                                    }

                                    if (view == null) {
                                        return;
                                    }

                                    // The marker level stops drawBackground from skipping this
                                    // drawable. The clear flag is published only now, once a
                                    // background is really set.
                                    background.setLevel(-10240);
                                    clearBackgroundFlags.put(packageName, clearBackground);
                                    view.setBackground(background);
                                }
                            } catch (Throwable e) {
                                // On any failure the stack trace is printed and the activity keeps
                                // its own background.
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        });
    }
}
