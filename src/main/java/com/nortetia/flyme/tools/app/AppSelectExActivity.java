/*
 * Single-choice picker over launcher apps. The intent supplies the title, the current selection
 * ("result"), a key to echo back ("key") and an optional preference key ("keyExt"). A tap records
 * the app, stores it in the app preferences under keyExt when one was given, and sets an OK result
 * carrying the key and package. It then refreshes the list so the check mark moves. The activity
 * is not finished here, so the user can tap again before leaving.
 */
package com.nortetia.flyme.tools.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nortetia.flyme.common.adapter.ViewHolder;
import com.nortetia.flyme.common.alphabet.IndexedAdapter;
import com.nortetia.flyme.common.utils.FileUtils;
import com.nortetia.flyme.common.utils.PackageUtils;
import com.nortetia.flyme.common.utils.StringUtils;
import com.nortetia.flyme.tools.R;
import com.nortetia.flyme.tools.controls.SortListActivity;

import java.util.List;

public class AppSelectExActivity extends SortListActivity<AppInfo> {

    private SharedPreferences prefs;

    private String selectedPackage;
    private String prefKey;
    private String extraKey;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        setTitle(intent.getStringExtra("title"));
        selectedPackage = intent.getStringExtra("result");
        prefKey = intent.getStringExtra("key");
        extraKey = intent.getStringExtra("keyExt");

        // A non-empty data string replaces the title taken from the "title" extra.
        String text = getIntent().getDataString();

        prefs = FileUtils.getAppPreferences(this);
        if (StringUtils.isNotEmpty(text)) {
            setTitle(text);
        }
    }

    @Override
    public IndexedAdapter<AppInfo> createAdapter(List<AppInfo> items) {
        return new AppPickerAdapter(this, items, R.layout.app_select);
    }

    @Override
    protected List<AppInfo> getItems() {
        return PackageUtils.getLauncherApps(this, 0);
    }

    @Override
    protected void onItemClicked(AdapterView<?> parent, View view, int position, long id) {
        // The item is read from the list's adapter by position, so it matches the row as currently
        // shown.
        AppInfo appInfo = (AppInfo) getListView().getAdapter().getItem(position);
        selectedPackage = appInfo.getPackageName();

        // Preferences are written only when the caller passed "keyExt". Otherwise the choice
        // travels back only in the result intent.
        if (extraKey != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(extraKey, selectedPackage);
            editor.apply();
        }

        Intent result = new Intent();
        result.putExtra("key", prefKey);
        result.putExtra("result", selectedPackage);
        // The result is set again on every tap, so the last tap before the activity closes is what
        // the caller receives.
        setResult(RESULT_OK, result);

        // Rebinding the rows shows the check mark on the new selection and hides it on the old
        // one.
        notifyAdapterChanged();
    }

    public class AppPickerAdapter extends IndexedAdapter<AppInfo> {
        public AppPickerAdapter(Context context, List<AppInfo> items, int layoutId) {
            super(context, items, layoutId);
        }

        @Override
        protected void bindView(ViewHolder holder, AppInfo item) {
            ImageView iconView = (ImageView) holder.findView(R.id.app_icon);
            TextView nameView = (TextView) holder.findView(R.id.app_name);
            ImageView selectView = (ImageView) holder.findView(R.id.select);

            selectView.setTag(item);
            // equals is called on the item's package, so a null selectedPackage simply marks no
            // row.
            if (item.getPackageName().equals(selectedPackage)) {
                selectView.setVisibility(View.VISIBLE);
            } else {
                selectView.setVisibility(View.GONE);
            }

            TextView textView = (TextView) holder.findView(R.id.packageName);

            iconView.setImageDrawable(item.getIcon());
            nameView.setText(item.getAppName());
            textView.setText(item.getPackageName());
            // System apps have their package name drawn in red, other apps in black.
            textView.setTextColor(item.isSystemApp() ? Color.RED : Color.BLACK);
        }
    }
}
