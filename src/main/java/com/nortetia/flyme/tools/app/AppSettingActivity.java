/*
 * Per-app settings screen. The "appName", "packageName" and "isSysApp" extras are read before
 * super.onCreate, so they are set before the base class runs. They supply the title, the
 * fragment's setup and the settings directory. A menu action asks for confirmation, then kills the
 * app's background processes and force-stops it through a root shell. importIcon stores an
 * imported image either as the app's icon or as its background, depending on the preference's key.
 */
package com.nortetia.flyme.tools.app;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.nortetia.flyme.common.utils.DrawableLoader;
import com.nortetia.flyme.common.utils.FileUtils;
import com.nortetia.flyme.common.utils.RootShell;
import com.nortetia.flyme.tools.R;
import com.nortetia.flyme.tools.base.BaseSettingActivity;
import com.nortetia.flyme.tools.base.PreferenceBaseFragment;
import com.nortetia.flyme.tools.controls.IconPreference;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class AppSettingActivity extends BaseSettingActivity {

    private String packageName;
    private String appName;
    private boolean isSystemApp = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();

        appName = intent.getStringExtra("appName");
        packageName = intent.getStringExtra("packageName");
        isSystemApp = intent.getBooleanExtra("isSysApp", false);

        super.onCreate(savedInstanceState);
        setTitle(appName);

        // The split action bar lets the kill action move to a bottom bar on narrow screens.
        getWindow().setUiOptions(ActivityInfo.UIOPTION_SPLIT_ACTION_BAR_WHEN_NARROW);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Group 1, id 1000 and order 1. The id 1000 is what onOptionsItemSelected checks.
        MenuItem menuItem = menu.add(1, 1000, 1, "kill");
        menuItem.setIcon(R.drawable.ic_clear_all);

        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 1000) {

            // The background processes are killed and the root force stop runs only when the user
            // confirms. Any failure is shown as a toast with its message.
            new AlertDialog.Builder(this).setTitle(R.string.kill_app).setMessage(R.string.kill_app_summary)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The two steps are in separate try blocks, so the root force stop
                            // still runs if killBackgroundProcesses throws. That call needs the
                            // KILL_BACKGROUND_PROCESSES permission, and without it a
                            // SecurityException is raised.
                            try {
                                ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                                activityManager.killBackgroundProcesses(packageName);
                            } catch (Throwable e) {
                                Toast.makeText(AppSettingActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                            }
                            try {
                                RootShell.forceStopApp(packageName);
                                // The success toast appears only if forceStopApp returns without
                                // throwing.
                                Toast.makeText(AppSettingActivity.this, R.string.kill_app_success, Toast.LENGTH_LONG).show();
                            } catch (Throwable e) {
                                Toast.makeText(AppSettingActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                            }
                        }
                    }).setNegativeButton(android.R.string.no, null).show();
        }
        // true is returned for every item, not only 1000, so no selection reaches the superclass
        // handler.
        return true;
    }

    @Override
    protected PreferenceBaseFragment createFragment(Bundle args) {
        AppSettingFragment fragment = new AppSettingFragment();
        fragment.setTitle(packageName);
        fragment.setCustomName(appName);
        // The custom icon option is enabled only for system apps.
        fragment.setCustomIconEnabled(isSystemApp);
        return fragment;
    }

    @Override
    protected File getSettingsDir() {
        return FileUtils.getPackageDataFile(packageName);
    }

    @Override
    protected void importIcon(IconPreference iconPreference, Intent intent, InputStream inputStream) {
        try {
            // Only the key matching pref_select_app_icon is treated as the app icon; any other key
            // is handled as the background.
            if (iconPreference.getKey().equals(getString(R.string.pref_select_app_icon))) {
                File file = FileUtils.getIconFile(packageName);
                FileUtils.copyStreamToFile(inputStream, file);
                inputStream.close();

                iconPreference.setIcon(DrawableLoader.loadDrawable(file, getResources()));
            } else {
                FileUtils.copyStreamToFile(inputStream, FileUtils.getBackgroundFile(packageName, false, false));
                inputStream.close();

                // The raw image is copied to the (false, false) background file. The (true, false)
                // file is deleted, and the preference then shows the image loaded from the (true,
                // true) file.
                FileUtils.getBackgroundFile(packageName, true, false).delete();
                iconPreference.setIcon(DrawableLoader.loadDrawable(FileUtils.getBackgroundFile(packageName, true, true), getResources()));
            }
        } catch (IOException e) {
            // On an IO failure the trace is printed and the preference keeps its previous icon.
            e.printStackTrace();
        }
    }
}
