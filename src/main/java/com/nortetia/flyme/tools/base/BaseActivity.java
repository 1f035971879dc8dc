/*
 * Gives the app's screens a one-time image loader setup in onCreate. It also provides purchase
 * checks that read the stored licence from the app's shared settings every time they are asked.
 */
package com.nortetia.flyme.tools.base;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.nortetia.flyme.common.utils.ConstUtils;
import com.nortetia.flyme.common.utils.FileUtils;
import com.nortetia.flyme.tools.play.LicenseManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Base of the app's plain screens. Purchase-dependent features ask isPurchased/canDownload, which
 * answer from the licence stored in the app's shared settings. It sets up the image loader.
 */
public class BaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The list screens show images through Universal Image Loader, which needs this first.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
        }
    }

    protected boolean isPurchased() {
        // Reads the settings on every call, so a licence stored after the screen opened is seen at
        // the next check.
        SharedPreferences prefs = getSharedPreferences(FileUtils.appDirName + ConstUtils.DEF_PREFERENCES, FileUtils.fileMode);
        return LicenseManager.decodeLicenseString(prefs, getResources(), getPackageResourcePath());
    }

    protected boolean canDownload() {
        // Downloading depends only on the purchase check; there is no separate condition.
        return isPurchased();
    }
}
