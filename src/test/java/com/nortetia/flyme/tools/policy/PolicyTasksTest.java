/*
 * Tests the background jobs in the policy package against one MockWebServer. Its dispatcher
 * answers only the update config path and returns 404 for everything else. The tests cover the
 * update check, which parses key=value lines and posts a notification, the white lists
 * MainActivity writes at start, a backup followed by a restore of the default preferences, and a
 * system action task that shows a dialog while it runs a shell command. setUp sends the app's
 * requests to the server before every test.
 */
package com.nortetia.flyme.tools.policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import com.nortetia.flyme.common.utils.ConstUtils;
import com.nortetia.flyme.common.utils.FileUtils;
import com.nortetia.flyme.tools.AppTestSupport;
import com.nortetia.flyme.tools.MainActivity;
import com.nortetia.flyme.tools.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import eu.chainfire.libsuperuser.Shell;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class PolicyTasksTest {
    private MockWebServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = new MockWebServer();
        // Requests are routed by path prefix, so any other request the app makes during a test
        // gets a 404 instead of waiting on an empty queue.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (request.getPath().startsWith("/flymetools-update/flyme5_config")) {
                    // Lines end in CRLF or LF, and "broken=a=b" has two '=', so the parser sees
                    // both line endings and a malformed line.
                    return new MockResponse().setBody("flyme-tools=999@tools-999.apk\r\nupdate-summary=Fixes\r\n"
                            + "broken=a=b\r\ndownload_url=http://mirror/\n");
                }
                return new MockResponse().setResponseCode(404);
            }
        });
        server.start();
        AppTestSupport.useServer(server);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void updateCheckParsesTheConfigAndNotifies() throws Exception {
        new UpdateChecker(context).loadConfigFromCloud(true, true);
        final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The check posts its result as a notification, so the test waits until exactly one
        // exists.
        AppTestSupport.waitFor(() -> shadowOf(manager).size() == 1);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Fixes", shadowOf(notification).getContentText().toString());
        assertEquals(context.getString(R.string.has_new_version), shadowOf(notification).getContentTitle().toString());
        // a line needs exactly one '='; CRLF lines parse like LF lines
        assertFalse(UpdateChecker.hasConfigKey("broken"));
        // The download_url value is used as a prefix, so "list.json" is appended straight after
        // its trailing slash.
        assertEquals("http://mirror/list.json", UpdateChecker.getDownloadUrl("list.json"));
    }

    @Test
    public void moduleCheckSeedsTheWhiteLists() throws Exception {
        // Starting MainActivity runs the module check in the background. The test waits on the
        // last list, then expects com.android.systemui mapped to 1 in all four lists.
        Robolectric.buildActivity(MainActivity.class).setup();
        final String[] names = {"notification_white_list", "flash_light_white_list", "app_badges_white_list", "heads_up_white_list"};
        AppTestSupport.waitFor(() -> context.getSharedPreferences(names[3], 0).getAll().size() > 0);
        for (String name : names) {
            assertEquals(1, context.getSharedPreferences(name, 0).getInt("com.android.systemui", 0));
        }
    }

    @Test
    public void backupThenRestoreBringsBackTheSettingsWorldReadable() throws Exception {
        // The same name is used for the live preferences file and the backup file under the
        // external "backup" folder.
        String name = context.getPackageName() + ConstUtils.DEF_PREFERENCES;
        SharedPreferences prefs = context.getSharedPreferences(name, 0);
        prefs.edit().putString("operator_name", "saved").commit();
        final File backup = new File(FileUtils.getExternalAppDir("backup", false), name + ".xml");
        // false selects backup; the test waits until the backup file exists before changing
        // anything.
        new BackupRestoreTask(context, false).execute(context.getPackageName(), "0");
        AppTestSupport.waitFor(backup::exists);

        // Changing the value after the backup means a "saved" value in the file after the restore
        // can only have come from the backup.
        prefs.edit().putString("operator_name", "changed").commit();
        final File settings = new File(new File(context.getApplicationInfo().dataDir, "shared_prefs"), name + ".xml");
        new BackupRestoreTask(context, true).execute(context.getPackageName(), "1");
        final String done = context.getString(R.string.restore_done);
        // The restore is done once the restore_done toast shows.
        AppTestSupport.waitFor(() -> done.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(FileUtils.readFileToString(settings).contains("saved"));
        // The restored file must be readable by others as well as hold the old value.
        assertTrue(Files.getPosixFilePermissions(settings.toPath()).contains(PosixFilePermission.OTHERS_READ));
    }

    @Test
    public void systemActionRunsWithoutArgumentsAndClosesItsDialog() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Runs with no execute arguments; the dialog is shown before the work finishes.
        new SystemActionTask(activity, null, 1, "title", "message").execute();
        final Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog closing marks the end of the task.
        AppTestSupport.waitFor(() -> !dialog.isShowing());
        // Shell.getCommands returns the commands that were issued; one of them looks up the
        // systemui process.
        assertTrue(Shell.getCommands().contains("ps |grep 'com.android.systemui'"));
    }
}
