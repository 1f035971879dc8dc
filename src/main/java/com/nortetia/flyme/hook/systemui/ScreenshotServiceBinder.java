/*
 * Requests a screenshot from the system UI screenshot service by binding to it, sending one
 * message over a Messenger, and unbinding when the service replies or after a ten-second timeout,
 * whichever comes first. The connection field, guarded by lock, marks a request in flight: while
 * it is non-null, further requests are ignored. Each callback first checks that connection still
 * refers to its own binding before acting, so a late reply or a late connect after a timeout does
 * nothing. The timeout and the reply handler both run on the looper of the handler given to the
 * constructor.
 */
package com.nortetia.flyme.hook.systemui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class ScreenshotServiceBinder {
    final Object lock = new Object();
    private Context context;
    private Handler handler;
    private ServiceConnection connection = null;

    /**
     * Posted ten seconds after a successful bind. If no reply has arrived by then, it unbinds and
     * clears connection so that a new request can bind again.
     */
    final Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (lock) {
                if (connection != null) {
                    context.unbindService(connection);
                    connection = null;
                }
            }
        }
    };

    public ScreenshotServiceBinder(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    public void takeScreenshot() {
        bindAndTakeScreenshot(false);
    }

    /**
     * longPress is passed to the service under the "long_press" bundle key.
     */
    public void bindAndTakeScreenshot(final boolean longPress) {
        synchronized (lock) {
            // When a request is already in flight, this call does nothing rather than queuing a
            // second screenshot.
            if (connection == null) {
                final ComponentName serviceComponent = new ComponentName("com.android.systemui",
                        "com.android.systemui.screenshot.TakeScreenshotService");
                final Intent serviceIntent = new Intent();
                serviceIntent.setComponent(serviceComponent);
                ServiceConnection thisConnection = new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                        synchronized (lock) {
                            // If the timeout has already cleared or replaced connection, this
                            // stale callback sends nothing.
                            if (connection == this) {
                                Messenger messenger = new Messenger(iBinder);
                                Message message = Message.obtain(null, 1);
                                final ServiceConnection self = this;
                                // Any reply message, whatever its content, ends the request:
                                // unbind, clear connection, and cancel the pending timeout.
                                Handler replyHandler = new Handler(handler.getLooper()) {
                                    @Override
                                    public void handleMessage(Message message) {
                                        synchronized (lock) {
                                            if (connection == self) {
                                                context.unbindService(connection);
                                                connection = null;
                                                handler.removeCallbacks(timeoutRunnable);
                                            }
                                        }
                                    }
                                };
                                message.replyTo = new Messenger(replyHandler);
                                message.arg2 = 0;
                                message.arg1 = 0;
                                Bundle data = new Bundle();
                                data.putBoolean("long_press", longPress);
                                message.setData(data);
                                try {
                                    messenger.send(message);
                                } catch (RemoteException remoteException) {
                                    remoteException.printStackTrace();
                                }
                            }
                        }
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName componentName) {
                    }
                };
                // connection is set only when bindService succeeds. On failure it stays null and
                // no timeout is posted, so the next call tries again. The assignment happens while
                // lock is held, so onServiceConnected, which takes the same lock, sees this
                // connection once it runs.
                if (context.bindService(serviceIntent, thisConnection,
                        Context.BIND_AUTO_CREATE)) {
                    connection = thisConnection;
                    handler.postDelayed(timeoutRunnable, 10000);
                }
            }
        }
    }
}
