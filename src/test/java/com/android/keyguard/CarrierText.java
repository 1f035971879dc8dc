/*
 * A TextView whose updateCarrierText always sets the fixed text "CMCC", giving tests a known
 * carrier string.
 */
package com.android.keyguard;

import android.content.Context;
import android.widget.TextView;

/** Stands for the keyguard carrier name in tests. */
public class CarrierText extends TextView {
    public CarrierText(Context context) {
        super(context);
    }

    public void updateCarrierText() {
        setText("CMCC");
    }
}
