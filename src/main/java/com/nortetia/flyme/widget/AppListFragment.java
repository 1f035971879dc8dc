/*
 * newInstance stores type and launcherOnly as fragment arguments, and loadItems reads them back to
 * choose a PackageUtils source whenever the base class's loadItems returns null. Because loadItems
 * calls getArguments() directly, an instance must be made through newInstance. The two setters
 * wire in an activity either as adapter factory and click listener, or as click listener only.
 */
package com.nortetia.flyme.widget;

import android.content.Context;
import android.os.Bundle;

import com.nortetia.flyme.common.alphabet.IndexedAdapter;
import com.nortetia.flyme.common.utils.PackageUtils;
import com.nortetia.flyme.tools.app.AppAdapter;
import com.nortetia.flyme.tools.app.AppInfo;
import com.nortetia.flyme.tools.app.AppSelectActivity;
import com.nortetia.flyme.tools.app.TabAppListActivity;

import java.util.List;

/**
 * An ItemListFragment over the device's apps: type 1 user apps, 2 system apps (0 all), taken
 * from every installed package or, with launcherOnly, from the apps that have a launcher entry.
 */
public class AppListFragment extends ItemListFragment<AppInfo> {

    public static AppListFragment newInstance(int type) {
        // Without the flag the list is built from all installed packages of the type.
        return newInstance(type, false);
    }

    public static AppListFragment newInstance(int type, boolean launcherOnly) {
        AppListFragment fragment = new AppListFragment();
        Bundle args = new Bundle();
        args.putInt("type", type);
        args.putBoolean("launcherOnly", launcherOnly);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The badge list makes the rows (switches) and takes their clicks.
     */
    public void setBadgeActivity(AppSelectActivity activity) {
        // The one activity serves as both adapter factory and click listener.
        setAdapterFactory(activity);
        setItemClickListener(activity);
    }

    /**
     * The icon list takes the row clicks (it launches the app).
     */
    public void setIconActivity(TabAppListActivity activity) {
        setItemClickListener(activity);
    }

    /**
     * Without an AdapterFactory the rows are plain app rows (icon, name, package).
     */
    @Override
    protected IndexedAdapter<AppInfo> createDefaultAdapter(Context context, List<AppInfo> items) {
        return new AppAdapter(context, items);
    }

    @Override
    protected List<AppInfo> loadItems(Context context, int position) {
        List<AppInfo> items = super.loadItems(context, position);
        // Only null triggers this loading; an empty list from the base class is kept as it is.
        if (items == null) {
            int type = getArguments().getInt("type");
            items = getArguments().getBoolean("launcherOnly")
                    ? PackageUtils.getLauncherApps(context, type)
                    : PackageUtils.getInstalledApps(context, type);
        }
        return items;
    }
}
