/*
 * A resource hook that returns false for every package and does nothing in
 * handleInitPackageResources, so no resource is replaced.
 */
package com.nortetia.flyme.hook.resources;

import android.content.SharedPreferences;
import android.content.res.Resources;

import com.nortetia.flyme.xposed.HookEntrance;

import de.robv.android.xposed.callbacks.XC_InitPackageResources;

/**
 * Resource hook registered for the brightness settings. The brightness settings the screens write
 * (volume keys to brightness) are handled by the key and brightness dialog hooks, and no resource
 * of theirs is replaced, so this hook handles no package.
 */
public class BrightnessHook implements HookEntrance.ResourceHook {

    @Override
    public boolean canHandlePackage(XC_InitPackageResources.InitPackageResourcesParam resparam, SharedPreferences prefs, Resources res) {
        // The answer ignores the package and the preferences alike.
        return false;
    }

    @Override
    public void handleInitPackageResources(XC_InitPackageResources.InitPackageResourcesParam resparam, SharedPreferences prefs, Resources res) {
    }
}
