/*
 * Lets the user pick a font per app on top of AppSelectActivity: tapping an app opens a popup with
 * system default, global settings and each .ttf font, taken from the private fonts directory or,
 * when that has none, the shared one. The choice is saved per package in a preferences file named
 * after the intent action and written into the row's value text. The font list is rebuilt on every
 * tap, so new files show up without reopening the screen.
 */
package com.nortetia.flyme.tools.app;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.nortetia.flyme.common.alphabet.ContactItem;
import com.nortetia.flyme.common.alphabet.FileFilters;
import com.nortetia.flyme.common.alphabet.IndexedAdapter;
import com.nortetia.flyme.common.utils.FileUtils;
import com.nortetia.flyme.tools.R;

import java.io.File;
import java.util.List;

public class AppFontSelectActivity extends AppSelectActivity implements PopupMenu.OnDismissListener, PopupMenu.OnMenuItemClickListener {
    private View anchorView;
    private AppInfo selectedItem;
    private SharedPreferences prefs;
    private DropdownAppAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String action = getIntent().getAction();
        // The intent's data string is shown as the title.
        String packageName = getIntent().getDataString();
        prefs = getSharedPreferences(action, FileUtils.fileMode);
        setTitle(packageName);
    }

    @Override
    public void onDismiss(PopupMenu menu) {
        // Cleared so that a menu click arriving with no open popup does nothing.
        selectedItem = null;
        anchorView = null;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (selectedItem != null && anchorView != null) {
            SharedPreferences.Editor editor = prefs.edit();
            // Positive ids are fonts and store the font title; 0 and -1 store their own id as
            // text, which createAdapter turns back into a label.
            if (item.getItemId() > 0) {
                editor.putString(selectedItem.getPackageName(), item.getTitle().toString());
                selectedItem.setTag(item.getTitle().toString());
            } else {
                editor.putString(selectedItem.getPackageName(), item.getItemId() + "");
                if (item.getItemId() == 0) {
                    selectedItem.setTag(getResources().getString(R.string.system_default));
                } else {
                    selectedItem.setTag(getResources().getString(R.string.global_settings));
                }
            }


            ((TextView) anchorView.findViewById(R.id.app_value)).setText(selectedItem.getTag().toString());
            editor.apply();
        }
        return false;
    }

    @Override
    public IndexedAdapter<AppInfo> createAdapter(List<AppInfo> items, int idx) {
        // Labels every app before building the adapter: a missing entry reads as "-1" for global
        // settings, "0" means system default, and any other value is a font name shown as is.
        for (AppInfo appInfo : items) {
            String val = prefs.getString(appInfo.getPackageName(), "-1");
            if (val.equals("0") || val.equals("-1")) {
                appInfo.setTag(val.equals("0") ?
                        getResources().getString(R.string.system_default)
                        : getResources().getString(R.string.global_settings)
                );
            } else {
                appInfo.setTag(val);
            }
        }
        adapter = new DropdownAppAdapter(this, items);
        return adapter;
    }

    @Override
    public void onItemClick(ContactItem item, AdapterView<?> parent, View view, int position, long id) {
        openAppDetail((AppInfo) item, parent, view, position, id);
    }

    @Override
    public void openAppDetail(AppInfo item, AdapterView<?> parent, View view, int position, long id) {
        selectedItem = item;
        this.anchorView = view;
        PopupMenu popup = new PopupMenu(this, view.findViewById(R.id.dropdown_ic));
        // The shared directory is used only when the private one yields nothing.
        File dir = getDir("fonts", FileUtils.fileMode);
        File publicDir = FileUtils.getAppDir("fonts");
        FileFilters.ExtensionFilter filter = new FileFilters.ExtensionFilter(new String[]{".ttf"});
        String[] list = dir.list(filter);
        if (list == null || list.length == 0) {
            list = publicDir.list(filter);
        }
        Menu menu = popup.getMenu();
        // Fixed choices take ids 0 and -1 and orders 0 and 1 (Menu.NONE is 0), so fonts, with ids
        // from 1 and orders from 2, follow them.
        menu.add(Menu.NONE, 0, Menu.NONE, R.string.system_default);
        menu.add(Menu.NONE, -1, Menu.NONE + 1, R.string.global_settings);

        if (list != null && list.length > 0) {

            for (int i = 0; i < list.length; i++) {
                // The last four characters, the extension, are cut from the title, e.g. "Sans.ttf"
                // shows as "Sans".
                menu.add(Menu.NONE, (i + 1), (i + 2), list[i].substring(0, list[i].length() - 4));
            }
        }

        popup.setOnMenuItemClickListener(this);

        popup.setOnDismissListener(this);
        popup.show();
    }


}
