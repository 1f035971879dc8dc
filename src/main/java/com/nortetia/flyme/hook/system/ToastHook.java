package com.nortetia.flyme.hook.system;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.ArrayMap;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nortetia.flyme.common.utils.ColorUtils;
import com.nortetia.flyme.common.utils.ConstUtils;
import com.nortetia.flyme.common.utils.CurrentActivityFinder;
import com.nortetia.flyme.common.utils.FileUtils;
import com.nortetia.flyme.common.utils.StringUtils;
import com.nortetia.flyme.common.utils.ViewColorUtils;
import com.nortetia.flyme.theme.ZipTheme;
import com.nortetia.flyme.tools.R;
import com.nortetia.flyme.xposed.HookEntrance;

import de.robv.android.xposed.IXposedHookZygoteInit;
import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XSharedPreferences;
import de.robv.android.xposed.XposedHelpers;

import java.io.File;

/**
 * Restyles toasts in every app process, because it is hooked at zygote time. Settings are reloaded
 * on each makeText and show, but only re-parsed when the preference file's modification time
 * changes.
 */
public class ToastHook implements HookEntrance.HookLifecycle {

    /**
     * Static, so it is looked up once per process and shared; -1 means "not looked up yet".
     */
    private static int colorPrimaryResId = -1;
    private static int colorPrimaryAttr = android.R.attr.colorPrimary;
    /**
     * ARGB: alpha 0xcc is 204/255, about 80% opaque, over dark grey. Used when the custom
     * background colour is missing or unparseable.
     */
    private static int defaultBackgroundColor = 0xcc333333;
    private Resources resources;
    private XSharedPreferences settings;
    private String styleName;
    private int layoutRes;
    private boolean unifiedStyle;
    private int positionType;
    private ToastStyle toastStyle;
    private int backgroundType;
    private int backgroundColor;
    private Drawable backgroundDrawable;
    private String fontColorType;
    private int customFontColor;
    /**
     * Maps a layout style name to the position style used when positionType is 0.
     */
    private ArrayMap<String, ToastStyle> styleMap = new ArrayMap<String, ToastStyle>();
    /**
     * Starts at 0, so the first reload parses, unless the file's time is also 0, which
     * File.lastModified returns for a missing file.
     */
    private long lastModified;

    /**
     * Clears every descendant but not the group itself, so a colour or drawable set on the panel
     * afterwards is not covered by child backgrounds.
     */
    private void clearBackgrounds(ViewGroup group) {
        int count = group.getChildCount();
        for (int i = 0; i < count; i++) {
            View childView = group.getChildAt(i);
            childView.setBackground(null);
            if (childView instanceof ViewGroup) {
                clearBackgrounds((ViewGroup) childView);
            }
        }
    }

    /**
     * Depth-first in child order. The first ImageView found ends the search, even if its drawable
     * is null.
     */
    private Drawable findFirstImageDrawable(ViewGroup group) {
        int count = group.getChildCount();
        for (int i = 0; i < count; i++) {
            View childView = group.getChildAt(i);
            if (childView instanceof ImageView) {
                ImageView img = (ImageView) childView;
                return img.getDrawable();
            } else if (childView instanceof ViewGroup) {
                Drawable drawable = findFirstImageDrawable((ViewGroup) childView);
                if (drawable != null) {
                    return drawable;
                }
            }
        }
        return null;
    }

    /**
     * Resolves the attribute to a style resource and reads the same attribute from it. Returns 0
     * on any failure, and callers treat 0 as "no colour".
     */
    private int resolveColorAttr(Context context, int attr) {
        int color = 0;
        try {
            int[] attrs = new int[]{attr};
            TypedValue tv = new TypedValue();
            context.getTheme().resolveAttribute(attr, tv, true);
            TypedArray a = context.obtainStyledAttributes(tv.resourceId, attrs);
            color = a.getColor(0, 0);
            a.recycle();
        } catch (Throwable e) {
            e.printStackTrace();
            color = 0;
        }
        return color;
    }

    @SuppressLint("InflateParams")
    private View createToastView(Context context, CharSequence message, Drawable drawable) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(resources.getLayout(layoutRes), null);
        TextView tv = (TextView) view.findViewById(R.id.message);
        tv.setText(message);
        ImageView iconImg = (ImageView) view.findViewById(R.id.app_icon);
        TextView nameText = (TextView) view.findViewById(R.id.app_name);
        // An app whose label is plain text has no label resource; the package manager's label
        // below still applies.
        try {
            nameText.setText(context.getString(context.getApplicationInfo().labelRes));
            iconImg.setImageResource(context.getApplicationInfo().icon);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        try {
            PackageManager pm = context.getPackageManager();
            nameText.setText(pm.getApplicationLabel(context.getApplicationInfo()));
            iconImg.setImageDrawable(drawable == null ? pm.getApplicationIcon(context.getApplicationInfo()) : drawable);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        applyColors(view.findViewById(R.id.toast_panel), tv, nameText);
        return view;
    }

    /**
     * Position 0 uses the position implied by the chosen layout, and any layout name not in
     * styleMap falls back to the default. Values 1 to 3 force top, centre or bottom.
     */
    private ToastStyle createToastStyle() {
        ToastStyle style;
        switch (positionType) {
            case 0:
                style = styleMap.get(styleName);
                if (style == null) {
                    style = new DefaultToastStyle();
                }
                break;
            case 1:
                style = new TopToastStyle();
                break;
            case 2:
                style = new CenterToastStyle();
                break;
            case 3:
                style = new BottomToastStyle();
                break;
            default:
                style = new DefaultToastStyle();
                break;
        }
        return style;
    }

    /**
     * Same depth-first rule as findFirstImageDrawable: the first TextView wins, even if its text
     * is empty.
     */
    private CharSequence findFirstText(ViewGroup group) {
        int count = group.getChildCount();
        for (int i = 0; i < count; i++) {
            View childView = group.getChildAt(i);
            if (childView instanceof TextView) {
                TextView tv = (TextView) childView;
                return tv.getText();
            } else if (childView instanceof ViewGroup) {
                CharSequence text = findFirstText((ViewGroup) childView);
                if (text != null) {
                    return text;
                }
            }
        }
        return null;

    }

    private void reloadSettings(Context context) {
        // getClass() is ToastHook.class here, so every instance shares this lock.
        synchronized (getClass()) {
            settings.reload();
            if (settings.getFile().lastModified() != lastModified) {
                if (colorPrimaryResId == -1) { // 缓存资源id
                    colorPrimaryResId = context.getResources().getIdentifier("colorPrimary", "attr",
                            context.getPackageName());
                }
                styleName = settings.getString(ConstUtils.APP_TOAST_STYLE, "0");
                // The "0" style sets layoutRes to 0; while layoutRes is 0, toasts keep the system
                // layout.
                if (!"0".equals(styleName)) {
                    layoutRes = resources.getIdentifier(styleName, "layout", FileUtils.appDirName);
                } else {
                    layoutRes = 0;
                }
                unifiedStyle = settings.getBoolean(ConstUtils.APP_TOAST_UNIFIED_STYLE, true);
                positionType = StringUtils.parseIntOrDefault(settings.getString(ConstUtils.APP_TOAST_POSITION, null), 0);
                // Depends on both positionType and styleName, so it must come after both are read.
                toastStyle = createToastStyle();
                backgroundType = StringUtils.parseIntOrDefault(settings.getString(ConstUtils.APP_TOAST_BACKGROUND_TYPE, "0"), 0);
                backgroundColor = ColorUtils.parseColorSafe(settings.getString(ConstUtils.APP_TOAST_BACKGROUND_COLOR, null), defaultBackgroundColor);
                String imageName = settings.getString(ConstUtils.APP_TOAST_BACKGROUND_IMAGE, null);
                loadBackgroundImage(context, imageName);
                fontColorType = settings.getString(ConstUtils.APP_TOAST_FONT_COLOR_TYPE, "0");
                customFontColor = ColorUtils.parseColorSafe(settings.getString(ConstUtils.APP_TOAST_FONT_CUSTOM_COLOR, null), Color.WHITE);
                // Stored last, so if anything above throws, the old time stays and the next call
                // parses again.
                lastModified = settings.getFile().lastModified();
            }
        }
    }

    /**
     * A null or empty name keeps the previous drawable. The private directory is tried before the
     * external one, and if neither has the zip, the drawable becomes null.
     */
    private void loadBackgroundImage(Context context, String imageName) {
        if (StringUtils.isNotEmpty(imageName)) {
            try {
                backgroundDrawable = null;
                File file = new File(FileUtils.getPrivateDir(null, "app_toast", false), imageName + ".zip");
                if (!file.exists()) {
                    file = new File(FileUtils.getExternalAppDir("app_toast", false), imageName + ".zip");
                }
                if (file.exists()) {
                    ZipTheme theme = new ZipTheme(context.getPackageName(), context.getResources(), file);
                    backgroundDrawable = theme.createDrawable("background");
                    theme.close();
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * backgroundType 1 is a solid colour, 2 is the theme drawable, and -1 takes the current
     * activity's dominant colour, then the theme's colorPrimary, then the app's own colorPrimary
     * attribute. Any other value leaves the background as it is. For type 2 and the default, color
     * stays 0, so contrast text colouring is skipped.
     */
    private void applyColors(View panel, TextView tv, TextView nameText) {
        int color = 0;
        switch (backgroundType) {
            case 1:
                color = backgroundColor;
                clearBackgrounds((ViewGroup) panel);
                panel.setBackgroundColor(backgroundColor);
                break;
            case 2:
                clearBackgrounds((ViewGroup) panel);
                if (backgroundDrawable != null) {
                    panel.setBackground(backgroundDrawable);
                }
                break;
            case -1: // 使用当前界面或主题的颜色
                Context context = panel.getContext();
                Activity activity = null;
                if (context instanceof Activity) {
                    activity = (Activity) context;
                } else {
                    activity = CurrentActivityFinder.getCurrentActivity();
                }
                Window window;
                if (activity != null) {
                    try {
                        window = activity.getWindow();
                        View topView = window.getDecorView();
                        color = ViewColorUtils.getDominantColor(topView);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
                if (color == 0) {
                    color = resolveColorAttr(context, colorPrimaryAttr);
                }
                if (color == 0) {
                    color = resolveColorAttr(context, colorPrimaryResId);
                }
                if (color != 0) {
                    panel.setBackgroundColor(color);
                }
                break;
        }
        int fontColor = 0;
        // A value starting with "#" is parsed directly, with white as fallback. "-1" uses the
        // custom colour, and "1" picks black or white against a known background. A resulting 0
        // leaves the text colour untouched.
        if (fontColorType == null || !fontColorType.startsWith("#")) {
            if ("-1".equals(fontColorType)) {
                fontColor = customFontColor;
            } else if ("1".equals(fontColorType) && color != 0) { //根据背景色判断文字颜色
                fontColor = ColorUtils.isLightColor(color) ? Color.BLACK : Color.WHITE;
            }
            if (fontColor != 0) {
                if (tv != null) {
                    tv.setTextColor(fontColor);
                }
                if (nameText != null) {
                    nameText.setTextColor(fontColor);
                }
            }
        } else {
            fontColor = ColorUtils.parseColorSafe(fontColorType, Color.WHITE);
            if (tv != null) {
                tv.setTextColor(fontColor);
            }
            if (nameText != null) {
                nameText.setTextColor(fontColor);
            }
        }

    }

    @Override
    public void initZygote(IXposedHookZygoteInit.StartupParam startupParam, SharedPreferences prefs,
                                Resources res) {
        this.resources = res;
        // Must be an XSharedPreferences; reload and getFile depend on it.
        this.settings = (XSharedPreferences) prefs;
        styleMap.put("toast_style_small_icon", new DefaultToastStyle());
        styleMap.put("toast_style_larger_icon", new CenterToastStyle());
        styleMap.put("toast_style_notification", new DefaultToastStyle());
        // The map is filled first so styles resolve even when toasts are off. This switch is read
        // only once, at zygote time.
        if (prefs.getBoolean(ConstUtils.APP_TOAST_OPEN, false) == false) {
            return;
        }
        XposedHelpers.findAndHookMethod(Toast.class, "makeText", Context.class, CharSequence.class,
                int.class, new XC_MethodHook() {
                    protected void beforeHookedMethod(MethodHookParam param) {
                        Context context = (Context) param.args[0];
                        reloadSettings(context);
                        // With a custom layout, the original makeText is skipped and this toast is
                        // returned instead. Its duration is written straight into mDuration.
                        if (layoutRes == 0) {
                            return;
                        }
                        CharSequence text = (CharSequence) param.args[1];
                        int duration = (Integer) param.args[2];
                        Toast toast = new Toast(context);
                        View view = createToastView(context, text, null);
                        toast.setView(view);
                        XposedHelpers.setIntField(toast, "mDuration", duration);
                        // Marks the toast as already built here, so show() only positions it and
                        // does not rebuild it.
                        view.setTag("1");
                        param.setResult(toast);
                    }

                    protected void afterHookedMethod(MethodHookParam param) {
                        // Without a custom layout, the system toast is only recoloured.
                        if (layoutRes != 0) {
                            return;
                        }
                        Toast toast = (Toast) param.getResult();
                        View view = toast.getView();
                        TextView txtView = (TextView) view.findViewById(android.R.id.message);
                        applyColors(view, txtView, null);
                        view.setTag("1");
                    }
                });

        XposedHelpers.findAndHookMethod(Toast.class, "show", new XC_MethodHook() {
            protected void beforeHookedMethod(MethodHookParam param) {
                Toast toast = (Toast) param.thisObject;
                Object tn = XposedHelpers.getObjectField(toast, "mTN");
                LayoutParams params = (LayoutParams) XposedHelpers.getObjectField(tn, "mParams");
                // Reloaded again because toasts can reach show() without passing through makeText.
                reloadSettings(toast.getView().getContext());
                View view = toast.getView();

                if ("1".equals(view.getTag())) {
                    toastStyle.applyToast(toast);
                    toastStyle.adjustParams(params);
                }

                // Only TYPE_TOAST windows are rebuilt. The new view reuses the old view's first
                // text and image, and it is set before the original show runs.
                if (unifiedStyle && params.type == WindowManager.LayoutParams.TYPE_TOAST) {
                    if (!"1".equals(view.getTag())) {
                        CharSequence msg = findFirstText((ViewGroup) view);
                        if (msg != null) {
                            toastStyle.applyToast(toast);
                            toastStyle.adjustParams(params);
                            Drawable drawable = findFirstImageDrawable((ViewGroup) view);
                            View contentView = createToastView(view.getContext(), msg, drawable);
                            toast.setView(contentView);
                        }
                    }
                }
            }
        });
    }

    /**
     * applyToast sets gravity and margins on the toast; adjustParams edits its window parameters
     * directly.
     */
    interface ToastStyle {
        void applyToast(Toast toast);

        void adjustParams(LayoutParams params);
    }

    private class DefaultToastStyle implements ToastStyle {
        @Override
        public void applyToast(Toast toast) {
            // do nothing
        }

        @Override
        public void adjustParams(LayoutParams params) {
            // do nothing
        }
    }

    private class TopToastStyle implements ToastStyle {
        public void applyToast(Toast toast) {
            toast.setGravity(Gravity.TOP, 0, 0);
            toast.setMargin(0.0f, 0.0f);
        }

        @Override
        public void adjustParams(LayoutParams params) {
            // do nothing
        }
    }

    private class BottomToastStyle implements ToastStyle {
        public void applyToast(Toast toast) {
            toast.setGravity(Gravity.BOTTOM, 0, 0);
            toast.setMargin(0.0f, 0.0f);
        }

        @Override
        public void adjustParams(LayoutParams params) {
            // Bottom toasts stretch to the full window width.
            params.width = LayoutParams.MATCH_PARENT;
        }
    }

    private class CenterToastStyle implements ToastStyle {
        public void applyToast(Toast toast) {
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.setMargin(0.0f, 0.0f);
        }

        @Override
        public void adjustParams(LayoutParams params) {
            // do nothing
        }
    }
}
