/*
 * Rewrites the SystemUI status-bar operator label through Xposed hooks on the network controller,
 * the per-SIM mobile signal controller, the WiFi signal controller and the Flyme network-name
 * merger. Settings are read from prefs when the hooks are installed. A ShareManager listener,
 * registered each time the network controller is constructed, then keeps them current and calls
 * refreshCarrierLabel on the captured controller when one changes. getLabel swaps in a custom
 * name, or a placeholder for a hidden SIM, and may append the network type. mergeNetWorkNames then
 * strips the placeholder pieces and pushes the merged text to primaryBar.
 */
package com.nortetia.flyme.hook.statusbar;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.telephony.SubscriptionInfo;
import android.util.SparseIntArray;

import com.nortetia.flyme.common.utils.DrawableFolders;
import com.nortetia.flyme.hook.systemui.SystemUiHooks;
import com.nortetia.flyme.tools.policy.ShareManager;
import com.nortetia.flyme.xposed.HookEntrance;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import static com.nortetia.flyme.common.utils.ConstUtils.*;
import static com.nortetia.flyme.common.utils.StringUtils.isNotEmpty;
import static com.nortetia.flyme.common.utils.StringUtils.safeEquals;
import static de.robv.android.xposed.XposedHelpers.callMethod;
import static de.robv.android.xposed.XposedHelpers.findAndHookMethod;
import static de.robv.android.xposed.XposedHelpers.findClass;
import static de.robv.android.xposed.XposedHelpers.getBooleanField;
import static de.robv.android.xposed.XposedHelpers.getObjectField;

/**
 * 更改运营商名字逻辑
 * 追加数据网络模式类型（4G/3G/2G）
 * 增加SIM卡运营商/类型显隐功能
 */
public class OperatorNameHook implements SignalIconHook.SignalListener, HookEntrance.BarHookCallback {

    /**
     * Fully qualified names resolved with findClass against the target app's class loader; the
     * network controller class itself arrives as a parameter of installHooks instead.
     */
    public static String flymeNetWorkNameClass = "com.flyme.systemui.statusbar.ext.FlymeStatusBarPluginImpl.FlymeNetWorkName";
    public static String mobileSignalControllerClass = "com.android.systemui.statusbar.policy.NetworkControllerImpl.MobileSignalController";
    public static String wifiSignalControllerClass = "com.android.systemui.statusbar.policy.NetworkControllerImpl.WifiSignalController";

    /**
     * Created in the controller constructor hook and handed to ShareManager; a later construction
     * creates and adds another listener.
     */
    private ShareManager.ConfigListener shareListener;

    /**
     * The settings fields start false or null, take their prefs values in installHooks, and are
     * then updated by the config listener.
     */
    private boolean replaceOperatorName = false;

    private String firstCustomOperatorName = null;
    private String secondCustomOperatorName = null;

    private String operatorSeparator = null;
    private boolean operatorNameAddType = false, operatorNameAddOnlyData = false;
    private boolean showTwoG = false;
    private boolean hideSim1OperatorName = false, hideSim2OperatorName = false;

    /**
     * Maps a subscription id to 1 when onDataStateChanged last reported data enabled, or 0 when it
     * reported disabled; getLabel treats a missing id as 0.
     */
    private SparseIntArray subscriptionStates;
    /**
     * getLabel returns this marker for a hidden SIM so the mergeNetWorkNames hook can find and cut
     * it. For example, with separator "|" and merged text "@+$|B", hiding SIM1 removes the leading
     * "@+$|" and leaves "B".
     */
    private String separatorPlaceholder = "@+$";

    public OperatorNameHook() {
        subscriptionStates = new SparseIntArray();
    }

    @Override
    public void onSubsChanged() {
        // Subscription ids may change with the SIM set, so every recorded state is dropped until
        // onDataStateChanged fills the map again.
        subscriptionStates.clear();
    }

    @Override
    public String getTargetClassName() {
        // Joins the SystemUI policy package prefix with NetworkControllerImpl to name the class
        // this callback hooks.
        return SystemUiHooks.statusBarPolicyPackage + "NetworkControllerImpl";
    }

    @Override
    public void onDataStateChanged(int subscriptionId, boolean enable) {
        subscriptionStates.put(subscriptionId, enable ? 1 : 0);
    }

    /**
     * Written by the WiFi notifyListeners hook and read by getLabel's after hook, so mobile data
     * counts as inactive while WiFi is connected.
     */
    private boolean wifiConnected;
    /**
     * The most recently constructed network controller. It stays null until the constructor hook
     * runs, which is why every refreshCarrierLabel call checks it first.
     */
    private Object controllerInstance;

    @Override
    public void installHooks(Class<?> networkControllerClass, XC_LoadPackage.LoadPackageParam lpparam, SharedPreferences prefs, Resources moduleRes) {
        // These prefs values only seed the fields; later changes arrive through the config
        // listener as strings.
        replaceOperatorName = prefs.getBoolean(SB_REPLACE_OPERATOR_NAME, false);
        firstCustomOperatorName = prefs.getString(SB_CUSTOM_FIRST_OPERATOR_NAME, null);
        secondCustomOperatorName = prefs.getString(SB_CUSTOM_SECOND_OPERATOR_NAME, null);
        operatorSeparator = prefs.getString(SB_CUSTOM_OPERATOR_SEPARATOR, null);
        operatorNameAddType = prefs.getBoolean(SB_OPERATOR_NAME_ADD_TYPE, false);
        operatorNameAddOnlyData = prefs.getBoolean(SB_OPERATOR_NAME_ADD_ONLY_DATA, false);
        hideSim1OperatorName = prefs.getBoolean(SB_HIDE_SIM1_OPERATOR_NAME, false);
        hideSim2OperatorName = prefs.getBoolean(SB_HIDE_SIM2_OPERATOR_NAME, false);
        showTwoG = prefs.getBoolean(SB_OPERATOR_NAME_SHOW_TWO_G, false);

        XposedBridge.hookAllConstructors(networkControllerClass, new XC_MethodHook() {
            @Override
            protected void afterHookedMethod(MethodHookParam param) throws Throwable {
                final Context context = (Context) getObjectField(param.thisObject, "mContext");
                // Captured after each construction so the listener and the WiFi hook can refresh
                // the label later.
                controllerInstance = param.thisObject;
                shareListener = new ShareManager.ConfigListener() {
                    @Override
                    public void onConfigChanged(Context context, String key, String value) {
                        boolean update = false;
                        // Boolean settings arrive as strings: "1" means true and any other value,
                        // including null, means false. update is set only when the stored value
                        // actually changes.
                        if (SB_HIDE_SIM1_OPERATOR_NAME.equals(key) && hideSim1OperatorName != "1".equals(value)) {
                            hideSim1OperatorName = "1".equals(value);
                            update = true;
                        }
                        if (SB_HIDE_SIM2_OPERATOR_NAME.equals(key) && hideSim2OperatorName != "1".equals(value)) {
                            hideSim2OperatorName = "1".equals(value);
                            update = true;
                        }
                        if (SB_OPERATOR_NAME_ADD_TYPE.equals(key) && operatorNameAddType != "1".equals(value)) {
                            operatorNameAddType = "1".equals(value);
                            update = true;
                        }
                        if (SB_OPERATOR_NAME_ADD_ONLY_DATA.equals(key) && operatorNameAddOnlyData != "1".equals(value)) {
                            operatorNameAddOnlyData = "1".equals(value);
                            update = true;
                        }
                        if (SB_REPLACE_OPERATOR_NAME.equals(key) && replaceOperatorName != "1".equals(value)) {
                            replaceOperatorName = "1".equals(value);
                            update = true;
                        }
                        // String settings store the raw value, so a null value clears a custom
                        // name or the separator.
                        if (SB_CUSTOM_FIRST_OPERATOR_NAME.equals(key) && !safeEquals(firstCustomOperatorName, value)) {
                            firstCustomOperatorName = value;
                            update = true;
                        }
                        if (SB_CUSTOM_SECOND_OPERATOR_NAME.equals(key) && !safeEquals(secondCustomOperatorName, value)) {
                            secondCustomOperatorName = value;
                            update = true;
                        }
                        if (SB_CUSTOM_OPERATOR_SEPARATOR.equals(key) && !safeEquals(operatorSeparator, value)) {
                            operatorSeparator = value;
                            update = true;
                        }
                        if (SB_OPERATOR_NAME_SHOW_TWO_G.equals(key) && showTwoG != "1".equals(value)) {
                            showTwoG = "1".equals(value);
                            update = true;
                        }
                        // One refresh covers the change, since each callback carries a single key.
                        if (update && controllerInstance != null) {
                            callMethod(controllerInstance, "refreshCarrierLabel");
                        }
                    }
                };
                ShareManager.getInstance(context).addListener(shareListener);
            }
        });

        // 运营商名字更改
        Class<?> networkNameClass = findClass(flymeNetWorkNameClass, lpparam.classLoader);
        XposedBridge.hookAllMethods(networkNameClass, "mergeNetWorkNames", new XC_MethodHook() {
            @Override
            protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
                // The separator argument is swapped only when names are being replaced and a
                // non-empty separator is configured. Because args[1] is rewritten here, the after
                // hook matches the placeholder against the replaced separator.
                if (replaceOperatorName && operatorSeparator != null && operatorSeparator.length() > 0) {
                    param.args[1] = operatorSeparator;
                }
            }

            @Override
            protected void afterHookedMethod(MethodHookParam param) throws Throwable {
                String result = (String) param.getResult();
                // The merged text is left untouched unless at least one SIM is hidden.
                if (hideSim1OperatorName || hideSim2OperatorName) {
                    if (result == null) {
                        // A null result becomes "" so the length check works; setResult then
                        // returns "" instead of null.
                        result = "";
                    }
                    if (result.length() > 0) {
                        String separator = (String) param.args[1];
                        // With both SIMs hidden, the whole label is emptied, whatever the name
                        // count.
                        if (hideSim1OperatorName && hideSim2OperatorName) {
                            result = "";
                        } else if (((Object[]) param.args[0]).length > 1) {
                            if (hideSim1OperatorName && result.startsWith(separatorPlaceholder + separator)) {
                                result = result.substring((separatorPlaceholder + separator).length());
                            }
                            if (hideSim2OperatorName && result.endsWith(separator + separatorPlaceholder)) {
                                result = result.substring(0, result.length() - (separator + separatorPlaceholder).length());
                            }
                        } else {
                            // With a single name there is no separator to match, so the
                            // placeholder is removed wherever it occurs.
                            result = result.replace(separatorPlaceholder, "");
                        }
                    }
                    param.setResult(result);
                }
                // Runs on every merge, so primaryBar receives the original text as well when no
                // SIM is hidden.
                if (PhoneStatusBarHook.primaryBar != null) {
                    PhoneStatusBarHook.primaryBar.setOperatorText(result);
                }
            }
        });


        // 更改MZ运营商名字
        findAndHookMethod(networkControllerClass, "refreshCarrierLabelMz", new XC_MethodHook() {
            @Override
            protected void afterHookedMethod(MethodHookParam param) throws Throwable {
                // In airplane mode the bar shows SystemUI's own carrier_airplane_mode string,
                // looked up by name in its package resources.
                if (getBooleanField(param.thisObject, "mAirplaneMode")) {
                    Context context = (Context) getObjectField(param.thisObject, "mContext");
                    String label = DrawableFolders.getStringResource(context.getResources(), context.getPackageName(), "carrier_airplane_mode");
                    if (PhoneStatusBarHook.primaryBar != null) {
                        PhoneStatusBarHook.primaryBar.setOperatorText(label);
                    }
                }
            }
        });

        // 更改运营商名字
        Class<?> mobileSignalClass = findClass(mobileSignalControllerClass, lpparam.classLoader);
        findAndHookMethod(mobileSignalClass, "getLabel", new XC_MethodHook() {
            @Override
            protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
                // Hiding a SIM's name works with or without custom names.
                if (replaceOperatorName || hideSim1OperatorName || hideSim2OperatorName) {
                    // Slot index 1 selects the second SIM's settings; any other slot index uses
                    // the first SIM's.
                    SubscriptionInfo subscriptionInfo = (SubscriptionInfo) getObjectField(param.thisObject, "mSubscriptionInfo");
                    int simSlot = subscriptionInfo.getSimSlotIndex();
                    String customOperatorName = simSlot == 1 ? secondCustomOperatorName : firstCustomOperatorName;
                    // Setting a result in the before hook skips the original getLabel, so a hidden
                    // SIM yields only the placeholder.
                    if (simSlot == 1 ? hideSim2OperatorName : hideSim1OperatorName) {
                        param.setResult(separatorPlaceholder);
                    } else if (replaceOperatorName && isNotEmpty(customOperatorName)) {
                        Object currentState = getObjectField(param.thisObject, "mCurrentState");
                        boolean dataConnected = getBooleanField(currentState, "connected");
                        boolean airplaneMode = getBooleanField(currentState, "airplaneMode");

                        // The custom name is used only while the state reports connected and not
                        // in airplane mode; otherwise the original label is kept.
                        if (dataConnected && !airplaneMode) {
                            param.setResult(customOperatorName);
                        }
                    }
                }
            }

            @Override
            protected void afterHookedMethod(MethodHookParam param) throws Throwable {
                // This still runs after the before hook has set a result. The visibility check
                // below keeps a type suffix off the placeholder, which the merge hook must match
                // exactly.
                if (operatorNameAddType) {
                    Object signalController = param.thisObject;
                    SubscriptionInfo subscriptionInfo = (SubscriptionInfo) getObjectField(signalController, "mSubscriptionInfo");
                    int subscriptionId = subscriptionInfo.getSubscriptionId();
                    if (subscriptionInfo.getSimSlotIndex() == 1 ? !hideSim2OperatorName : !hideSim1OperatorName) {

                        // Data counts as active only if this subscription was last reported as 1
                        // and WiFi is not connected.
                        boolean dataConnected = subscriptionStates.get(subscriptionId, 0) == 1 && !wifiConnected;

                        // If the mobile data controller lookup or call throws, the error is logged
                        // and dataConnected keeps the value computed above.
                        try {
                            if (controllerInstance != null) {
                                // 判断移动数据开关
                                Object mobileDataController = callMethod(controllerInstance, "getMobileDataController");
                                dataConnected = dataConnected && (boolean) callMethod(mobileDataController, "isMobileDataEnabled");
                            }
                        } catch (Throwable t) {
                            XposedBridge.log(t.getMessage());
                            t.printStackTrace();
                        }
                        // When the only-data option is off, the type is appended whether or not
                        // data is active.
                        if (!operatorNameAddOnlyData || dataConnected) {
                            Object networkType = getObjectField(signalController, "mNetworkType");
                            if (networkType != null) {
                                String mNetworkType = networkType.toString();
                                // "4G_PLUS" also contains "4G", so it must be tested before "4G".
                                // For example, a network type whose text contains "4G_PLUS" gets
                                // "4G+". A type with neither marker gets "2G" only when showTwoG
                                // is set, and nothing otherwise.
                                if (mNetworkType.contains("3G")) {
                                    param.setResult(param.getResult() + "3G");
                                } else if (mNetworkType.contains("4G_PLUS")) {
                                    param.setResult(param.getResult() + "4G+");
                                } else if (mNetworkType.contains("4G")) {
                                    param.setResult(param.getResult() + "4G");
                                } else if (showTwoG) {
                                    param.setResult(param.getResult() + "2G");
                                }
                            }
                        }
                    }
                }
            }
        });

        // 记录WiFi连接状态并刷新运营商名字
        Class<?> wifiSignalClass = findClass(wifiSignalControllerClass, lpparam.classLoader);
        findAndHookMethod(wifiSignalClass, "notifyListeners", new XC_MethodHook() {
            @Override
            protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
                // Before WiFi listeners are notified, WiFi is recorded as connected only when it
                // is both enabled and connected. The carrier label is then refreshed so the type
                // suffix follows the new state.
                Object currentState = getObjectField(param.thisObject, "mCurrentState");
                boolean enabled = getBooleanField(currentState, "enabled");
                boolean connected = getBooleanField(currentState, "connected");

                wifiConnected = enabled && connected;

                if (controllerInstance != null) {
                    callMethod(controllerInstance, "refreshCarrierLabel");
                }
            }
        });
    }
}
