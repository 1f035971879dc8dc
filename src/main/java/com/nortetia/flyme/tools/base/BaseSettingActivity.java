/*
 * Hosts one preference fragment in the content area. Before the fragment is built, preference
 * storage is redirected to a settings folder. Results from the icon picker and the app chooser are
 * sent back to the preference on the current fragment that started them. The options menu has a
 * reset entry that, after confirmation, resets the fragment's preferences and builds a new
 * fragment from the state saved at creation.
 */
package com.nortetia.flyme.tools.base;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import com.nortetia.flyme.common.utils.FileUtils;
import com.nortetia.flyme.tools.R;
import com.nortetia.flyme.tools.controls.IconPreference;
import com.nortetia.flyme.tools.controls.PackagePreference;
import com.nortetia.flyme.tools.play.LicenseManager;

import java.io.File;
import java.io.InputStream;

public abstract class BaseSettingActivity extends BaseActivity implements LicenseManager.LicenseCallback{
    protected PreferenceBaseFragment fragment;
    private Bundle savedState;
    
    /**
     * Does nothing if no fragment exists. Otherwise it resets the old fragment's preferences, then
     * builds and shows a new fragment from the bundle saved in onCreate.
     */
    protected void reloadFragment() {
        if (fragment != null) {
            fragment.resetSharedPreferences(true);
        } else {
            return;
        }
        fragment = createFragment(savedState);
        if (fragment != null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, fragment).commit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (requestCode == IconPreference.REQUEST_PICK_ICON) {
                IconPreference pref = IconPreference.getPendingPreference();
                // The pending preference must be the same object that the current fragment holds,
                // so a result meant for a replaced fragment is ignored.
                if (pref != null && fragment.findPreference(pref.getKey()) == pref) {
                    try {
                        Uri uri = data.getData();
                        if (uri != null) {
                            InputStream in = getContentResolver().openInputStream(uri);
                            importIcon(IconPreference.getPendingPreference(), data, in);
                            in.close();
                        }
                    } catch (Exception e) {
                        Log.e("Exception", e.getMessage(), e);
                    }
                }
            }
            if (requestCode == PackagePreference.REQUEST_SELECT_APP) {
                // The chooser returns the preference key under "key" and the chosen value under
                // "result". Only preferences that can refresh themselves are updated.
                String prefKey = data.getStringExtra("key");
                Preference pref = fragment.findPreference(prefKey);
                if (pref instanceof PreferenceBaseFragment.Refreshable) {
                    saveResult((PreferenceBaseFragment.Refreshable) pref, data, data.getStringExtra("result"));
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        savedState = savedInstanceState;
        // The redirect runs before createFragment, so the fragment's preferences are read from and
        // written to the settings folder.
        FileUtils.redirectPreferencesDir(this, getSettingsDir());
        fragment = createFragment(savedInstanceState);
        if (fragment != null) {
            getFragmentManager().beginTransaction().replace(android.R.id.content, fragment)
                    .commit();
        }
    }

    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu) {
        if (featureId == Window.FEATURE_OPTIONS_PANEL) {
            // Item id 1 is the id that onMenuItemSelected checks to open the reset dialog.
            menu.add(0, 1, 0, R.string.reset);
        }
        return super.onCreatePanelMenu(featureId, menu);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        if (item.getItemId() == 1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.reset);
            builder.setMessage(R.string.clear_all_setting);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    reloadFragment();
                }
            });
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.show();
        }
        return super.onMenuItemSelected(featureId, item);
    }

    /**
     * No screen of this family asks LicenseManager, and their settings are not gated, so a result
     * changes nothing here.
     */
    @Override
    public void onResult(int appId, int saltRounds, String info) {
    }

    protected abstract PreferenceBaseFragment createFragment(Bundle savedInstanceState);

    protected File getSettingsDir() {
        return FileUtils.getPrefsDataDir();
    }

    /**
     * Writes the value as a string under the preference's own key in the fragment's preferences
     * file, then redraws the preference so it shows the new value.
     */
    protected void saveResult(PreferenceBaseFragment.Refreshable pref, Intent result, String prefValue) {
        SharedPreferences prefs = fragment.getPreferenceManager().getSharedPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        Preference self = (Preference) pref;
        editor.putString(self.getKey(), prefValue);
        editor.apply();
        pref.refresh();
    }

    /**
     * The caller opens the stream and closes it after this returns. This version only redraws the
     * preference and never reads the stream.
     */
    protected void importIcon(final IconPreference iconPreference, Intent data, InputStream in) {
        iconPreference.refresh();
    }
}
