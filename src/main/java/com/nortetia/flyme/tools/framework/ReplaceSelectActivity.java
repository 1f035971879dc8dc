/*
 * App selection screen that preselects every non-system app plus the SYSTEM_UI_PACKAGE_NAME
 * package, and shows a sync button. Each click runs a SyncDataTask, which opens a horizontal
 * progress dialog. In the background it walks the app_resources_list preferences and copies the
 * external app directory of each package marked "1" into that package's private directory,
 * publishing percentages as it goes. Progress of 100 cancels the dialog, and its cancel listener
 * then shows the completion toast.
 */
package com.nortetia.flyme.tools.framework;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.nortetia.flyme.common.utils.ConstUtils;
import com.nortetia.flyme.common.utils.FileUtils;
import com.nortetia.flyme.tools.R;
import com.nortetia.flyme.tools.app.AppSelectActivity;

import java.io.File;
import java.util.Iterator;
import java.util.Map;

public class ReplaceSelectActivity extends AppSelectActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageButton syncButton = getMoreButton();
        syncButton.setImageResource(R.drawable.ic_sync);
        syncButton.setVisibility(View.VISIBLE);
        syncButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click creates a new task with its own dialog.
                new SyncDataTask(ReplaceSelectActivity.this).execute(new Integer[]{0});
            }
        });
    }

    @Override
    protected boolean isItemSelected(String packageName, boolean isSystem) {
        // System packages are selected only when they match SYSTEM_UI_PACKAGE_NAME.
        return !isSystem || ConstUtils.SYSTEM_UI_PACKAGE_NAME.equals(packageName);
    }

    public class SyncDataTask extends AsyncTask {
        private ProgressDialog progressDialog;
        private Context context;

        public SyncDataTask(Context context) {
            progressDialog = new ProgressDialog(context);
            this.context = context;
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setTitle(R.string.sync_data);
            progressDialog.setMessage(getResources().getString(R.string.sync_data_ing));
            progressDialog.setIcon(R.drawable.ic_restore);
            progressDialog.setProgress(0);
            progressDialog.setIndeterminate(false);
            // This blocks dismissal by the user. The programmatic cancel() in updateProgress still
            // fires the cancel listener, and that is how the completion toast appears.
            progressDialog.setCancelable(false);
            progressDialog.show();
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    Toast.makeText(SyncDataTask.this.context, R.string.sync_data_complete, Toast.LENGTH_LONG).show();
                }
            });
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // AsyncTask is used raw, so params arrives as Object[]. The cast holds because execute
            // received an Integer[], which is passed through as the varargs array itself.
            return syncResources((Integer[]) params);
        }

        protected void updateProgress(Integer... progress) {
            progressDialog.setProgress(progress[0]);
            if (progress[0] >= 100) {
                progressDialog.cancel();
            }
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            // Runs on the UI thread with the Integer[] given to publishProgress.
            updateProgress((Integer[]) values);
        }

        protected String syncResources(Integer... progress) {
            SharedPreferences sharedPreferences = getSharedPreferences("app_resources_list", FileUtils.fileMode);
            Map<String, ?> prefs = sharedPreferences.getAll();
            if (prefs != null && prefs.size() > 0) {
                // Percentages are taken against all entries, including those not marked "1". With
                // 4 entries of which 2 are marked, the loop publishes 25 and 50, and the final
                // call publishes 100.
                int total = prefs.size();
                int count = 0;
                Iterator<String> iterator = prefs.keySet().iterator();
                while (iterator.hasNext()) {
                    String packageName = iterator.next();
                    // Stored values of any type are compared by their string form, and only "1"
                    // selects a package.
                    String value = prefs.get(packageName).toString();
                    if ("1".equals(value)) {
                        File sourceDir = FileUtils.getExternalAppDir(packageName, false);
                        // A package with no source directory is skipped for copying but still
                        // counts toward progress.
                        if (sourceDir.exists()) {
                            FileUtils.copyDirectory(sourceDir, FileUtils.getPrivateDir(null, packageName, false), true, true);
                        }
                        count++;
                        publishProgress(new Integer[]{(int) (count * 100.0 / total)});
                    }
                }
            }
            // Sent unconditionally, so the dialog always closes, even with no entries, when it
            // jumps straight to 100.
            publishProgress(new Integer[]{100});
            return null;
        }
    }
}
