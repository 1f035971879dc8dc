/*
 * Contract for a flash light backend: initialize it with a context and handler, switch the light,
 * and report its state.
 */
package com.nortetia.flyme.tools.policy;

import android.content.Context;
import android.os.Handler;

public interface FlashLight {

    public void init(Context context, Handler callerHandler);

    public void turnOn();

    public void turnOff();

    public void turnOffFlash();

    public boolean isOn();

    public boolean isAvailable();

}
