/*
 * Runs first-time setup in the background while a loading view is shown, then reports whether
 * module registration succeeded. The constructor shows the view and arms a 5-second fallback.
 * runSetup seeds four preference white lists, copies the city database asset, places .nomedia
 * files under the app's external folder and calls registerXposedModule. onPostExecute hides the
 * view and shows the module dialog when the result is "0". If the fallback fires first and
 * registration reports -1, it shows the dialog and cancels the task, so onPostExecute is skipped
 * and onResult does not show the dialog again.
 */
package com.nortetia.flyme.tools.policy;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.nortetia.flyme.common.utils.AppSignatureUtils;
import com.nortetia.flyme.common.utils.ConstUtils;
import com.nortetia.flyme.common.utils.FileUtils;
import com.nortetia.flyme.tools.R;
import com.nortetia.flyme.tools.notification.CityDatabaseHelper;

import java.io.File;
import java.io.IOException;
import java.util.Map;

public class ModuleCheckTask extends AsyncTask {

    private View loadingView;
    private Context context;

    public ModuleCheckTask(Context context, View loadingView, String title) {
        this.loadingView = loadingView;
        this.context = context;

        TextView textView = (TextView) this.loadingView.findViewById(R.id.mc_loading_view_text);
        textView.setText(title);
        loadingView.setVisibility(View.VISIBLE);
        // If the check has not finished after 5 seconds, hide the loading view and verify the module directly
        loadingView.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // AsyncTask reaches FINISHED only after onPostExecute, so the fallback does
                    // nothing once the result has been handled.
                    if (getStatus() != Status.FINISHED) {
                        ModuleCheckTask.this.loadingView.setVisibility(View.GONE);
                        final int retCode = AppSignatureUtils.registerXposedModule(ModuleCheckTask.this.context, false);
                        // -1 is the failure code, the same value that runSetup maps to "0".
                        if (retCode == -1) {
                            showModuleDialog();
                            cancel(true);
                        }
                    }
                } catch (Throwable e) {
                    // Any error here is only logged, and the task keeps running.
                    e.printStackTrace();
                }
            }
        }, 5000);

    }


    private void copyCityDatabase() {
        File dbFile = context.getDatabasePath(CityDatabaseHelper.databaseName);
        // The database is copied only when missing, so an existing one is never overwritten.
        if (!dbFile.exists()) {
            try {
                FileUtils.copyStreamToFile(context.getAssets().open("city.db"), dbFile);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void initWhiteList(String name) {
        SharedPreferences sharedPref = context.getSharedPreferences(name,
                FileUtils.fileMode);
        Map<String, ?> map = sharedPref.getAll();
        // Defaults go only into an empty preference file; once any key exists, the user's list is
        // left alone. Every list is seeded from the same notification_white_list array, with each
        // entry stored as 1.
        if (map.size() == 0) {
            String[] defaultList = context.getResources().getStringArray(R.array.notification_white_list);
            SharedPreferences.Editor editor = sharedPref.edit();
            for (String item : defaultList) {
                editor.putInt(item, 1);
            }
            editor.apply();
        }
    }

    private void showModuleDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.module_must_select);
        builder.setMessage(R.string.module_must_select_summary);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String packageName = ConstUtils.XPOSED_PACKAGE_NAME;
                Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
                if (launchIntent != null) {
                    launchIntent.putExtra("fragment", 1);
                    context.startActivity(launchIntent);
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }

    /**
     * Creates .nomedia in path and in every subdirectory below it, depth first. If path does not
     * exist, createNewFile fails and the error is logged; listFiles then returns null, so the
     * recursion stops.
     */
    private void createNoMediaRecursive(File path) {

        File noMedia = new File(path, ".nomedia");
        if (!noMedia.exists()) {
            try {
                noMedia.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        File[] subFiles = path.listFiles();
        if (subFiles != null) {
            for (File file : subFiles) {
                if (file.isDirectory()) {
                    createNoMediaRecursive(file);
                }
            }
        }

    }

    @Override
    protected Object doInBackground(Object[] objects) {
        return runSetup((Integer[]) objects);
    }

    @Override
    protected void onPostExecute(Object result) {
        onResult((String) result);
    }


    protected String runSetup(Integer... integers) {

        initWhiteList("notification_white_list");
        initWhiteList("flash_light_white_list");
        initWhiteList("app_badges_white_list");

        initWhiteList("heads_up_white_list");
        copyCityDatabase();

        // "0" means registration failed or setup threw before reaching it, and "1" means it
        // succeeded; onResult acts only on "0".
        String ret = "0";
        try {
            File sdcard = Environment.getExternalStorageDirectory();
            File appStorage = new File(sdcard, "data/" + FileUtils.appDirName);
            createNoMediaRecursive(appStorage);

            final int retCode = AppSignatureUtils.registerXposedModule(context, true);
            if (retCode == -1) {
                ret = "0";
            } else {
                ret = "1";
            }
        } catch (Throwable e) {
            e.printStackTrace();
            publishProgress(new Integer[]{100});
        }

        return ret;
    }

    protected void onResult(String result) {
        // The view is hidden for any result, even if the fallback already hid it.
        loadingView.setVisibility(View.GONE);
        if (result != null && "0".equals(result)) {
            showModuleDialog();
        }
    }
}
