/*
 * Abstract base for tabbed app lists where tapping an app opens a popup menu at the row's dropdown
 * icon; subclasses fill the menu in populateMenu, label each app in initItemLabel and handle
 * choices in onMenuItemClick. openAppDetail records the tapped app and row in selectedItem and
 * anchorView, and onDismiss clears both, so a click handler should use them only while they are
 * set. prefs is a preferences file named after the launching intent's action.
 */
package com.nortetia.flyme.tools.app;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.PopupMenu;

import com.nortetia.flyme.common.alphabet.ContactItem;
import com.nortetia.flyme.common.alphabet.IndexedAdapter;
import com.nortetia.flyme.common.utils.FileUtils;
import com.nortetia.flyme.tools.R;
import com.nortetia.flyme.widget.AppListFragment;
import com.nortetia.flyme.widget.ItemListFragment;

import java.util.List;

public abstract class AppDropActivity extends TabAppListActivity implements PopupMenu.OnDismissListener, PopupMenu.OnMenuItemClickListener, ItemListFragment.AdapterFactory<AppInfo> {
    protected AppInfo selectedItem;
    protected View anchorView;
    protected SharedPreferences prefs;
    protected DropdownAppAdapter adapter;

    /**
     * 加载的app列表中含 该app的label
     */
    protected abstract void initItemLabel(AppInfo item);

    protected abstract void populateMenu(Menu menu);

    @Override
    protected Fragment createFragment(int index) {
        // Every tab goes through createDropFragment so this activity builds each tab's adapter.
        return createDropFragment(index);
    }

    protected AppListFragment createDropFragment(int index) {
        // The superclass's fragment is cast to AppListFragment, so it must return one.
        AppListFragment fragment = (AppListFragment) super.createFragment(index);
        fragment.setAdapterFactory(this);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The action names the file, so each launching action keeps its own per-app choices.
        prefs = getSharedPreferences(getIntent().getAction(), FileUtils.fileMode);
    }

    @Override
    public void onDismiss(PopupMenu menu) {
        selectedItem = null;
        anchorView = null;
    }

    @Override
    public IndexedAdapter<AppInfo> createAdapter(List<AppInfo> items, int idx) {
        // Each app is labeled before the adapter is built; a null list yields no adapter.
        if (items != null) {
            for (AppInfo item : items) {
                initItemLabel(item);
            }
            adapter = new DropdownAppAdapter(this, items);
            return adapter;
        }
        return null;
    }

    @Override
    public void onItemClick(ContactItem item, AdapterView<?> parent, View view, int position, long id) {
        openAppDetail((AppInfo) item, parent, view, position, id);
    }

    @Override
    public void openAppDetail(AppInfo item, AdapterView<?> parent, View view, int position, long id) {
        this.anchorView = view;
        selectedItem = item;
        // Anchored to the row's dropdown icon rather than the whole row.
        PopupMenu popup = new PopupMenu(this, view.findViewById(R.id.dropdown_ic));
        populateMenu(popup.getMenu());
        popup.setOnMenuItemClickListener(this);

        popup.setOnDismissListener(this);
        popup.show();


    }
}
