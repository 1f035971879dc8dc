/*
 * Re-applies the shared carrier visibility after each handleSimStateChange of
 * KeyguardUpdateMonitor, without collecting any view of its own.
 */
package com.nortetia.flyme.hook.keyguard.carrier;

import android.view.View;

/**
 * A SIM state change makes the keyguard show its carrier views afresh; the setting is applied to
 * them again after KeyguardUpdateMonitor has handled the change.
 */
public class SimStateHook extends CarrierTextHook {
    @Override
    public String getTargetClassName() {
        return "com.android.keyguard.KeyguardUpdateMonitor";
    }

    @Override
    protected String getMethodName() {
        return "handleSimStateChange";
    }

    @Override
    protected View getCarrierView(Object target) {
        // Null makes the base hook skip listener registration and collection and only call apply.
        return null;
    }
}
