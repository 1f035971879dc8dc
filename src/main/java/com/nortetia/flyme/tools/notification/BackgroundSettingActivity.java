/*
 * Notification background screen built on BgSettingActivity. It gives the base class the
 * notification background file for the requested orientation, taken from FileUtils, and the
 * preference key for the background alpha. It also sets the screen title.
 */
package com.nortetia.flyme.tools.notification;

import android.os.Bundle;

import com.nortetia.flyme.common.utils.FileUtils;
import com.nortetia.flyme.tools.R;
import com.nortetia.flyme.tools.base.BgSettingActivity;

import java.io.File;

public class BackgroundSettingActivity extends BgSettingActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The title is set before super.onCreate, so it is already in place while the base class's
        // onCreate runs.
        setTitle(R.string.notification_background);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected File getBackgroundFile(boolean landscape) {
        return FileUtils.getNotificationBackground(this, landscape);
    }

    @Override
    protected String getPrefKey() {
        return getResources().getString(R.string.pref_notification_background_alpha);
    }
}
