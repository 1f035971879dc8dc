/*
 * After SystemUI's brightness dialog activity finishes onCreate, the hook restyles it. It makes
 * the decrease and increase buttons fully opaque, gives their shared parent the volume dialog
 * background drawable, clears the window's decor background, and pushes the dialog down with extra
 * top padding.
 */
package com.nortetia.flyme.hook.homekey;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.nortetia.flyme.common.utils.ConstUtils;
import com.nortetia.flyme.common.utils.DensityUtils;
import com.nortetia.flyme.xposed.HookEntrance;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

public class BrightnessDialogHook implements HookEntrance.BarHookCallback {

    @Override
    public String getTargetClassName() {
        return "com.android.systemui.settings.BrightnessDialog";
    }

    @Override
    public void installHooks(Class<?> dialogClass, XC_LoadPackage.LoadPackageParam lpparam, SharedPreferences prefs, Resources res) {
        // Runs after the stock onCreate, so the dialog's layout is already inflated and
        // findViewById can reach its views.
        XposedHelpers.findAndHookMethod(dialogClass, "onCreate", Bundle.class, new XC_MethodHook() {

            @Override
            protected void afterHookedMethod(MethodHookParam param) {
                Activity activity = (Activity) param.thisObject;
                Resources res = activity.getResources();
                // The ids and the drawable are looked up by name in the SystemUI package at
                // runtime, because they belong to SystemUI's resources rather than this module's.
                ImageView brightnessReduce = (ImageView) activity.findViewById(res.getIdentifier("brightness_reduce", "id",
                        ConstUtils.SYSTEM_UI_PACKAGE_NAME));
                brightnessReduce.setAlpha(1f);
                ImageView brightnessAdd = (ImageView) activity.findViewById(res.getIdentifier("brightness_increase", "id",
                        ConstUtils.SYSTEM_UI_PACKAGE_NAME));
                brightnessAdd.setAlpha(1f);
                View volumeDialogContainer = (View) brightnessAdd.getParent();
                volumeDialogContainer.setBackground(res.getDrawable(res.getIdentifier("volume_dialog_background", "drawable",
                        ConstUtils.SYSTEM_UI_PACKAGE_NAME)));

                View volumeDialog = (View) volumeDialogContainer.getParent();
                int paddingTop = DensityUtils.dpToPx(activity, 80f);
                activity.getWindow().getDecorView().setBackgroundColor(Color.TRANSPARENT);
                // The offset is added to the existing top padding instead of replacing it. For
                // example, an existing 16px plus a dpToPx result of 240 gives 256px.
                volumeDialog.setPadding(volumeDialog.getPaddingLeft(), paddingTop + volumeDialog.getPaddingTop(),
                        volumeDialog.getPaddingRight(), volumeDialog.getPaddingBottom());

            }
        });
    }
}
