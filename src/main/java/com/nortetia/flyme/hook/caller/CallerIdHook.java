/*
 * Rewrites the caller name in the in-call app so that a contact's note is shown alongside the name
 * or in its place. It does this in three places: the heads-up view, the call card and the
 * status-bar notification title. A hook on the StatusBarNotifier constructor captures the app
 * Context, subscribes to config changes and resolves the heads-up primary text view id. The hooks
 * that rewrite the name read the shared flags and this state, and each of them builds its text
 * through getCallerLabel. The rewriting hooks are installed only when the stored show-note option
 * is on at load time; after that, showNote only switches them on or off.
 */
package com.nortetia.flyme.hook.caller;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Handler;
import android.util.Log;
import android.widget.RemoteViews;

import com.nortetia.flyme.common.utils.ConstUtils;
import com.nortetia.flyme.common.utils.ContactUtils;
import com.nortetia.flyme.common.utils.StringUtils;
import com.nortetia.flyme.hook.systemui2.PackageHook;
import com.nortetia.flyme.tools.policy.CallerFlashLight;
import com.nortetia.flyme.tools.policy.ShareManager;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

public class CallerIdHook extends PackageHook implements ShareManager.ConfigListener {

    /**
     * Set by the notifier constructor hook and overwritten with each new notifier; until the first
     * one is built it stays null and the heads-up hook does nothing.
     */
    private Context context = null;
    private boolean showNote = false;
    private boolean hideName = false;
    private boolean onlyNotification;
    /**
     * Held here because ShareManager keeps its listeners only weakly.
     */
    private CallerFlashLight callerFlashLight;
    /**
     * A value of 0 means the id has not been found, or the lookup did not resolve it, and the
     * heads-up hook then skips its change.
     */
    private static int primaryTextId = 0;

    public CallerIdHook() {
        super("com.android.incallui");
    }


    /**
     * Returns null when the contact has no name or no note can be found, and callers then keep the
     * original text. For name "Ann" and note "Work", the result is "Ann(Work)", or just "Work"
     * when hideName is set. The lookup by phone number runs only if the lookup by personId throws;
     * if that lookup succeeds but the note is empty, the method returns null without trying the
     * number.
     */
    private String getCallerLabel(Object contactInfo) {

        String name = (String) XposedHelpers.getObjectField(contactInfo, "name");
        if (StringUtils.isNotEmpty(name)) {
            try {
                long personId = XposedHelpers.getLongField(contactInfo, "personId");
                String callerNote = ContactUtils.getNoteByContactId(context, personId);
                if (StringUtils.isNotEmpty(callerNote)) {
                    if (hideName) {
                        return callerNote;
                    } else {
                        return name + "(" + callerNote + ")";
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
                try {
                    String number = (String) XposedHelpers.getObjectField(contactInfo,
                            "number");
                    long contactId = ContactUtils.getRawContactIdByPhone(context, number);
                    if (contactId != 0) {
                        String callerNote = ContactUtils.getContactNote(context, contactId);
                        if (StringUtils.isNotEmpty(callerNote)) {
                            if (hideName) {
                                return callerNote;
                            } else {
                                return name + "(" + callerNote + ")";
                            }
                        }
                    }

                } catch (Throwable t) {
                    t.printStackTrace();
                }

            }
        }
        return null;

    }

    @Override
    public void onConfigChanged(Context context, String key, String value) {

        if (ConstUtils.CALLER_SHOW_NOTE.equals(key)) {
            showNote = "1".equals(value);
        } else if (ConstUtils.CALLER_HIDE_NAME.equals(key)) {
            hideName = "1".equals(value);
        } else if (ConstUtils.CALLER_ONLY_NOTIFICATION.equals(key)) {
            onlyNotification = "1".equals(value);
        }
    }

    @Override
    public void handleLoadPackage(XC_LoadPackage.LoadPackageParam lpparam,
                                  final SharedPreferences prefs, Resources res) {
        final Class<?> statusBarNotifierClass = XposedHelpers.findClass(
                "com.android.incallui.StatusBarNotifier",
                lpparam.classLoader);
        // The caller flash light starts with the first notifier, whatever the note option, reads
        // its settings then and follows later changes as a ConfigListener.
        XposedBridge.hookAllConstructors(statusBarNotifierClass, new XC_MethodHook() {
            @Override
            protected void afterHookedMethod(MethodHookParam param) {
                if (callerFlashLight == null) {
                    Context context = (Context) XposedHelpers.getObjectField(param.thisObject, "mContext");
                    callerFlashLight = new CallerFlashLight(context, new Handler(context.getMainLooper()));
                    callerFlashLight.loadSettings(prefs);
                    callerFlashLight.register();
                }
            }
        });
        // Read once, and it decides whether any of the note hooks below are installed at all.
        showNote = prefs.getBoolean(ConstUtils.CALLER_SHOW_NOTE, false);
        if (showNote) {
            // When show-note is off at load, these two flags stay false until a config change sets
            // them.
            hideName = prefs.getBoolean(ConstUtils.CALLER_HIDE_NAME, false);
            onlyNotification = prefs.getBoolean(ConstUtils.CALLER_ONLY_NOTIFICATION,
                    false);

            XposedBridge.hookAllConstructors(statusBarNotifierClass, new XC_MethodHook() {
                @Override
                protected void afterHookedMethod(XC_MethodHook.MethodHookParam param)
                        throws Throwable {
                    context = (Context) XposedHelpers.getObjectField(
                            param.thisObject, "mContext");

                    ShareManager.getInstance(context).addListener(CallerIdHook.this);
                    // getIdentifier returns 0 when the name is not found in the app's package.
                    primaryTextId = context.getResources().getIdentifier("caller_label_primary", "id", context.getPackageName());
                }
            });
            XposedBridge.hookAllMethods(XposedHelpers.findClass(
                            "com.meizu.incallui.ui.IncomingCallNotifier", lpparam.classLoader),
                    "createHeadsUpView", new XC_MethodHook() {
                        @Override
                        protected void afterHookedMethod(XC_MethodHook.MethodHookParam param) throws Throwable {
                            if (showNote) {
                                Log.d("Incoming", "mContext=" + context + ",PRIMARY_TEXT=" + primaryTextId);
                                if (context == null || primaryTextId == 0) {
                                    return;
                                }
                                // The hooked method's result is the heads-up RemoteViews, and its
                                // second argument carries the contact info.
                                RemoteViews view = (RemoteViews) param.getResult();
                                if (view != null) {
                                    Object contactInfo = param.args[1];
                                    String label = getCallerLabel(contactInfo);
                                    if (label!=null){
                                        view.setTextViewText(primaryTextId, label);
                                    }
                                }
                            }
                        }
                    });

            Class<?> cacheEntryClass = XposedHelpers
                    .findClass("com.android.incallui.ContactInfoCache.ContactCacheEntry", lpparam.classLoader);
            XposedHelpers.findAndHookMethod(XposedHelpers.findClass("com.android.incallui.CallCardPresenter",
                            lpparam.classLoader), "getNameForCall",
                    cacheEntryClass, new XC_MethodHook() {
                        @Override
                        protected void afterHookedMethod(MethodHookParam param) throws Throwable {
                            if (showNote) {
                                // With only-notification on, the call card keeps its original name
                                // and only the notification views are changed.
                                if (onlyNotification) {
                                    return;
                                }
                                Object contactInfo = param.args[0];
                                String label = getCallerLabel(contactInfo);
                                if (label != null) {
                                    param.setResult(label);
                                }
                            }
                        }
                    });

            XposedBridge.hookAllMethods(statusBarNotifierClass, "getContentTitleEx",
                    new XC_MethodHook() {
                        @Override
                        protected void afterHookedMethod(XC_MethodHook.MethodHookParam param)
                                throws Throwable {
                            if (showNote) {
                                Object contactInfo = param.args[0];
                                String name = (String) XposedHelpers.getObjectField(contactInfo, "name");
                                // The title is replaced only when it equals the contact's name, so
                                // a title showing anything else is left as it is.
                                if (name != null && name.equals(param.getResult())) {
                                    String callerLabel = getCallerLabel(contactInfo);
                                    if (callerLabel != null) {
                                        param.setResult(callerLabel);
                                    }
                                }
                            }
                        }
                    });
        }

    }
}
