/*
 * Collects the carrier TextView of EmergencyCarrierArea once the area inflates, so the shared hide
 * setting covers that line as well.
 */
package com.nortetia.flyme.hook.keyguard.carrier;

import android.view.View;

import de.robv.android.xposed.XposedHelpers;

/**
 * The carrier line of the keyguard's emergency area (EmergencyCarrierArea.mCarrierText).
 */
public class EmergencyCarrierHook extends CarrierTextHook {
    @Override
    public String getTargetClassName() {
        return "com.android.keyguard.EmergencyCarrierArea";
    }

    @Override
    protected String getMethodName() {
        return "onFinishInflate";
    }

    @Override
    protected View getCarrierView(Object target) {
        // Read from the mCarrierText field of the inflated area.
        return (View) XposedHelpers.getObjectField(target, "mCarrierText");
    }
}
