/*
 * Lazily creates one shared FlashLight, choosing the implementation from mzSupported. It is
 * initialized once, with the context and handler of the first caller.
 */
package com.nortetia.flyme.tools.policy;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

public class FlashLightFactory {

    private static FlashLight instance;

    private static boolean mzSupported = false;

    public static FlashLight getInstance(Context context, Handler callerHandler) {
        synchronized (FlashLightFactory.class) {
            if (instance == null) {
                // With mzSupported false, as it is initialized here, a SystemFlashLight is built.
                if (mzSupported) {
                    Log.d("FlashLightFactory", "MZFlashLight");
                    instance = new MeizuFlashLight();
                } else {
                    Log.d("FlashLightFactory", "BroadcastFlashLight");
                    instance = new SystemFlashLight();
                }
                instance.init(context, callerHandler);
            }
            return instance;
        }
    }
}
