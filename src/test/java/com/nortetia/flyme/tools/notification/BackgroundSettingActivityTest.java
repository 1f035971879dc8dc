/*
 * Tests BackgroundSettingActivity end to end: picking an image, switching orientation and
 * releasing the transparency seek bar. pickWithoutCrop runs the whole pick flow and must be called
 * in order: menu item, captured pick intent, delivered result, crop dialog declined, main looper
 * drained. The test checks that the portrait and landscape files from
 * FileUtils.getNotificationBackground are written only after their own pick, and that the alpha
 * lands in the app preferences.
 */
package com.nortetia.flyme.tools.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.SeekBar;

import com.nortetia.flyme.common.utils.ConstUtils;
import com.nortetia.flyme.common.utils.FileUtils;
import com.nortetia.flyme.tools.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BackgroundSettingActivityTest {
    /**
     * Holds the picked image and is deleted after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private void pickWithoutCrop(BackgroundSettingActivity activity, File image) {
        shadowOf(activity).clickMenuItem(R.id.add_image);
        // receiveResult needs the intent the activity actually started, so the test takes it from
        // the shadow before answering.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        // The negative button turns down cropping, so the picked file is used as it is.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Drains work that the activity posted to the main thread while handling the result, so
        // the file is in place before the asserts run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void backgroundScreenWritesImageAndAlphaWhereThePanelHookReads() throws IOException {
        File image = tmp.newFile("picked.png");
        // Three known bytes, so a length of 3 shows the file was copied without change.
        FileOutputStream out = new FileOutputStream(image);
        out.write(new byte[]{1, 2, 3});
        out.close();
        BackgroundSettingActivity activity = Robolectric.setupActivity(BackgroundSettingActivity.class);

        pickWithoutCrop(activity, image);
        File portrait = FileUtils.getNotificationBackground(null, false);
        assertEquals(3, portrait.length());
        // The landscape file is still absent, because the first pick only wrote the portrait file.
        assertFalse(FileUtils.getNotificationBackground(null, true).exists());

        // The orientation button switches to the landscape file.
        shadowOf(activity).clickMenuItem(R.id.screen_direction);
        pickWithoutCrop(activity, image);
        assertTrue(FileUtils.getNotificationBackground(null, true).exists());

        // Releasing the seek bar at 50 % stores alpha 127 in the shared module preferences.
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.bg_transparency);
        // With the SeekBar default maximum of 100, a progress of 50 fits the stored 127, since 255
        // × 50 / 100 = 127.5 and the fraction is dropped.
        seekBar.setProgress(50);
        // setProgress does not call onStopTrackingTouch, and no real touch happens, so the test
        // calls the listener directly.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        assertEquals(127, FileUtils.getAppPreferences(activity).getInt(ConstUtils.NOTIFICATION_BACKGROUND_ALPHA, -1));
    }
}
