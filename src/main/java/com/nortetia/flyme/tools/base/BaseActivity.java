package com.nortetia.flyme.tools.base;

import android.app.Activity;
import android.content.SharedPreferences;

import com.nortetia.flyme.common.utils.ConstUtils;
import com.nortetia.flyme.common.utils.FileUtils;
import com.nortetia.flyme.tools.play.LicenseManager;

/**
 * Base of the app's plain screens. Purchase-dependent features ask isPurchased/canDownload, which
 * answer from the licence stored in the app's shared settings.
 */
public class BaseActivity extends Activity {

    protected boolean isPurchased() {
        SharedPreferences prefs = getSharedPreferences(FileUtils.appDirName + ConstUtils.DEF_PREFERENCES, FileUtils.fileMode);
        return LicenseManager.decodeLicenseString(prefs, getResources(), getPackageResourcePath());
    }

    protected boolean canDownload() {
        return isPurchased();
    }
}
