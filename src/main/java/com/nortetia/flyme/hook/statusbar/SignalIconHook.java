package com.nortetia.flyme.hook.statusbar;

import android.content.SharedPreferences;
import android.content.res.Resources;

import com.nortetia.flyme.xposed.HookEntrance;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

/**
 * Watches the signal cluster for SIM subscription and mobile data changes and reports them to its
 * listener (the operator name hook). It targets the cluster view, not NetworkControllerImpl, so
 * both hooks stay registered.
 */
public class SignalIconHook implements HookEntrance.BarHookCallback {

    /** Told when the subscriptions change and when a subscription's data state changes. */
    public interface SignalListener {
        void onSubsChanged();

        void onDataStateChanged(int subscriptionId, boolean enable);
    }

    private SignalListener listener;

    public void setListener(SignalListener listener) {
        this.listener = listener;
    }

    @Override
    public String getTargetClassName() {
        return "com.android.systemui.statusbar.SignalClusterView";
    }

    @Override
    public void installHooks(Class<?> clazz, XC_LoadPackage.LoadPackageParam lpparam, SharedPreferences prefs, Resources res) {
        XposedBridge.hookAllMethods(clazz, "setSubs", new XC_MethodHook() {
            @Override
            protected void afterHookedMethod(MethodHookParam param) {
                if (listener != null) {
                    listener.onSubsChanged();
                }
            }
        });
        // setMobileDataIndicators(..., int statusType, ..., int subId): the subscription is the
        // last argument, and a data type icon (a non-zero type, the first int) means data is on.
        XposedBridge.hookAllMethods(clazz, "setMobileDataIndicators", new XC_MethodHook() {
            @Override
            protected void afterHookedMethod(MethodHookParam param) {
                Object[] args = param.args;
                if (listener == null || args.length == 0 || !(args[args.length - 1] instanceof Integer)) {
                    return;
                }
                int type = 0;
                for (int i = 0; i < args.length - 1; i++) {
                    if (args[i] instanceof Integer) {
                        type = (Integer) args[i];
                        break;
                    }
                }
                listener.onDataStateChanged((Integer) args[args.length - 1], type != 0);
            }
        });
    }
}
