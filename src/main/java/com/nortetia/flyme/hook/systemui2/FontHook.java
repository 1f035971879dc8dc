package com.nortetia.flyme.hook.systemui2;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.widget.TextView;

import com.nortetia.flyme.common.utils.FileUtils;
import com.nortetia.flyme.hook.systemui.PreferencesCache;
import com.nortetia.flyme.xposed.HookEntrance;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.io.File;

/**
 * Per-app font. The font screens (AppFontDropActivity) store, per package, "0" (system font),
 * "-1" (global settings) or the title of a font, the file title + ".ttf" in the app's private
 * fonts folder or, failing that, its public one. A chosen font replaces every typeface the app's
 * text views set, keeping the requested style.
 */
public class FontHook implements HookEntrance.HookModule {
    public static final String LIST_NAME = "app_font_list";

    /**
     * The font file chosen for the package, or null for "0", "-1", no entry or a missing file.
     */
    static File getFontFile(String packageName) {
        String title = PreferencesCache.getPreferencesByName(LIST_NAME).getString(packageName, "-1");
        if ("0".equals(title) || "-1".equals(title)) {
            return null;
        }
        File file = new File(FileUtils.ensurePrivateDir(null, "fonts", true, false), title + ".ttf");
        if (!file.exists()) {
            file = new File(FileUtils.getAppDir("fonts"), title + ".ttf");
        }
        return file.exists() ? file : null;
    }

    @Override
    public boolean isTargetPackage(XC_LoadPackage.LoadPackageParam lpparam, SharedPreferences prefs, Resources res) {
        return getFontFile(lpparam.packageName) != null;
    }

    @Override
    public void handleLoadPackage(XC_LoadPackage.LoadPackageParam lpparam, SharedPreferences prefs, Resources res) {
        final Typeface font = Typeface.createFromFile(getFontFile(lpparam.packageName));
        XposedHelpers.findAndHookMethod(TextView.class, "setTypeface", Typeface.class, new XC_MethodHook() {
            @Override
            protected void beforeHookedMethod(MethodHookParam param) {
                Typeface typeface = (Typeface) param.args[0];
                param.args[0] = Typeface.create(font, typeface == null ? Typeface.NORMAL : typeface.getStyle());
            }
        });
    }
}
