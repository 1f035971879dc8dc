/*
 * Drives the zip and font picker activities under Robolectric and checks what their grids list.
 * The first test serves a remote index from a MockWebServer, puts two theme zips in the external
 * app folder and saves a chosen key in app preferences. It then waits for the adapter to be filled
 * before checking icons, selection, download links and what an unpaid click does. Every test reads
 * items back through find, which matches on key and uses a null key for the default entry. The
 * server is shut down after each test, started or not.
 */
package com.nortetia.flyme.tools.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.nortetia.flyme.common.utils.ConstUtils;
import com.nortetia.flyme.common.utils.FileUtils;
import com.nortetia.flyme.theme.ZipThemeTest;
import com.nortetia.flyme.tools.AppTestSupport;
import com.nortetia.flyme.tools.R;
import com.nortetia.flyme.tools.controls.IconPreference;

import java.io.File;
import java.io.FileOutputStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ZipSelectActivityTest {
    /**
     * JUnit makes a new instance for each test, so every test gets its own server and its own
     * queue of responses.
     */
    private final MockWebServer server = new MockWebServer();

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Scans every adapter position and casts each item to SelectItem. A null key matches the item
     * whose key is null, which is the default entry. A missing key throws AssertionError instead
     * of returning null, so the test fails at the lookup itself.
     */
    private static BaseSelectActivity.SelectItem find(ListAdapter adapter, String key) {
        for (int i = 0; i < adapter.getCount(); i++) {
            BaseSelectActivity.SelectItem item = (BaseSelectActivity.SelectItem) adapter.getItem(i);
            if (key == null ? item.key == null : key.equals(item.key)) {
                return item;
            }
        }
        throw new AssertionError("no item " + key);
    }

    @Test
    public void pickerMergesLocalThemesWithTheRemoteIndex() throws Exception {
        // "blue" has a local zip and carries a size, "red" exists only on the server, and the
        // third entry has no key. The count of three waited for below leaves room only for blue,
        // red and the default item, so neither the keyless entry nor plain.zip is listed.
        server.enqueue(new MockResponse().setBody("[{\"key\":\"blue\",\"url\":\"blue.png\",\"size\":5},"
                + "{\"key\":\"red\",\"url\":\"red.png\"},{\"url\":\"nokey.png\"}]"));
        server.start();
        AppTestSupport.useServer(server);
        Context context = RuntimeEnvironment.getApplication();
        File dir = FileUtils.getExternalAppDir("status_bar/headsUp", false);
        dir.mkdirs();
        // blue.zip holds a 6×4 preview.png, while plain.zip only holds background.png, so only
        // blue has a preview to turn into an icon.
        ZipThemeTest.zip(new File(dir, "blue.zip"), "preview.png", ZipThemeTest.png(6, 4));
        ZipThemeTest.zip(new File(dir, "plain.zip"), "background.png", ZipThemeTest.png(2, 2));
        // commit writes synchronously, so the activity already sees "blue" as the stored choice
        // when it is created.
        FileUtils.getAppPreferences(context).edit().putString(ConstUtils.HEADS_UP_BACKGROUND, "blue").commit();

        // The extras give the preference key, the folder under the external app dir, the file
        // type, the index path that is resolved against the server, and a flag that adds the
        // keyless default item.
        Intent intent = new Intent(context, ZipSelectActivity.class)
                .putExtra(IconPreference.KEY_EXTRA, ConstUtils.HEADS_UP_BACKGROUND)
                .putExtra(IconPreference.PATH_EXTRA, "status_bar/headsUp")
                .putExtra(IconPreference.TYPE_EXTRA, "png")
                .putExtra(IconPreference.URL_EXTRA, "headsUp/index.json")
                .putExtra(IconPreference.DEFAULT_EXTRA, true);
        ZipSelectActivity activity = Robolectric.buildActivity(ZipSelectActivity.class, intent).setup().get();
        final GridView grid = (GridView) activity.findViewById(android.R.id.list);
        // The list loads asynchronously, so the test polls until all three items are present.
        AppTestSupport.waitFor(() -> grid.getAdapter().getCount() == 3);
        ListAdapter adapter = grid.getAdapter();

        // The zip's preview became the local item's icon; a zip without one stays out.
        assertTrue(new File(dir, "blue.png").exists());
        BaseSelectActivity.SelectItem local = find(adapter, "blue");
        // A width of 6 shows the icon was decoded from the zip's 6×4 preview.
        assertEquals(6, local.icon.getWidth());
        assertTrue(local.selected);
        assertFalse(find(adapter, null).selected);
        // The remote entry of a local key adds its download; size differs, so an update shows.
        assertEquals(server.url("/headsUp/blue.png").toString(), local.downloadUrl);
        BaseSelectActivity.SelectItem remote = find(adapter, "red");
        // An item that exists only on the server has no local file.
        assertNull(remote.file);
        assertEquals(View.VISIBLE, adapter.getView(local.position, null, grid).findViewById(R.id.update_new).getVisibility());

        // Choosing is for a purchased copy: unpaid, a click stores nothing and downloads nothing.
        adapter.getView(remote.position, null, grid).findViewById(android.R.id.icon).performClick();
        assertEquals(activity.getString(R.string.please_buy_app), ShadowToast.getTextOfLatestToast());
        assertEquals("blue", FileUtils.getAppPreferences(context).getString(ConstUtils.HEADS_UP_BACKGROUND, null));
        // The state stays UNKNOWN and no red.zip appears, which shows no download was started.
        assertEquals(BaseSelectActivity.DownloadState.UNKNOWN, remote.state);
        assertFalse(new File(dir, "red.zip").exists());
    }

    @Test
    public void fontPickerListsLocalFontsByTheirRenderedPreviews() throws Exception {
        // An empty sans.ttf is enough here. The activity renders a sans.png preview next to it,
        // and the item's file points back at the ttf.
        File dir = FileUtils.getExternalAppDir("fonts", false);
        dir.mkdirs();
        new FileOutputStream(new File(dir, "sans.ttf")).close();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FontSelectActivity.class)
                .putExtra(IconPreference.KEY_EXTRA, "font")
                .putExtra(IconPreference.PATH_EXTRA, "fonts");
        FontSelectActivity activity = Robolectric.buildActivity(FontSelectActivity.class, intent).setup().get();
        final GridView grid = (GridView) activity.findViewById(android.R.id.list);
        AppTestSupport.waitFor(() -> grid.getAdapter().getCount() == 1);

        assertTrue(new File(dir, "sans.png").exists());
        assertEquals(new File(dir, "sans.ttf"), find(grid.getAdapter(), "sans").file);
    }

    @Test
    public void pickerWithoutAFolderListsTheDefaultItem() throws Exception {
        // There is no path, type or URL extra, so the only item listed is the default one, and it
        // is the selected one.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ZipSelectActivity.class)
                .putExtra(IconPreference.DEFAULT_EXTRA, true);
        ZipSelectActivity activity = Robolectric.buildActivity(ZipSelectActivity.class, intent).setup().get();
        final GridView grid = (GridView) activity.findViewById(android.R.id.list);
        AppTestSupport.waitFor(() -> grid.getAdapter().getCount() == 1);
        assertTrue(find(grid.getAdapter(), null).selected);
    }
}
