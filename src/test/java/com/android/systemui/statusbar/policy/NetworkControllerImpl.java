/*
 * refreshCarrierLabel counts its calls in refreshes, while refreshCarrierLabelMz does nothing, so
 * a test can tell which one ran. getMobileDataController returns this same object, so
 * isMobileDataEnabled reads mobileDataEnabled, which is true by default. Each nested controller
 * starts with a State whose flags are all false. getLabel returns networkName, which is null until
 * set.
 */
package com.android.systemui.statusbar.policy;

import android.content.Context;
import android.telephony.SubscriptionInfo;

/** Test stand-in for SystemUI's network controller and its per-SIM and WiFi controllers. */
public class NetworkControllerImpl {
    public Context mContext;
    public boolean mAirplaneMode;
    public boolean mobileDataEnabled = true;
    public int refreshes;

    public NetworkControllerImpl(Context context) {
        mContext = context;
    }

    public void refreshCarrierLabel() {
        refreshes++;
    }

    public void refreshCarrierLabelMz() {
    }

    public NetworkControllerImpl getMobileDataController() {
        return this;
    }

    public boolean isMobileDataEnabled() {
        return mobileDataEnabled;
    }

    public static class State {
        public boolean connected, airplaneMode, enabled;
    }

    public static class MobileSignalController {
        public SubscriptionInfo mSubscriptionInfo;
        public State mCurrentState = new State();
        public Object mNetworkType;
        public String networkName;

        public String getLabel() {
            return networkName;
        }
    }

    public static class WifiSignalController {
        public State mCurrentState = new State();

        public void notifyListeners() {
        }
    }
}
