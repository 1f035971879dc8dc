package com.nortetia.flyme.hook.launcher;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nortetia.flyme.common.utils.ColorUtils;
import com.nortetia.flyme.common.utils.ComponentNameParser;
import com.nortetia.flyme.common.utils.ConstUtils;
import com.nortetia.flyme.common.utils.StringUtils;
import com.nortetia.flyme.theme.StatusBarThemeLoader;
import com.nortetia.flyme.xposed.HookEntrance;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;

public class ShortcutBadgeHook implements LauncherConfigurable, HookEntrance.BarHookCallback {
    private Drawable badgeIcon;
    private static String componentFieldName, infoFieldName;
    private LauncherPackageHook.LabelState textColorConfig;
    private LauncherPackageHook.BadgeRegistry badgeCounter;
    private float badgeSizeRatio;
    private int badgeBgColor;
    private int badgeFontColor;
    private boolean customFontColorType;
    private boolean customBgColorType;
    private File badgeIconFile;
    private Drawable badgeBackground;
    private static int appIconId;
    private static int folderIconNameId;

    @Override
    public String getTargetClassName() {
        return "com.meizu.flyme.launcher.ShortcutIcon";
    }

    /**
     * Caches the "app_icon" id. getIdentifier returns 0 when the name is missing, so in that case
     * the lookup repeats on every call and callers must treat 0 as "no view".
     */
    private static int getAppIconId(Context context) {
        return appIconId != 0 ? appIconId
                : (appIconId = getResourceId(context, "app_icon"));
    }

    /**
     * Same caching as getAppIconId, for "folder_icon_name". A result of 0 is never cached.
     */
    private static int getFolderIconNameId(Context context) {
        return folderIconNameId != 0 ? folderIconNameId
                : (folderIconNameId = getResourceId(context, "folder_icon_name"));
    }

    // Resolves the package name of a shortcut view once and caches it on the view ("" when unknown).
    private static String getViewPackageName(View view) {
        String pkg = (String) XposedHelpers.getAdditionalInstanceField(view, "packageName");
        if (pkg != null) {
            return pkg;
        }
        Object info = XposedHelpers.getObjectField(view, infoFieldName);
        pkg = ComponentNameParser.extractComponentName(info);
        if (pkg != null) {
            XposedHelpers.setAdditionalInstanceField(view, "packageName", pkg);
            return pkg;
        }
        // Stores "" so views without a package skip extraction on later draws. This call itself
        // still returns null.
        XposedHelpers.setAdditionalInstanceField(view, "packageName", "");
        return pkg;
    }

    private static int getResourceId(Context context, String name) {
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }

    @Override
    public void setTextColorConfig(LauncherPackageHook.LabelState labelState) {
        this.textColorConfig = labelState;
    }

    @Override
    public void setBadgeCounter(LauncherPackageHook.BadgeRegistry badgeRegistry) {
        badgeCounter = badgeRegistry;
    }

    /**
     * Decodes the theme badge image once and keeps it in badgeBackground. It returns null when no
     * file was chosen or the file is absent. A failed decode leaves the field null, so it is
     * retried on the next draw.
     */
    private Drawable loadBadgeIcon(Resources resources) {
        if (badgeBackground == null && badgeIconFile != null && badgeIconFile.exists()) {
            try {
                TypedValue typedValue = new TypedValue();
                // Tells the decoder the PNG is at density 480, so it is scaled from that density
                // to the screen's density.
                typedValue.density = DisplayMetrics.DENSITY_XXHIGH;
                FileInputStream fileInputStream = new FileInputStream(badgeIconFile);
                badgeBackground = Drawable.createFromResourceStream(resources, typedValue, fileInputStream, "badgesBgIcon");
                fileInputStream.close();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return badgeBackground;
    }

    /**
     * Draws the badge at the icon's top-right corner. It uses the theme image when one is loaded,
     * otherwise a filled circle in badgeBgColor.
     */
    private void drawBadge(Canvas canvas, int badgeCount, Rect rect) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DEV_KERN_TEXT_FLAG);
        paint.setAntiAlias(true);
        paint.setColor(badgeBgColor);
        // Radius is a fraction of the icon height: 100 px at the default 0.15 gives 15 px.
        float iconRadius = rect.height() * badgeSizeRatio;
        // At the default ratio 0.15 the image keeps its intrinsic size. A ratio of 0.3 doubles it.
        float scale = badgeSizeRatio / 0.15f;

        Rect bounds;
        if (badgeIcon != null) {
            int badgeWidth = (int) (badgeIcon.getIntrinsicWidth() * scale);
            int badgeHeight = (int) (badgeIcon.getIntrinsicHeight() * scale);
            iconRadius = Math.min(badgeWidth, badgeHeight) / 2.0f;
            // Places the image so a quarter of its width sticks out past the icon's right edge and
            // a quarter of its height sticks out above its top.
            int left = (int) (rect.right - (0.75f * badgeWidth));
            int top = (int) (rect.top - (badgeHeight / 4.0f));
            badgeIcon.setBounds(left, top, left + badgeWidth, top + badgeHeight);
            badgeIcon.draw(canvas);
            bounds = badgeIcon.getBounds();
        } else {
            canvas.drawCircle(rect.right - (iconRadius / 2.0f), rect.top + (iconRadius / 2.0f), iconRadius, paint);
            int left = (int) (rect.right - (1.5f * iconRadius));
            int top = (int) (rect.top - (iconRadius / 2.0f));
            // Square of side 2r around the circle, centred at (right - r/2, top + r/2). The text
            // is centred in it.
            bounds = new Rect(left, top, (int) (left + (2.0f * iconRadius)), (int) (top + (2.0f * iconRadius)));
        }

        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextAlign(Paint.Align.CENTER);
        // One digit uses 1.25r, two digits use r, and three or more use 0.825r for "99+". For
        // example, r = 15 gives 18, 15 and 12 px after truncation.
        float textScale = badgeCount > 99 ? 0.825f : badgeCount > 9 ? 1.0f : 1.25f;
        paint.setTextSize((int) (iconRadius * textScale));

        String countText = "" + (badgeCount > 99 ? "99+" : Integer.valueOf(badgeCount));
        // The paint held the background colour for the circle. It must switch to the text colour
        // only after the circle is drawn.
        paint.setColor(badgeFontColor);
        Paint.FontMetricsInt fontMetricsInt = paint.getFontMetricsInt();
        // Baseline that centers the text vertically inside the badge bounds
        int textY = (int) (((bounds.bottom - fontMetricsInt.bottom) + (bounds.top - fontMetricsInt.top)) * 0.5f);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(countText, bounds.centerX(), textY, paint);
    }

    // Finds the field holding the item info (a non-view object that has a ComponentName field).
    private static void findComponentFields(Class<?> clazz) {
        try {
            for (Field field : clazz.getDeclaredFields()) {
                Class<?> fieldType = field.getType();
                if (fieldType == boolean.class) {
                    continue;
                }
                if (View.class.isAssignableFrom(fieldType)) {
                    continue;
                }
                for (Field candidate : fieldType.getDeclaredFields()) {
                    if (candidate.getType() != ComponentName.class) {
                        continue;
                    }
                    infoFieldName = field.getName();
                    componentFieldName = candidate.getName();
                    return;
                }
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    @Override
    public void installHooks(final Class<?> clazz, XC_LoadPackage.LoadPackageParam loadPackageParam, SharedPreferences prefs, Resources resources) {
        boolean showBadges = prefs.getBoolean(ConstUtils.LAUNCHER_SHOW_BADGES, false);
        boolean showLabelInHotseat = prefs.getBoolean(ConstUtils.LAUNCHER_HOTSEAT_SHOW_LABEL, false);
        boolean hideLabel = prefs.getBoolean(ConstUtils.LAUNCHER_LABEL_HIDE, false);
        Class<?> folderIconClass = XposedHelpers.findClass("com.meizu.flyme.launcher.FolderIcon", loadPackageParam.classLoader);

        if (showBadges) {
            // badgeSizeRatio stays 0 unless badges are enabled; the draw hook exists only in that
            // case.
            badgeSizeRatio = StringUtils.parseFloatOrDefault(prefs.getString(ConstUtils.LAUNCHER_BADGES_SIZE, null), 0.15f);

            // A value starting with "#" is a literal colour. "-2" sets customBgColorType, and "0"
            // selects the theme badge image. Every non-"#" value takes the custom colour
            // preference.
            String bgColorType = prefs.getString(ConstUtils.LAUNCHER_BADGES_BG_COLOR_TYPE, "#FFFF0000");
            if (bgColorType.startsWith("#")) {
                badgeBgColor = ColorUtils.parseColorSafe(bgColorType, Color.RED);
            } else {
                customBgColorType = StringUtils.safeEquals(bgColorType, "-2");
                if (StringUtils.safeEquals(bgColorType, "0")) {
                    // badgeIconFile is set only for type "0". Otherwise loadBadgeIcon returns null
                    // and the circle is drawn.
                    badgeIconFile = StatusBarThemeLoader.findThemeFile(prefs, "launcher", ConstUtils.LAUNCHER_BADGES_ICON, "badges", "png");
                }
                badgeBgColor = ColorUtils.parseColorSafe(prefs.getString(ConstUtils.LAUNCHER_BADGES_CUSTOM_BG_COLOR, "#FFFF0000"), Color.RED);
            }

            String fontColorType = prefs.getString(ConstUtils.LAUNCHER_BADGES_FONT_COLOR_TYPE, "#FFFFFFFF");
            if (fontColorType.startsWith("#")) {
                badgeFontColor = ColorUtils.parseColorSafe(fontColorType, Color.WHITE);
            } else {
                customFontColorType = StringUtils.safeEquals(fontColorType, "0");
                // White, the same fallback as the "#" branch above.
                badgeFontColor = ColorUtils.parseColorSafe(prefs.getString(ConstUtils.LAUNCHER_BADGES_CUSTOM_FONT_COLOR, "#FFFFFFFF"), Color.WHITE);
            }

            findComponentFields(clazz);
            if (componentFieldName != null && infoFieldName != null) {
                // Hooks ViewGroup.dispatchDraw and filters by exact class, so subclasses of
                // ShortcutIcon are skipped. badgeCounter must be set before the first draw.
                XposedHelpers.findAndHookMethod(ViewGroup.class, "dispatchDraw", Canvas.class, new XC_MethodHook() {
                    @Override
                    protected void beforeHookedMethod(MethodHookParam methodHookParam) {
                        if (methodHookParam.thisObject.getClass().equals(clazz)) {
                            String packageName = getViewPackageName((View) methodHookParam.thisObject);
                            if (StringUtils.isNotEmpty(packageName)) {
                                badgeCounter.registerBadgeView(packageName, (View) methodHookParam.thisObject);
                            }
                        }
                    }

                    @Override
                    protected void afterHookedMethod(MethodHookParam methodHookParam) {
                        if (methodHookParam.thisObject.getClass().equals(clazz)) {
                            String packageName = getViewPackageName((View) methodHookParam.thisObject);
                            if (StringUtils.isNotEmpty(packageName)) {
                                int badgeCount = badgeCounter.getBadgeCount(packageName);
                                if (badgeCount > 0) {
                                    View shortcutView = (View) methodHookParam.thisObject;
                                    int iconId = getAppIconId(shortcutView.getContext());
                                    if (iconId != 0) {
                                        View iconView = shortcutView.findViewById(iconId);
                                        if (iconView != null) {
                                            badgeIcon = loadBadgeIcon(shortcutView.getResources());
                                            drawBadge((Canvas) methodHookParam.args[0], badgeCount, new Rect(iconView.getLeft(), iconView.getTop(), iconView.getRight(), iconView.getBottom()));
                                        }
                                    }
                                }
                            }
                        }
                    }
                });
            }
        }

        XposedHelpers.findAndHookMethod(clazz, "setTextColor", Integer.TYPE, new XC_MethodHook() {
            @Override
            protected void beforeHookedMethod(MethodHookParam methodHookParam) {
                // Colour 0 is fully transparent, which hides the label text without changing
                // layout.
                if (hideLabel) {
                    methodHookParam.args[0] = 0;
                } else if (textColorConfig.isLabelColorEnabled()) {
                    methodHookParam.args[0] = textColorConfig.getLabelColor();
                }
            }
        });

        XC_MethodHook labelVisibilityHook = new XC_MethodHook() {
            @Override
            protected void beforeHookedMethod(MethodHookParam methodHookParam) {
                boolean requireLabel = (Boolean) methodHookParam.args[0];
                if (requireLabel && hideLabel) {
                    methodHookParam.args[0] = false;
                } else if (showLabelInHotseat && !requireLabel) {
                    methodHookParam.args[0] = true;
                }
            }
        };
        XposedHelpers.findAndHookMethod(clazz, "setAppNameVisiable", Boolean.TYPE, labelVisibilityHook);
        XposedHelpers.findAndHookMethod(folderIconClass, "setTextVisible", Boolean.TYPE, labelVisibilityHook);
        XposedHelpers.findAndHookMethod(folderIconClass, "dispatchDraw", Canvas.class, new XC_MethodHook() {
            @Override
            protected void beforeHookedMethod(MethodHookParam methodHookParam) {
                // Re-applies the label colour to the folder's own TextView before every draw.
                if (textColorConfig.isLabelColorEnabled()) {
                    ViewGroup viewGroup = (ViewGroup) methodHookParam.thisObject;
                    int iconId = getFolderIconNameId(viewGroup.getContext());
                    if (iconId != 0) {
                        TextView textView = (TextView) viewGroup.findViewById(iconId);
                        if (textView != null) {
                            textView.setTextColor(textColorConfig.getLabelColor());
                        }
                    }
                }
            }
        });
    }
}
