/*
 * Reuses the app selection screen but preselects nothing, because isItemSelected returns false for
 * every package.
 */
package com.nortetia.flyme.tools.framework;

import android.os.Bundle;

import com.nortetia.flyme.tools.app.AppSelectActivity;

public class AppNotificationActivity extends AppSelectActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected boolean isItemSelected(String packageName, boolean isSystem) {
        return false;
    }
}
