/*
 * Lets the user pick a font per app from a popup menu offering system default, global settings and
 * each .ttf font found, saves the choice per package and shows it in the row. Fonts come from the
 * app's private fonts directory; the shared one from FileUtils.getAppDir is read only when the
 * private one has none.
 */
package com.nortetia.flyme.tools.app;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.nortetia.flyme.common.utils.FileUtils;
import com.nortetia.flyme.common.utils.StringUtils;
import com.nortetia.flyme.tools.R;

import java.io.File;
import java.io.FilenameFilter;

public class AppFontDropActivity extends AppDropActivity {

    private String[] list;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        File dir = getDir("fonts", FileUtils.fileMode);
        File publicDir = FileUtils.getAppDir("fonts");

        FilenameFilter filter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                // Matches the extension case-insensitively, e.g. "Sans.TTF" is accepted.
                return StringUtils.isNotEmpty(filename) && filename.toLowerCase().endsWith(".ttf");
            }
        };
        // Listed once here, so fonts added later appear only after the activity is recreated.
        list = dir.list(filter);
        if (list == null || list.length == 0) {
            list = publicDir.list(filter);
        }

    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (selectedItem != null && anchorView != null) {
            SharedPreferences.Editor editor = prefs.edit();
            // Ids above 0 are fonts and store the menu title; id 0 stores "0" for system default
            // and -1 stores "-1" for global settings.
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
    protected void populateMenu(Menu menu) {
        menu.add(Menu.NONE, 0, Menu.NONE, R.string.system_default);
        // Menu.NONE is 0, so the fixed choices take orders 0 and 1 and fonts follow from order 2.
        menu.add(Menu.NONE, -1, Menu.NONE + 1, R.string.global_settings);

        if (list != null && list.length > 0) {

            for (int i = 0; i < list.length; i++) {
                // Drops the four-character extension, e.g. "Sans.ttf" shows as "Sans"; font ids
                // start at 1 to stay clear of 0 and -1.
                menu.add(Menu.NONE, (i + 1), (i + 2), list[i].substring(0, list[i].length() - 4));
            }
        }
    }

    /**
     * 加载的app列表中含 该app的label
     */
    @Override
    protected void initItemLabel(AppInfo item) {
        // An app with no saved choice reads as "-1", global settings; any other stored text is a
        // font name shown as is.
        String val = prefs.getString(item.getPackageName(), "-1");
        if (val.equals("0") || val.equals("-1")) {
            item.setTag(val.equals("0") ?
                    getResources().getString(R.string.system_default)
                    : getResources().getString(R.string.global_settings)
            );
        } else {
            item.setTag(val);
        }
    }
}
