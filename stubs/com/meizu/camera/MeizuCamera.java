/*
 * Stand-in for com.meizu.camera.MeizuCamera, the Flyme framework's camera API (a device API that
 * can't be had here). It holds the torch state only; there is no flash on this machine.
 */
package com.meizu.camera;

public class MeizuCamera {
    public interface FlashLightListener {
        void onFlashLight(boolean available);
    }

    public interface MeizuCameraErrorCallback {
        void onError(int error);
    }

    private boolean torchOn;

    public static MeizuCamera open(int cameraId) {
        return new MeizuCamera();
    }

    public void setFlashLightListener(FlashLightListener listener) {
        if (listener != null) {
            listener.onFlashLight(true);
        }
    }

    public void setMeizuCameraErrorCallback(MeizuCameraErrorCallback callback) {
    }

    public void openTorch() {
        torchOn = true;
    }

    public void closeTorch() {
        torchOn = false;
    }

    public void release() {
        torchOn = false;
    }
}
