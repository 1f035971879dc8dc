/*
 * Both methods accept their arguments and do nothing, so a call succeeds and changes no state.
 */
package com.android.systemui.statusbar;

import java.util.List;

/** Test stand-in for SystemUI's signal cluster, told of the SIMs and each SIM's data indicators. */
public class SignalClusterView {
    public void setSubs(List<?> subs) {
    }

    public void setMobileDataIndicators(Object statusIcon, Object qsIcon, int statusType, int qsType, boolean activityIn,
            boolean activityOut, String typeContentDescription, String description, boolean isWide, int subId) {
    }
}
