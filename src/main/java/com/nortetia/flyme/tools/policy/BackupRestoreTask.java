/*
 * Runs the copy on the AsyncTask worker thread and reports on the main thread with a long toast.
 * The copy direction comes from params[1], while the toast wording comes from the isRestore flag
 * given to the constructor, so callers must keep the two in agreement.
 */
package com.nortetia.flyme.tools.policy;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.nortetia.flyme.common.utils.ConstUtils;
import com.nortetia.flyme.common.utils.FileUtils;
import com.nortetia.flyme.tools.R;

import java.io.File;

/**
 * Copies the app's settings files to the external backup folder, or back from it. Run with
 * (package, "1") to restore and (package, "0") to back up; restored files stay world-readable so
 * the hooks can read them.
 */
public class BackupRestoreTask extends AsyncTask<String, Void, Boolean> {
    private final Context context;
    private final boolean isRestore;

    public BackupRestoreTask(Context context, boolean isRestore) {
        this.context = context;
        this.isRestore = isRestore;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        // params[0] is this app's own package: its settings folder is the one in the app's data.
        File prefsDir = new File(context.getApplicationInfo().dataDir, ConstUtils.SHARED_PREFS);
        File backupDir = FileUtils.getExternalAppDir("backup", false);
        // Only the exact string 1 restores; any other value, null included, makes a backup.
        if ("1".equals(params[1])) {
            if (!backupDir.isDirectory()) {
                return false;
            }
            FileUtils.copyDirectory(backupDir, prefsDir, false, true);
        } else {
            if (!prefsDir.isDirectory()) {
                return false;
            }
            FileUtils.copyDirectory(prefsDir, backupDir, false, false);
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean done) {
        // A false result from either direction means the source folder was missing and shows
        // backup_missing; for example done true with isRestore false shows backup_done.
        int message = done ? (isRestore ? R.string.restore_done : R.string.backup_done) : R.string.backup_missing;
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
}
