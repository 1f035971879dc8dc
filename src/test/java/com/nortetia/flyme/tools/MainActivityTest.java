/*
 * Robolectric tests of the main screen. By default each runs against a server that answers 404 to
 * everything, so no licence or content is ever found. The tests cover the purchase prompt and
 * locked drawer entries, picking the logo and its reset gesture, the reboot menu's root commands,
 * and resources that download but fail to unpack. A test that needs other responses shuts the
 * default server and stores its own in the server field, so tearDown closes whichever server is
 * current.
 */
package com.nortetia.flyme.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.support.design.widget.NavigationView;
import android.widget.TextView;

import com.nortetia.flyme.common.utils.FlymeVersion;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import eu.chainfire.libsuperuser.Shell;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MockWebServer server;

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.startNotFoundServer();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void startWithoutLicenceAsksToBuyAndLocksPaidEntries() throws Exception {
        // The account and device id let the licence check run. Against the 404 server the check
        // fails and the buy dialog appears asynchronously, which is why the test waits for it to
        // show.
        AppTestSupport.addAccount(org.robolectric.RuntimeEnvironment.getApplication());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity activity = controller.get();
        AppTestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.buy_app), shadowOf(dialog).getTitle().toString());

        NavigationView nav = (NavigationView) activity.findViewById(R.id.nav_view);
        // performIdentifierAction selects a drawer item as a tap would. The paid download entry
        // must only toast and start nothing, while About still starts AboutActivity.
        nav.getMenu().performIdentifierAction(R.id.nav_download, 0);
        assertEquals(activity.getString(R.string.please_buy_app), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        nav.getMenu().performIdentifierAction(R.id.nav_about, 0);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), next.getComponent().getClassName());
        // The captured intent is fed to a new AboutActivity to check the text it shows.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, next).setup().get();
        assertEquals(about.getString(R.string.about_app), ((TextView) about.findViewById(R.id.about_app)).getText().toString());
    }

    @Test
    public void logoLongPressPicksPngAndFiveTapsRestoreDefault() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View logo = activity.findViewById(R.id.user_logo);
        // A long press starts a PNG content picker for a result, and the captured request is
        // answered below.
        logo.performLongClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/png", pick.getType());

        File png = new File(activity.getCacheDir(), "pick.png");
        FileOutputStream out = new FileOutputStream(png);
        // A real 4x4 PNG is written so the picked image can be decoded. RESULT_OK with a file URI
        // makes the activity save it as user_logo.png in its files directory.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        File saved = new File(activity.getFilesDir(), "user_logo.png");
        assertTrue(saved.exists());

        // Five touch-down events, each stamped with the current uptime and sent in quick
        // succession, form the gesture that deletes the saved logo.
        for (int i = 0; i < 5; i++) {
            long now = SystemClock.uptimeMillis();
            logo.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        }
        assertTrue(!saved.exists());
    }

    @Test
    public void rebootMenuRunsTheChosenActionThroughTheRootShell() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.action_reboot);
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // The reboot sheet offers four choices. Index 2 is the one whose command restarts
        // surfaceflinger and zygote.
        assertEquals(4, menu.getListView().getAdapter().getCount());
        shadowOf(menu).clickOnItem(2);
        // The command is issued asynchronously, so the test waits until it appears among the
        // commands recorded by Shell.getCommands().
        AppTestSupport.waitFor(() -> Shell.getCommands().contains("setprop ctl.restart surfaceflinger; setprop ctl.restart zygote"));
        // reboot falls through to the soft reboot
        assertTrue(Shell.getCommands().contains("reboot"));
    }

    @Test
    public void resourcesThatFailToUnpackAreReportedAndDownloadedAgainNextTime() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The activity is built first against the 404 server. Then a server that answers any path
        // ending in -icons.zip with a body that is not a zip replaces it.
        server.shutdown();
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return request.getPath().endsWith("-icons.zip") ? new MockResponse().setBody("not a zip")
                        : new MockResponse().setResponseCode(404);
            }
        });
        server.start();
        AppTestSupport.useServer(server);
        // the resources load behind the licence check, which no run here passes
        Method initResources = MainActivity.class.getDeclaredMethod("initResources", boolean.class);
        initResources.setAccessible(true);
        initResources.invoke(activity, false);
        // After the failure toast, the broken zip (named from FlymeVersion.getFlymeVersionString()
        // plus -icons.zip) must be gone from the files directory, so the next run downloads it
        // again.
        AppTestSupport.waitFor(() -> "解压初始化资源失败".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(new File(activity.getFilesDir(), FlymeVersion.getFlymeVersionString() + "-icons.zip").exists());
    }
}
