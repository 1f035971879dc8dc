/*
 * App picker for launcher badges. Each page is an AppListFragment that is linked back to this
 * activity as its badge activity, and isItemSelected reports no app as preselected.
 */
package com.nortetia.flyme.tools.launcher;

import android.support.v4.app.Fragment;

import com.nortetia.flyme.tools.app.AppSelectActivity;
import com.nortetia.flyme.widget.AppListFragment;

public class AppBadgesListActivity extends AppSelectActivity {

    @Override
    protected Fragment createFragment(int position) {
        return createAppListFragment(position);
    }

    @Override
    protected boolean isItemSelected(String packageName, boolean isSystem) {
        return false;
    }

    @Override
    protected AppListFragment createAppListFragment(int position) {
        // Page 0 gets list type 1, and every other page gets type 2.
        AppListFragment appListFragment = AppListFragment.newInstance(position == 0 ? 1 : 2, true);
        appListFragment.setBadgeActivity(this);
        return appListFragment;
    }
}
