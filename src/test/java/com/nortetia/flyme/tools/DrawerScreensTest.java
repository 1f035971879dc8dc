/*
 * Robolectric tests for the download centre, course and install screens. Each test runs against a
 * MockWebServer whose dispatcher serves a one-item download list and its file, and answers 404 for
 * everything else. setUp starts the server and installs it through AppTestSupport.useServer before
 * any activity is built; tearDown shuts it down. The dispatcher reads fontDelayMillis on every
 * request, so a test that raises it before clicking keeps the font transfer in flight.
 */
package com.nortetia.flyme.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;

import com.nortetia.flyme.common.utils.ConstUtils;
import com.nortetia.flyme.common.utils.FileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class DrawerScreensTest {
    private MockWebServer server;
    /**
     * This is the delay before the font body is sent. It stays zero unless a test raises it to
     * hold a download open across lifecycle changes.
     */
    private long fontDelayMillis;

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        // A Dispatcher answers by path for any number of requests, unlike a response queue, which
        // is used up after one answer per entry.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (request.getPath().equals("/download/list.json")) {
                    // The single entry names the relative url download/a.ttf, which is served just
                    // below, and the file path fonts/a.ttf, under which the tests later look in
                    // the external app directory.
                    return new MockResponse().setBody("[{\"title\":\"Font\",\"summary\":\"A font\",\"file\":\"fonts/a.ttf\","
                            + "\"action\":\"copy\",\"url\":\"download/a.ttf\"}]");
                }
                if (request.getPath().equals("/download/a.ttf")) {
                    return new MockResponse().setBody("font-bytes").setBodyDelay(fontDelayMillis, TimeUnit.MILLISECONDS);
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
    public void downloadCentreListsAndFetchesAnItem() throws Exception {
        // setup() drives the activity through create, start and resume. The list loads
        // asynchronously, so the adapter is read only after waiting for its one item.
        DownLoadActivity activity = Robolectric.buildActivity(DownLoadActivity.class).setup().get();
        final ListView list = (ListView) activity.findViewById(android.R.id.list);
        AppTestSupport.waitFor(() -> list.getAdapter().getCount() == 1);
        // The row is inflated straight from the adapter to reach its button, whose label must be
        // the download string before any click.
        Button download = (Button) list.getAdapter().getView(0, null, list).findViewById(R.id.download);
        assertEquals(activity.getString(R.string.download), download.getText().toString());
        download.performClick();
        // The target is resolved with the same relative path the list entry named, so its
        // existence shows that the click downloaded and copied the file.
        final File target = FileUtils.getExternalAppDir("fonts/a.ttf", false);
        AppTestSupport.waitFor(target::exists);
        assertEquals("font-bytes", FileUtils.readFileToString(target));
    }

    @Test
    public void downloadCentreReportsANetworkError() throws Exception {
        // Shutting the server down before the activity exists makes the list request fail. The
        // screen is expected to report this with the network_erro toast.
        server.shutdown();
        Robolectric.buildActivity(DownLoadActivity.class).setup();
        final String error = org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.network_erro);
        AppTestSupport.waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void courseShowsTheContentServersPage() {
        // The course page is loaded during setup from the configured base URL, so the URL can be
        // checked without waiting.
        CourseActivity activity = Robolectric.buildActivity(CourseActivity.class).setup().get();
        WebView web = (WebView) activity.findViewById(R.id.webview);
        assertEquals(server.url("/install/index.html").toString(), shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void installScreenEnablesInstallByVersionChoice() {
        InstallActivity activity = Robolectric.buildActivity(InstallActivity.class).setup().get();
        Button install = (Button) activity.findViewById(R.id.install_xposed);
        ((RadioButton) activity.findViewById(R.id.local_version)).setChecked(true);
        assertTrue(install.isEnabled());
        // no config names a latest build here
        ((RadioButton) activity.findViewById(R.id.last_version)).setChecked(true);
        assertFalse(install.isEnabled());
    }

    @Test
    public void downloadCentreKeepsARunningDownloadAcrossPauseAndResume() throws Exception {
        // A one-second body delay keeps the download running while the activity is paused and
        // resumed.
        fontDelayMillis = 1000;
        ActivityController<DownLoadActivity> controller = Robolectric.buildActivity(DownLoadActivity.class).setup();
        final ListView list = (ListView) controller.get().findViewById(android.R.id.list);
        AppTestSupport.waitFor(() -> list.getAdapter().getCount() == 1);
        list.getAdapter().getView(0, null, list).findViewById(R.id.download).performClick();
        // After pause and resume, a freshly inflated row must still show the button disabled,
        // which shows that the running download's state survived. The wait then confirms that the
        // download still completes.
        controller.pause().resume();
        assertFalse(list.getAdapter().getView(0, null, list).findViewById(R.id.download).isEnabled());
        AppTestSupport.waitFor(FileUtils.getExternalAppDir("fonts/a.ttf", false)::exists);
    }

    @Test
    public void installScreenUnpacksTheCachedPackageInTheAppsPrivateFolder() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        File zip = new File(context.getFilesDir(), "xposed/xp.zip");
        zip.getParentFile().mkdirs();
        // The zip is written into files/xposed, which is where the install screen looks for its
        // cached package.
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        out.setLevel(0); // a cached package of 3 MB or less counts as incomplete
        out.putNextEntry(new ZipEntry("XposedBridge.jar"));
        // With compression level 0 the 4 MiB of zeros stay about 4 MiB on disk, well above the 3
        // MB limit. Deflated, they would shrink to a few kilobytes.
        out.write(new byte[4 * 1024 * 1024]);
        out.close();
        // The preference file is named appDirName + DEF_PREFERENCES. Its xposed_zip_name entry
        // names xp.zip, the cached package the install screen should use.
        context.getSharedPreferences(FileUtils.appDirName + ConstUtils.DEF_PREFERENCES, 0).edit()
                .putString("xposed_zip_name", "xp.zip").commit();
        InstallActivity activity = Robolectric.buildActivity(InstallActivity.class).setup().get();
        final Button install = (Button) activity.findViewById(R.id.install_xposed);
        install.performClick();
        // the button comes back when the install task ends, whether or not this machine grants root
        AppTestSupport.waitFor(install::isEnabled);
        // The package is expected to be unpacked into files/xposed/xp, a folder named after the
        // zip without its extension, with the jar under a further xposed folder.
        assertTrue(new File(context.getFilesDir(), "xposed/xp/xposed/XposedBridge.jar").isFile());
    }
}
