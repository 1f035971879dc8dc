/*
 * The start method resolves a class name from system properties, builds that activity with an
 * intent carrying the chosen action and data, and idles the looper for about three seconds. It
 * then walks the window's view tree through print and writes every line to standard out with a "==
 * " prefix. Nothing is asserted, so a run fails only if the activity cannot be resolved or built.
 */
package com.nortetia.flyme.tools;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.time.Duration;

import eu.chainfire.libsuperuser.Shell;

/**
 * The start command, not a test (the suite does not run it): starts an activity in Robolectric,
 * runs it to resumed, prints the visible texts of its window, dialog, toasts and notifications, and the commands
 * given to the root shell, and saves target/start.png.
 * mvn -o -q test -Dtest=StartApp [-Dactivity=.play.BombPlayActivity] [-Daction=...] [-Ddata=...]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // A leading dot is appended to the package, so ".play.BombPlayActivity" becomes the
        // package name followed by ".play.BombPlayActivity". Any other name containing a dot is
        // taken as fully qualified, and a bare "MainActivity" becomes the package name +
        // ".MainActivity".
        String name = System.getProperty("activity", "MainActivity");
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        name = name.startsWith(".") ? pkg + name : name.contains(".") ? name : pkg + "." + name;
        // The action defaults to ACTION_MAIN. Data is set only when the data property is given.
        Intent intent = new Intent(System.getProperty("action", Intent.ACTION_MAIN));
        if (System.getProperty("data") != null) {
            intent.setData(Uri.parse(System.getProperty("data")));
        }
        intent.setClassName(pkg, name);
        // The cast is unchecked, so the resolved name must denote an Activity subclass for
        // buildActivity to work.
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // 150 rounds of 20 ms looper time plus 20 ms of real sleep give asynchronous content about
        // three seconds to arrive before the snapshot.
        for (int i = 0; i < 150; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        System.out.println("== " + name + " (title: " + activity.getTitle() + ")");
        View root = activity.getWindow().getDecorView();
        print(root);
        // Only the most recent dialog is printed, and only while it is still showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            print(dialog.getWindow().getDecorView());
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("== toast: " + ShadowToast.getTextOfLatestToast());
        }
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(notifications).getAllNotifications()) {
            System.out.println("== notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
                    + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        for (String command : Shell.getCommands()) {
            System.out.println("== root shell: " + command);
        }
        try {
            // A view that was never laid out has zero width or height. Math.max(..., 1) keeps
            // createBitmap from being given a zero dimension, and any failure while drawing is
            // caught and only printed.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
            root.draw(new android.graphics.Canvas(bitmap));
            FileOutputStream out = new FileOutputStream("target/start.png");
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            System.out.println("== saved target/start.png");
        } catch (Throwable e) {
            System.out.println("== no picture: " + e);
        }
    }

    /**
     * This is a depth-first walk that prints the text of every non-empty TextView, including
     * button labels. A view that is not VISIBLE returns at once, so its whole subtree is skipped.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
