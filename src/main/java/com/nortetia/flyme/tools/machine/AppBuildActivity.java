/*
 * App picker for build settings. Every non-system app starts selected, and so does the system UI
 * package; all other system apps start unselected. onCreate adds nothing to the base class.
 */
package com.nortetia.flyme.tools.machine;

import android.os.Bundle;

import com.nortetia.flyme.common.utils.ConstUtils;
import com.nortetia.flyme.tools.app.AppSelectActivity;

public class AppBuildActivity extends AppSelectActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected boolean isItemSelected(String packageName, boolean isSystem) {
        // The system UI package is matched by exact name through
        // ConstUtils.SYSTEM_UI_PACKAGE_NAME.
        return !isSystem || packageName.equals(ConstUtils.SYSTEM_UI_PACKAGE_NAME);
    }
}
