/*
 * Tests the shutdown-animation screen. A zip placed in the external shutanimation folder is listed
 * and selected, then replaced and played through the action sheet opened from the action_reboot
 * menu item. The replace step is checked through the descriptor rewritten inside the zip. The play
 * step is checked through the root commands that start the player and later look for its process.
 */
package com.nortetia.flyme.tools.animation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;

import com.nortetia.flyme.common.utils.FileUtils;
import com.nortetia.flyme.theme.ZipThemeTest;
import com.nortetia.flyme.tools.AppTestSupport;
import com.nortetia.flyme.tools.R;

import eu.chainfire.libsuperuser.Shell;

import java.io.File;
import java.io.IOException;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PhoneAnimActivityTest {

    /**
     * Reads a whole entry as one string: the \A delimiter matches only at the start of input, so
     * next() returns everything. The ZipFile is closed in finally however the read ends.
     */
    static String readEntry(File zip, String name) throws IOException {
        ZipFile file = new ZipFile(zip);
        try {
            return new Scanner(file.getInputStream(file.getEntry(name)), "UTF-8").useDelimiter("\\A").next();
        } finally {
            file.close();
        }
    }

    /**
     * Opens the action sheet, clicks the item at the given index, and idles the main looper so the
     * work posted by the click runs before the test continues.
     */
    private void chooseAction(PhoneAnimActivity activity, int index) {
        shadowOf(activity).clickMenuItem(R.id.action_reboot);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void replacingFillsTheDescriptorColourAndPlayingRunsAndStopsTheAnimation() throws Exception {
        File folder = FileUtils.getExternalAppDir("shutanimation", false);
        folder.mkdirs();
        File anim = ZipThemeTest.zip(new File(folder, "sky.zip"),
                "desc.txt", "720 1280 30\np 1 0 part0\n", "part0/000.png", ZipThemeTest.png(2, 2));
        PhoneAnimActivity activity = Robolectric.buildActivity(PhoneAnimActivity.class,
                new Intent("shutanimation", Uri.parse("Shutdown"))).setup().get();
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        shadowOf(list).performItemClick(0);

        // Sheet without a backup: backup, restore, replace, play, open folder.
        chooseAction(activity, 2);
        // The task ends with a toast: done, or failed when this machine grants no root.
        AppTestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // Replacing rewrites desc.txt inside the zip itself. The "p" part line becomes a "c" line
        // ending in colour #000000, and every line ends with CRLF.
        assertEquals("720 1280 30\r\nc 1 0 part0 #000000\r\n", readEntry(anim, "desc.txt"));

        chooseAction(activity, 3);
        AppTestSupport.waitFor(() -> Shell.getCommands().contains("/system/bin/bootanimation shut"));
        // Moving the looper clock forward ten seconds lets the delayed stop step run. That step is
        // expected to search for the player process.
        shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.SECONDS);
        // The process is found by the binary's path, without the argument.
        AppTestSupport.waitFor(() -> Shell.getCommands().contains("ps |grep '/system/bin/bootanimation'"));
    }
}
