/*
 * Shows tabbed app lists with a switch per app and stores each app's checked state as 1 or 0. The
 * values go in a SharedPreferences file named by the launching intent's action, and the title is
 * the intent's data string. prefs is opened before super.onCreate is called. Each fragment gets
 * this activity as its adapter factory, so createAdapter marks items from stored values, and
 * onAppChecked writes changes back.
 */
package com.nortetia.flyme.tools.app;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.nortetia.flyme.common.alphabet.IndexedAdapter;
import com.nortetia.flyme.common.utils.FileUtils;
import com.nortetia.flyme.widget.AppListFragment;
import com.nortetia.flyme.widget.ItemListFragment;

import java.util.List;

public class AppSelectActivity extends TabAppListActivity implements
        SwitchAppAdapter.AppCheckListener, ItemListFragment.AdapterFactory<AppInfo> {

    private SharedPreferences prefs;

    protected AppListFragment createAppListFragment(int index) {
        // The fragment from the base class is cast to AppListFragment, so the base must create
        // that type.
        AppListFragment fragment = (AppListFragment) super.createFragment(index);
        fragment.setAdapterFactory(this);

        return fragment;
    }

    protected boolean isSwitchLocked() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        String action = getIntent().getAction();
        String title = getIntent().getDataString();

        prefs = getSharedPreferences(action, FileUtils.fileMode);
        super.onCreate(savedInstanceState);

        setTitle(title);
    }

    @Override
    protected Fragment createFragment(int index) {
        return createAppListFragment(index);
    }

    @Override
    public IndexedAdapter<AppInfo> createAdapter(List<AppInfo> items, int idx) {
        for (AppInfo item : items) {
            // A stored value wins; without one, the default is isItemSelected's answer as 1 or 0.
            // For example, with no stored value and isItemSelected true, the default is 1 and the
            // tag becomes Integer 1. A stored 0 gives a null tag.
            item.setTag(prefs.getInt(item.getPackageName(),
                    isItemSelected(item.getPackageName(), item.isSystemApp()) ? 1 : 0) == 1 ? Integer.valueOf(1) : null);
        }

        return new SwitchAppAdapter(this, items, this,
                isSwitchLocked());
    }

    @Override
    public void onAppChecked(AppInfo appInfo, boolean checked) {
        SharedPreferences.Editor editor = prefs.edit();
        // These are the same 1/0 codes that createAdapter reads back.
        editor.putInt(appInfo.getPackageName(), checked ? 1 : 0);
        editor.apply();
    }

    /**
     * Hook for subclasses; it receives isSystemApp as isSystem. Returning true here means apps with
     * no saved value start checked.
     */
    protected boolean isItemSelected(String pkg, boolean isSystem) {
        return true;
    }
}
