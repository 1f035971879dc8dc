/*
 * Reports torch state to the system by broadcast instead of driving hardware itself. init looks up
 * the broadcast action by reflection on android.content.IntentExt, and turnOn and turnOffFlash
 * send it with a boolean "state" extra and record the state that isOn returns.
 */
package com.nortetia.flyme.tools.policy;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

public class SystemFlashLight implements FlashLight {
    private Context context;
    private Handler handler;
    private String stateAction;
    private boolean enabled;

    private void sendState(boolean on){
        // When the lookup in init failed the action is null, so nothing is sent though the
        // recorded state still changes.
        if(this.stateAction!=null){
            Intent intent= new Intent();
            intent.setAction(stateAction);
            intent.putExtra("state", on);
            context.sendBroadcast(intent);
        }
    }

    @Override
    public void turnOff() {
    }

    @Override
    public boolean isOn() {
        return enabled;
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public void turnOffFlash() {
        sendState(false);
        enabled=false;
    }

    @Override
    public void turnOn() {
       sendState(true);
       enabled=true;
    }

    @Override
    public void init(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
        try {
            Class<?> intentExt = Class.forName("android.content.IntentExt");
            // get(null) reads a static field; any of the three caught exceptions leaves
            // stateAction null.
            stateAction= intentExt.getField("MZ_ACTION_FLASHLIGHT_STATE_CHANGE").get(null).toString();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }
}
