/*
 * Reuses the badge picker's pages but also links each fragment back to this activity as its icon
 * activity. Tapping an app launches that app through its launch intent instead of opening a detail
 * view, and isSwitchLocked always returns true.
 */
package com.nortetia.flyme.tools.launcher;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;

import com.nortetia.flyme.common.alphabet.ContactItem;
import com.nortetia.flyme.tools.app.AppInfo;
import com.nortetia.flyme.widget.AppListFragment;

public class AppIconListActivity extends AppBadgesListActivity {
    @Override
    protected Fragment createFragment(int position) {
        return createAppListFragment(position);
    }

    @Override
    public void onItemClick(ContactItem contactItem, AdapterView<?> adapterView, View view, int position, long id) {
        // The cast requires every item shown in these lists to be an AppInfo.
        AppInfo appInfo = (AppInfo) contactItem;
        openAppDetail(appInfo, adapterView, view, position, id);
    }

    @Override
    public void openAppDetail(final AppInfo appInfo, final AdapterView<?> adapterView, final View view, final int position, final long id) {
        String packageName = appInfo.getPackageName();
        // The package's launch intent from the package manager is started directly, which is why
        // the adapter view, position and id go unused.
        Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);
        startActivity(intent);
    }

    @Override
    protected boolean isSwitchLocked() {
        return true;
    }

    @Override
    protected AppListFragment createAppListFragment(int position) {
        // The parent sets the page type and the badge link first, so the returned fragment carries
        // both the badge link and the icon link.
        AppListFragment appListFragment = super.createAppListFragment(position);
        appListFragment.setIconActivity(this);
        return appListFragment;
    }
}
