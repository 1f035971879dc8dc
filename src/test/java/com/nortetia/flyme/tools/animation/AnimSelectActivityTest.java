/*
 * Exercises the boot-animation chooser with one zip in the external animation/boot folder. It
 * checks the toasts for bad input, the exact root scripts for replace and restore, and the play
 * command. Because RootShell.checkRootAccess() differs between machines, the test asserts that
 * each script was recorded exactly when root is available.
 */
package com.nortetia.flyme.tools.animation;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.GridView;

import com.nortetia.flyme.common.utils.FileUtils;
import com.nortetia.flyme.common.utils.RootShell;
import com.nortetia.flyme.theme.ZipThemeTest;
import com.nortetia.flyme.tools.AppTestSupport;
import com.nortetia.flyme.tools.R;
import com.nortetia.flyme.tools.controls.IconPreference;

import eu.chainfire.libsuperuser.Shell;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AnimSelectActivityTest {

    /**
     * The toast count is taken before the click and the test waits for it to grow, so a new toast
     * with the same text as the previous one still counts. For replace, a confirmation dialog may
     * appear, and its positive button is pressed.
     */
    private static void clickAndWaitForToast(AnimSelectActivity activity, int buttonId) throws Exception {
        final int toasts = ShadowToast.shownToastCount();
        activity.findViewById(buttonId).performClick();
        if (buttonId == R.id.btn_replace && ShadowAlertDialog.getLatestAlertDialog() != null) {
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        AppTestSupport.waitFor(() -> ShadowToast.shownToastCount() > toasts);
    }

    @Test
    public void animationScreenReplacesRestoresAndPlaysThroughTheRootShell() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File dir = FileUtils.getExternalAppDir("animation/boot", false);
        dir.mkdirs();
        // The animation zip carries a desc.txt descriptor so that the chooser lists it as one
        // entry.
        File sky = ZipThemeTest.zip(new File(dir, "sky.zip"), "desc.txt", "720 1280 30\nc 1 0 part0 #ffffff\n");
        // The extras tell the chooser which external folder to list and what title to show.
        Intent intent = new Intent(context, AnimSelectActivity.class)
                .putExtra(IconPreference.PATH_EXTRA, "animation/boot")
                .putExtra(IconPreference.TITLE_EXTRA, "Boot");
        AnimSelectActivity activity = Robolectric.buildActivity(AnimSelectActivity.class, intent).setup().get();
        final GridView grid = (GridView) activity.findViewById(android.R.id.list);
        AppTestSupport.waitFor(() -> grid.getAdapter().getCount() == 1);

        // Nothing chosen yet; the backup reads the device's files, which this machine lacks.
        clickAndWaitForToast(activity, R.id.btn_replace);
        assertEquals(activity.getString(R.string.select_one_anim), ShadowToast.getTextOfLatestToast());
        clickAndWaitForToast(activity, R.id.btn_backup);
        assertEquals(activity.getString(R.string.backup_erro), ShadowToast.getTextOfLatestToast());

        // Chosen and confirmed (no backup yet), the zip is copied over the system animation as root.
        grid.getAdapter().getView(0, null, grid).findViewById(android.R.id.icon).performClick();
        clickAndWaitForToast(activity, R.id.btn_replace);
        boolean root = RootShell.checkRootAccess();
        // The expected script is a single newline-separated string. It remounts /system writable,
        // copies the quoted zip path over the system animation, and sets its mode to 644.
        assertEquals(root, Shell.getCommands().contains("mount -o remount, rw /system\ncp '" + sky.getAbsolutePath()
                + "' /system/media/bootanimation.zip\nchmod 644 /system/media/bootanimation.zip"));

        // Restore puts the backed-up animation and player back.
        File backupDir = FileUtils.getExternalAppDir("backup", false);
        // The backups are placed under their fixed names in the external backup folder. Restore
        // copies both back, with mode 755 for the player and 644 for the zip.
        backupDir.mkdirs();
        File player = ZipThemeTest.zip(new File(backupDir, "bootanimation.app.bak"));
        File anim = ZipThemeTest.zip(new File(backupDir, "bootanimation.zip.bak"));
        clickAndWaitForToast(activity, R.id.btn_restore);
        assertEquals(root, Shell.getCommands().contains("mount -o remount, rw /system\ncp '" + anim.getAbsolutePath()
                + "' /system/media/bootanimation.zip\ncp '" + player.getAbsolutePath() + "' /system/bin/bootanimation\n"
                + "chmod 755 /system/bin/bootanimation\nchmod 644 /system/media/bootanimation.zip"));

        activity.findViewById(R.id.btn_play).performClick();
        // Play is checked only by waiting for the player binary's path among the recorded
        // commands.
        AppTestSupport.waitFor(() -> Shell.getCommands().contains("/system/bin/bootanimation"));
    }
}
