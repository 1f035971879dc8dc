/*
 * Base of three hooks that share one static list of carrier views and one static hide flag. Each
 * subclass names a host class, a method and how to get a view from the hooked object; after every
 * call of that method the view, if any, is recorded once and the listener registered, then apply
 * sets every recorded view to GONE or VISIBLE. onConfigChanged updates the flag from ShareManager
 * and reapplies it at once.
 */
package com.nortetia.flyme.hook.keyguard.carrier;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.view.View;

import com.nortetia.flyme.common.utils.ConstUtils;
import com.nortetia.flyme.tools.policy.ShareManager;
import com.nortetia.flyme.xposed.HookEntrance;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Shared part of the keyguard carrier hooks: the carrier views they collect are hidden while
 * hide_carrier_text is on (the lunar date then stands in their place), and shown again when it is
 * switched off. The setting is read at install and followed live.
 */
abstract class CarrierTextHook implements HookEntrance.BarHookCallback, ShareManager.ConfigListener {
    /**
     * Static, so views collected by any subclass are updated by any other; weak references let the
     * host drop its views, and cleared entries are skipped by apply.
     */
    private static final List<WeakReference<View>> carrierViews = new ArrayList<>();
    /**
     * Written by each subclass's installHooks and by the listener; all of them read the same
     * preference.
     */
    private static boolean hideCarrier;

    /**
     * The method after which the hook acts.
     */
    protected abstract String getMethodName();

    /**
     * The carrier view the call concerns, or null when the call only re-applies the setting.
     */
    protected abstract View getCarrierView(Object target);

    static void apply() {
        synchronized (carrierViews) {
            for (WeakReference<View> ref : carrierViews) {
                View view = ref.get();
                if (view != null) {
                    view.setVisibility(hideCarrier ? View.GONE : View.VISIBLE);
                }
            }
        }
    }

    @Override
    public void onConfigChanged(Context context, String key, String value) {
        if (ConstUtils.HIDE_CARRIER_TEXT.equals(key)) {
            // Only the exact string "1" hides; any other value, including null, shows the views.
            hideCarrier = "1".equals(value);
            apply();
        }
    }

    @Override
    public void installHooks(Class<?> clazz, XC_LoadPackage.LoadPackageParam lpparam, SharedPreferences prefs, Resources res) {
        hideCarrier = prefs.getBoolean(ConstUtils.HIDE_CARRIER_TEXT, false);
        XposedBridge.hookAllMethods(clazz, getMethodName(), new XC_MethodHook() {
            @Override
            protected void afterHookedMethod(MethodHookParam param) {
                View view = getCarrierView(param.thisObject);
                if (view != null) {
                    ShareManager.getInstance(view.getContext()).addListener(CarrierTextHook.this);
                    synchronized (carrierViews) {
                        boolean known = false;
                        for (WeakReference<View> ref : carrierViews) {
                            // Identity comparison, so the same view collected on many calls is
                            // stored once.
                            known |= ref.get() == view;
                        }
                        if (!known) {
                            carrierViews.add(new WeakReference<>(view));
                        }
                    }
                }
                // Runs even when no view was found, which is how SimStateHook re-applies the
                // setting.
                apply();
            }
        });
    }
}
