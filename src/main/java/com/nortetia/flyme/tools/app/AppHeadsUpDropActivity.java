/*
 * Lets the user pick one of three heads-up choices for each app from a menu (default id 0, show 1,
 * hide -1) and stores the chosen menu item id under the app's package name in the inherited prefs.
 * onCreate builds the labels first: green for show, red for hide, plain for default. initItemLabel
 * and onMenuItemClick then use them to turn a stored int into a label. That label goes into the
 * item's tag, and the row's app_value text shows it.
 */
package com.nortetia.flyme.tools.app;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.nortetia.flyme.tools.R;

public class AppHeadsUpDropActivity extends AppDropActivity {
    private SpannableString showText;
    private SpannableString hideText;

    private CharSequence defaultText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String label = getString(R.string.heads_up_menu_show);
        showText = new SpannableString(label);
        // The span covers the whole label, from 0 to its length, so the entire menu text is drawn
        // green.
        showText.setSpan(new ForegroundColorSpan(Color.GREEN), 0, label.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        label = getString(R.string.heads_up_menu_hide);
        hideText = new SpannableString(label);
        hideText.setSpan(new ForegroundColorSpan(Color.RED), 0, label.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        defaultText = getString(R.string.heads_up_menu_default);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Nothing is stored unless a row was chosen and its view is known. The stored value is the
        // raw menu item id, so the ids given in populateMenu double as the persisted codes.
        if (selectedItem != null && anchorView != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(selectedItem.getPackageName(), item.getItemId());
            editor.apply();

            // Any id other than -1 or 1, including 0, falls to the default label.
            switch (item.getItemId()) {
                case -1:
                    selectedItem.setTag(hideText);
                    break;
                case 1:
                    selectedItem.setTag(showText);
                    break;
                default:
                    selectedItem.setTag(defaultText);
                    break;
            }

            TextView textView = (TextView) anchorView.findViewById(R.id.app_value);
            textView.setText((CharSequence) selectedItem.getTag());
        }

        return false;
    }

    @Override
    protected void populateMenu(Menu menu) {
        // Item ids 0, 1 and -1 are exactly the values written to prefs and read back in
        // initItemLabel. The order values 0 to 2 put default first.
        menu.add(Menu.NONE, 0, 0, R.string.heads_up_menu_default);
        menu.add(Menu.NONE, 1, 1, R.string.heads_up_menu_show);
        menu.add(Menu.NONE, -1, 2, R.string.heads_up_menu_hide);
    }

    @Override
    protected void initItemLabel(AppInfo item) {
        // A package with no stored value reads as 0 and gets the default label.
        switch (prefs.getInt(item.getPackageName(), 0)) {
            case -1:
                item.setTag(hideText);
                break;
            case 1:
                item.setTag(showText);
                break;
            default:
                item.setTag(defaultText);
        }
    }
}
