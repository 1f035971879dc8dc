/*
 * Robolectric test of the folder list screen that edits the folder set the wallpaper hook reads.
 * It starts the screen, drives its add and delete menu items, answers the folder picker with a
 * file Uri, and then checks the string set kept under ConstUtils.AUTO_WALLPAPER_FOLDER in the app
 * preferences. It also checks that FileUtils.expandStoragePath turns each stored path back into
 * the picked folder's absolute path.
 */
package com.nortetia.flyme.tools.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;

import com.nortetia.flyme.common.utils.ConstUtils;
import com.nortetia.flyme.common.utils.FileUtils;
import com.nortetia.flyme.tools.R;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FolderListActivityTest {
    /**
     * Both tests start the screen with this same action and data Uri, so every run edits the same
     * preference key.
     */
    private final Intent start = new Intent(ConstUtils.AUTO_WALLPAPER_FOLDER, Uri.parse("Wallpapers"));

    @Test
    public void folderListRoundTripsItsEntries() {
        // setup() runs create, start and resume, which is where the first start writes the
        // built-in folders.
        FolderListActivity activity = Robolectric.buildActivity(FolderListActivity.class, start).setup().get();
        SharedPreferences prefs = FileUtils.getAppPreferences(activity);
        // The first start stores the two built-in folders, under the key the wallpaper hook reads.
        assertEquals(new HashSet<>(Arrays.asList(ConstUtils.ToolsWallPaperDir, ConstUtils.CustomizeWallPaperDir)),
                prefs.getStringSet(ConstUtils.AUTO_WALLPAPER_FOLDER, null));

        // A folder picked under storage is added as "name;short path".
        shadowOf(activity).clickMenuItem(R.id.add);
        // The add item starts the folder picker for a result; its intent is taken so receiveResult
        // answers that same request.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        // This folder lies under external storage, so the screen stores it with the short storage
        // prefix instead of its full path.
        File picked = new File(Environment.getExternalStorageDirectory(), "DCIM/Trips");
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Set<String> saved = prefs.getStringSet(ConstUtils.AUTO_WALLPAPER_FOLDER, null);
        assertTrue(saved.contains("Trips;存储盘/DCIM/Trips"));
        // The short form must expand back to the same absolute path, or the hook would look in the
        // wrong folder.
        assertEquals(picked.getAbsolutePath(), FileUtils.expandStoragePath("存储盘/DCIM/Trips"));

        // Reopened, the screen lists the three entries; delete drops the selected first one.
        activity = Robolectric.buildActivity(FolderListActivity.class, start).setup().get();
        // A new instance reads the stored set again: the two built-in folders plus the picked one
        // make 3 rows.
        assertEquals(3, ((ListView) activity.findViewById(android.R.id.list)).getAdapter().getCount());
        shadowOf(activity).clickMenuItem(R.id.delete);
        // Delete removes the selected row from the stored set, so 3 entries become 2.
        assertEquals(2, prefs.getStringSet(ConstUtils.AUTO_WALLPAPER_FOLDER, null).size());
    }

    @Test
    public void aFolderOutsideStorageKeepsItsOwnPath() {
        FolderListActivity activity = Robolectric.buildActivity(FolderListActivity.class, start).setup().get();
        shadowOf(activity).clickMenuItem(R.id.add);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The app's files folder is outside external storage, so no short prefix applies.
        File picked = new File(activity.getFilesDir(), "Trips");
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Set<String> saved = FileUtils.getAppPreferences(activity).getStringSet(ConstUtils.AUTO_WALLPAPER_FOLDER, null);
        // With no prefix to strip, the stored entry keeps the folder's full absolute path after
        // "Trips;".
        assertTrue(saved.contains("Trips;" + picked.getAbsolutePath()));
        // The wallpaper hook finds the stored folders through expandStoragePath.
        assertEquals(picked.getAbsolutePath(), FileUtils.expandStoragePath(picked.getAbsolutePath()));
    }
}
