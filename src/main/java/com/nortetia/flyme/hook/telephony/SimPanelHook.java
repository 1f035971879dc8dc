/*
 * Routes three stages of a quick settings panel adapter to a HookCallback through Xposed hooks
 * that install sets up once. When the detail view is created, the callback first gets the context,
 * its resources and a weak handle on the parent view, and then the create callbacks run around the
 * original method. Item refreshes run the resume callbacks around the original, with SIM items
 * injected before the original body runs. An item tap is passed on before the original handler,
 * together with the enclosing tile.
 */
package com.nortetia.flyme.hook.telephony;

import android.content.Context;
import android.content.res.Resources;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;

import java.lang.ref.WeakReference;

/**
 * Hooks a quick settings SIM panel, the detail adapter of a tile that lists QSDetailItems, and
 * hands its steps to a HookCallback: creating the detail view (attach, then the create
 * callbacks), refreshing its items (the resume callbacks around injectSimItems) and a tap on an
 * item (onSimItemSelected, with the tile that owns the panel).
 */
public class SimPanelHook {

    /**
     * Each MethodHookParam is the live hooked call, so a callback that changes its args or result
     * changes what the panel does.
     */
    public interface HookCallback {
        void attach(Context context, Resources res, WeakReference view);

        void onBeforeOnCreate(XC_MethodHook.MethodHookParam param);

        void onAfterOnCreate(XC_MethodHook.MethodHookParam param);

        void onBeforeOnResume(XC_MethodHook.MethodHookParam param);

        void onAfterOnResume(XC_MethodHook.MethodHookParam param);

        void injectSimItems(XC_MethodHook.MethodHookParam param, Class<?> itemClass);

        void onSimItemSelected(XC_MethodHook.MethodHookParam param, Object tile);
    }

    private final HookCallback callback;

    public SimPanelHook(HookCallback callback) {
        this.callback = callback;
    }

    /**
     * panelClass is the detail adapter, an inner class of its tile; itemClass is QSDetailItems.Item.
     */
    public void install(Class<?> panelClass, final Class<?> itemClass) {
        // hookAllMethods hooks every overload with this name, so each variant of createDetailView
        // reaches the same callbacks.
        XposedBridge.hookAllMethods(panelClass, "createDetailView", new XC_MethodHook() {
            @Override
            protected void beforeHookedMethod(MethodHookParam param) {
                // createDetailView(Context, View convertView, ViewGroup parent) refreshes the items
                // itself, so the callback is attached first.
                Context context = (Context) param.args[0];
                // Only the parent view is held, and only weakly, so the callback does not keep the
                // panel's view tree alive once nothing else refers to it.
                callback.attach(context, context.getResources(), new WeakReference<>(param.args[2]));
                callback.onBeforeOnCreate(param);
            }

            @Override
            protected void afterHookedMethod(MethodHookParam param) {
                callback.onAfterOnCreate(param);
            }
        });
        XposedBridge.hookAllMethods(panelClass, "updateItems", new XC_MethodHook() {
            @Override
            protected void beforeHookedMethod(MethodHookParam param) {
                callback.onBeforeOnResume(param);
                // Runs after onBeforeOnResume and before the original updateItems body, so
                // whatever the callback adds is in place before the original code executes.
                callback.injectSimItems(param, itemClass);
            }

            @Override
            protected void afterHookedMethod(MethodHookParam param) {
                callback.onAfterOnResume(param);
            }
        });
        XposedBridge.hookAllMethods(panelClass, "onDetailItemClick", new XC_MethodHook() {
            @Override
            protected void beforeHookedMethod(MethodHookParam param) {
                // this$0 is the inner adapter's reference to its enclosing tile. The callback runs
                // before the original click handler, so setting a result on param skips that
                // handler.
                callback.onSimItemSelected(param, XposedHelpers.getObjectField(param.thisObject, "this$0"));
            }
        });
    }
}
