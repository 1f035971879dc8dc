/*
 * Runs one root action, chosen by actionType, in the background and clears the busy indicator when
 * progress is published. When no loadingView is given, the constructor shows a non-cancelable
 * horizontal ProgressDialog; otherwise it shows the loading view with the message. updateProgress
 * cancels the dialog at 100 or more, or hides the view. A value of 1000 also opens the home
 * screen.
 */
package com.nortetia.flyme.tools.policy;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import com.nortetia.flyme.common.utils.ConstUtils;
import com.nortetia.flyme.common.utils.RootShell;
import com.nortetia.flyme.tools.R;

public class SystemActionTask extends AsyncTask {
    private int actionType;
    private View loadingView;
    private ProgressDialog progressDialog;
    private Context context;

    public SystemActionTask(Context context,View loadingView, int actionType, String title, String message) {
        this.context = context;
        this.actionType = actionType;
        this.loadingView = loadingView;

        // Only one of progressDialog and loadingView is used afterwards; updateProgress picks
        // between them by checking whether progressDialog is non-null.
        if (this.loadingView == null) {
            this.progressDialog = new ProgressDialog(context);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setTitle(title);
            progressDialog.setMessage(message);
            progressDialog.setProgress(0);
            progressDialog.setIndeterminate(false);
            // The dialog cannot be cancelled by the user, so it stays until a progress value of
            // 100 or more arrives.
            progressDialog.setCancelable(false);
            progressDialog.show();
        } else {
            TextView textView = (TextView) this.loadingView.findViewById(R.id.mc_loading_view_text);
            textView.setText(message);
            loadingView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        return runAction();
    }

    protected String runAction(Integer... integers) {
        try {
            // Code 1 kills the system UI package, 2 kills the launcher package, 3 reboots and 4
            // restarts the framework. Any other value only publishes 100.
            switch (actionType) {
                case 1:
                    RootShell.killProcess(ConstUtils.SYSTEM_UI_PACKAGE_NAME);
                    publishProgress(new Integer[]{100});
                    return null;
                case 2:
                    RootShell.killProcess("com.meizu.flyme.launcher");
                    // 1000 also brings the user back to the home screen
                    publishProgress(new Integer[]{1000});
                    return null;
                case 3:
                    RootShell.reboot();
                    publishProgress(new Integer[]{100});
                    // falls through
                case 4:
                    RootShell.restartFramework();
                    publishProgress(new Integer[]{100});
                    // Cases 3 and 4 publish again after the switch, so progress arrives more than
                    // once and each later update repeats the same cancel or hide.
                    break;
                default:
                    break;
            }
            publishProgress(new Integer[]{100});
        } catch (Throwable e) {
            e.printStackTrace();
            // Publishing on failure still closes the indicator, so the UI is not left showing it.
            publishProgress(new Integer[]{100});
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Object[] values) {
        updateProgress((Integer[]) values);
    }

    protected void updateProgress(Integer... values) {
        if (this.progressDialog != null) {
            progressDialog.setProgress(values[0]);
            if (values[0] >= 100) {
                progressDialog.cancel();
            }
        } else {
            loadingView.setVisibility(View.GONE);
        }

        // 1000 also passes the check for 100 or more, so the dialog is cancelled before the home
        // intent starts.
        if (values[0] == 1000) {
            Intent homeIntent = new Intent(Intent.ACTION_MAIN);
            homeIntent.addCategory(Intent.CATEGORY_HOME);
            context.startActivity(homeIntent);
        }
    }
}
