/*
 * Drives the torch through the MeizuCamera library and tracks whether it can be used. init stores
 * the context and handler and opens the camera. The flash-light listener then keeps available
 * current, and the error callback schedules reopenCamera through the handler, which retries until
 * a camera is obtained. turnOn and turnOffFlash switch the torch only while available, isOn
 * reports on only when the torch was switched on and is still usable, and turnOff releases the
 * camera.
 */
package com.nortetia.flyme.tools.policy;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.meizu.camera.MeizuCamera;

public class MeizuFlashLight implements FlashLight {
    private Context context;
    private Handler handler;

    private static String TAG ="MZFlashLight";

    private MeizuCamera camera=null;
    /**
     * Last state set by turnOn or turnOffFlash, cleared when the camera reports the flash
     * unusable.
     */
    private boolean torchOn=false;
    /**
     * Starts true so turnOn can act before the first availability callback arrives.
     */
    private boolean available =true;
    private MeizuCamera.FlashLightListener flashLightListener=null;
    private MeizuCamera.MeizuCameraErrorCallback errorCallback=null;


    private void initCamera() {
        // 获取MeizuCamera实例
        if(camera==null) {
            // Opening happens only when no camera is held, so repeated init calls reuse the open
            // instance.
            camera = MeizuCamera.open(4);
            flashLightListener= new MeizuCamera.FlashLightListener(){
                @Override
                public void onFlashLight(boolean available) {
                    Log.i(TAG, "onFlashLight call back called --- enabled = "
                            + available);
                    MeizuFlashLight.this.setAvailable(available);
                    // Once the flash becomes unusable the torch counts as off, and isOn stays
                    // false after availability returns until turnOn runs again.
                    if(!available) {
                        if (torchOn) {
                            torchOn = false;
                        }
                    }
                }
            };
            errorCallback=new MeizuCamera.MeizuCameraErrorCallback(){
                @Override
                public void onError(int error){
                    Log.v(TAG, "onError() -- msgType = " + error);
                    // Error code 100 schedules reopenCamera on the handler after 3000 ms; other
                    // codes are only logged.
                    if(error== 100)
                    {
                        Log.v(TAG,"onError:   MediaServer died...so we have to init mMeizuCamera again in 1000ms...");
                        handler.postDelayed(MeizuFlashLight.this.reopenCamera,3000);
                    }
                }
            };
            camera.setFlashLightListener(  flashLightListener);
            camera.setMeizuCameraErrorCallback(  errorCallback);
        }
    }

    // 当出现错误的时候需要重新初始化
    private Runnable reopenCamera = new Runnable() {
        public void run() {
            try{
                // The old instance is released before a new one is opened.
                if (camera != null) {
                    Log.v(TAG, "onError:   mMeizuCamera released first...");
                    camera.release();
                    camera = null;
                }
                Log.v(TAG, "onError:   init mMeizuCamera again...");
                initCamera();
                camera.setFlashLightListener(flashLightListener);
                camera.setMeizuCameraErrorCallback(errorCallback);
                Log.v(TAG, "onError:   init mMeizuCamera success!!");
            } catch (Exception e) {

                e.printStackTrace();
                // A retry is queued every 1000 ms only while no camera could be opened; a failure
                // after opening leaves that instance in place.
                if (camera == null) {
                    Log.v(TAG, "onError:   exception = " + e, e);
                    handler.postDelayed(reopenCamera, 1000);
                }
            }
        }
    };

    private void setAvailable(boolean available) {
        this.available = available;
    }

    @Override
    public void turnOff() {
        // After release no camera is held, and init has to be called again to open one.
        if(camera!=null) {
            camera.release();
            camera = null;
        }
    }

    @Override
    public boolean isOn() {
        return torchOn&&available;
    }

    @Override
    public boolean isAvailable() {
        return available;
    }

    @Override
    public void turnOffFlash() {
        try {
            // With no camera or an unusable flash the call is skipped and torchOn keeps its value.
            if(camera!=null && available) {
                camera.closeTorch();
                torchOn=false;
            }
        }catch (Throwable e){
            Log.d(TAG,e.getMessage());
            e.printStackTrace();
        }
    }


    @Override
    public void turnOn() {
        try {
            if(available) {
                camera.openTorch();
                // torchOn becomes true only when openTorch returns without throwing.
                torchOn=true;
            }
        }catch (Throwable e){
            Log.d(TAG,e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public void init(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
        initCamera();
    }
}
