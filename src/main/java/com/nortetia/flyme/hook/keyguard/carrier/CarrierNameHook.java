/*
 * Applies the shared carrier hiding to CarrierText after each updateCarrierText call, so the
 * host's own update can't leave it visible.
 */
package com.nortetia.flyme.hook.keyguard.carrier;

import android.view.View;

/**
 * The keyguard carrier name (CarrierText), hidden again after each update of its text.
 */
public class CarrierNameHook extends CarrierTextHook {
    @Override
    public String getTargetClassName() {
        return "com.android.keyguard.CarrierText";
    }

    @Override
    protected String getMethodName() {
        return "updateCarrierText";
    }

    @Override
    protected View getCarrierView(Object target) {
        // The hooked object is the carrier view itself.
        return (View) target;
    }
}
