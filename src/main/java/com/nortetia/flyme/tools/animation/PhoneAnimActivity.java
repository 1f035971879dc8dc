/*
 * Lists the animation zips found in an external app folder named by the intent action and lets the
 * user mark one. An overflow action sheet then backs up, restores, installs or previews the system
 * boot or shutdown animation through a root shell. onCreate fixes the device type, player asset,
 * target zip and item list once. onActionSelected maps sheet action numbers to the backup copies,
 * ApplyTask, playAnimation or the file manager. ApplyTask runs in the background and reports
 * through publishProgress values that showProgress turns into the loading view and a toast.
 */
package com.nortetia.flyme.tools.animation;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nortetia.flyme.common.adapter.BaseListAdapter;
import com.nortetia.flyme.common.adapter.ViewHolder;
import com.nortetia.flyme.common.alphabet.FileFilters;
import com.nortetia.flyme.common.utils.CpuAbiUtils;
import com.nortetia.flyme.common.utils.FileUtils;
import com.nortetia.flyme.common.utils.RootShell;
import com.nortetia.flyme.common.utils.StringUtils;
import com.nortetia.flyme.tools.R;
import com.nortetia.flyme.tools.base.BaseActivity;
import com.nortetia.flyme.tools.policy.ThemePackage;
import com.nortetia.flyme.widget.RebootMenu;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PhoneAnimActivity extends BaseActivity implements RebootMenu.Listener {


    /**
     * The existence of the shutdown path is the only test used to tell MTK devices from the rest.
     */
    public static String shutdownAnimationPath = "/system/bin/shutdownanimation";
    public static String bootAnimationPath = "/system/bin/bootanimation";
    private BaseListAdapter<AnimItem> adapter;
    private List<AnimItem> items = new ArrayList<AnimItem>();
    private File folder;
    private File animFile;
    private boolean isShutdown;
    private boolean isMtk;
    private AnimItem selectedItem;
    private View loadingView;
    private String playerAssetName;
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();
        setContentView(R.layout.loading_list);
        String title = getIntent().getDataString();
        if (StringUtils.isNotEmpty(title)) setTitle(title);
        // The intent action is both the folder name and the boot/shutdown switch. It must be
        // non-null, since contains is called on it below.
        String folderName = getIntent().getAction();
        folder = FileUtils.getExternalAppDir(folderName, false);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        isMtk = !new File(shutdownAnimationPath).exists();
        // No SDK suffix is added here. For example, if getCpuArch returned "arm", an MTK device
        // gets "arm_mtk.png".
        playerAssetName = CpuAbiUtils.getCpuArch() + "_" + (isMtk ? "mtk" : "samsung") + ".png";
        loadingView = findViewById(R.id.loadingViewLayout);
        TextView textView = (TextView) findViewById(R.id.mc_loading_view_text);
        textView.setText(R.string.hard_replacement);
        isShutdown = folderName.contains("shut");
        animFile = new File("/system/media/" + (isShutdown ? "shutanimation" : "bootanimation") + ".zip");
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        // The list is read once. Zips added later appear only when the activity is created again.
        File[] files = folder.listFiles(new FileFilters.ExtensionFilter(new String[]{".zip"}));

        if (files != null && files.length > 0) {
            for (File file : files) {
                AnimItem item = new AnimItem();
                // For example, "retro.zip" is listed as "retro" with its last-modified time
                // formatted as yyyy-MM-dd HH:mm:ss.
                item.title = FileUtils.stripExtension(file.getName());
                item.date = format.format(new Date(file.lastModified()));
                item.iconResId = R.drawable.ic_android;
                item.file = file;
                items.add(item);
            }
        }
        ListView listView = (ListView) findViewById(android.R.id.list);
        adapter = new BaseListAdapter<AnimItem>(this, items, R.layout.folder_item) {

            @Override
            public void bindView(ViewHolder holder, AnimItem item) {
                holder.setText(R.id.title, item.title);
                holder.setText(R.id.summary, item.date);
                // The small icon is visible only on the selected row, and the big icon is always
                // shown.
                holder.setVisibility(R.id.icon, item.selected ? View.VISIBLE : View.INVISIBLE);
                holder.setVisibility(R.id.big_icon, View.VISIBLE);
                holder.setImageResource(R.id.big_icon, item.iconResId);
            }
        };
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Keeps exactly one item selected: the clicked row is marked, all others are
                // cleared, and selectedItem points at it.
                for (int i = 0; i < adapter.getCount(); i++) {
                    AnimItem item = adapter.getItem(i);
                    item.selected = i == position;
                    if (i == position)
                        selectedItem = adapter.getItem(i);
                }
                adapter.notifyDataSetChanged();
            }
        });
        listView.setAdapter(adapter);
    }

    private void playAnimation() {
        ShellTask task = new ShellTask();
        // For example, MTK shutdown gives "/system/bin/bootanimation shut". Splitting on spaces
        // recovers "/system/bin/bootanimation" for the kill, and the preview is stopped after 10
        // seconds.
        String cmd = "/system/bin/";
        if (!isMtk) {
            cmd += (isShutdown ? "shutdownanimation" : "bootanimation");
        } else {
            cmd += "bootanimation";
            cmd += isShutdown ? " shut" : "";
        }
        task.execute(cmd);
        final String animationPath = cmd.split(" ")[0];
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                RootShell.killProcess(animationPath);
            }
        }, 10000);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem item = menu.add(Menu.NONE, R.id.action_reboot, 2, "more");
        item.setIcon(R.drawable.ic_more_action);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_reboot:
                RebootMenu actionSheet = new RebootMenu(this);
                ArrayList<RebootMenu.Item> actionItems = new ArrayList<RebootMenu.Item>();
                File backupAnim = new File(FileUtils.getExternalAppDir("backup",
                        false), animFile.getName() + ".bak");
                // The backup entry is offered only while no zip backup exists. Restore is always
                // listed.
                if (!backupAnim.exists())
                    actionItems.add(new RebootMenu.Item(R.string.backup_anim, 1));
                actionItems.add(new RebootMenu.Item(R.string.restore_anim, 2));
                actionItems.add(new RebootMenu.Item(R.string.replacement, 3));
                actionItems.add(new RebootMenu.Item(R.string.play_anim, 4));
                actionItems.add(new RebootMenu.Item(R.string.open_folder, 5));

                actionSheet.setItems(actionItems, this);
                actionSheet.show();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActionSelected(RebootMenu actionSheet, int action) {
        // Action numbers match those given to the RebootMenu items in onOptionsItemSelected.
        switch (action) {
            case 1:
                File bootAnimationFile = new File(bootAnimationPath);
                try {
                    FileUtils.copyFile(bootAnimationFile, new File(FileUtils.getExternalAppDir("backup",
                            false), "bootanimation.app.bak"));
                    FileUtils.copyFile(animFile, new File(FileUtils.getExternalAppDir("backup",
                            false), animFile.getName() + ".bak"));
                    Toast.makeText(this, R.string.backup_successfully, Toast.LENGTH_LONG).show();
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(this, R.string.backup_erro, Toast.LENGTH_LONG).show();
                }
                break;
            case 2:
                File backupFile = new File(FileUtils.getExternalAppDir("backup",
                        false), "bootanimation.app.bak");
                File backupAnim = new File(FileUtils.getExternalAppDir("backup",
                        false), animFile.getName() + ".bak");
                // Passes the zip first and the player second, as applyAnimation expects. A missing
                // zip backup ends in the file-not-found toast.
                new ApplyTask().execute(backupAnim, backupFile);
                break;
            case 3:
                if (selectedItem != null) {
                    // With no arguments, ApplyTask installs selectedItem's zip with the bundled
                    // player asset.
                    new ApplyTask().execute();
                } else {
                    Toast.makeText(this, R.string.select_one_anim, Toast.LENGTH_LONG).show();
                }
                break;
            case 4:
                playAnimation();
                break;
            case 5:
                FileUtils.openFileManager(this, folder.getAbsolutePath());
                break;
        }
    }

    //用单引号包裹路径,避免 shell 解析其中的特殊字符
    private static String shellQuote(String path) {
        return "'" + path.replace("'", "'\\''") + "'";
    }

    /**
     * One row of the list: the zip file, its display title and date, its icon, and whether the row
     * is marked.
     */
    static class AnimItem {
        public boolean selected;
        public String title;
        public String date;
        public int iconResId;
        public File file;
    }

    /**
     * Runs one command line as root off the main thread. Errors are only logged.
     */
    class ShellTask extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... params) {
            return runShell(params);
        }

        protected String runShell(String... params) {
            try {
                RootShell.execCommand(params[0]);
            } catch (Throwable t) {
                t.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Installs a zip and optionally a player binary. Progress 0 shows the loading view, 100 means
     * failure and 1000 means success.
     */
    class ApplyTask extends AsyncTask<File, Integer, String> {

        private Activity activity;
        private String errorMessage;

        public ApplyTask() {
            activity = PhoneAnimActivity.this;
        }

        @Override
        protected String doInBackground(File... params) {
            return applyAnimation(params);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            showProgress(values);
        }

        protected String applyAnimation(File... params) {
            errorMessage = "";
            publishProgress(0);

            File animZip, playerFile;
            // Explicit files are used only when both are given. A single argument is ignored and
            // the selected item plus the bundled asset are used instead.
            animZip = params.length > 1 ? params[0] : null;
            playerFile = params.length > 1 ? params[1] : null;

            if (animZip == null && selectedItem != null) {
                animZip = selectedItem.file;
            }
            if (playerFile == null) {
                try {
                    InputStream is = activity.getResources().getAssets().open(playerAssetName);
                    playerFile = new File(activity.getCacheDir(), "bootanimation");
                    FileUtils.copyStreamToFile(is, playerFile);
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    // a partly copied player is not installed; the zip alone is
                    playerFile = null;
                }
            }
            if (animZip != null && animZip.exists()) {
                ThemePackage themePackage = new ThemePackage(PhoneAnimActivity.this, animZip);
                try {
                    // Passing files skips the ThemePackage descriptor step. Without them,
                    // applyDescriptor must return true before /system is touched.
                    if (params.length > 0 || themePackage.applyDescriptor()) {
                        if (RootShell.checkRootAccess()) {
                            String cmd;
                            // The script remounts /system writable, replaces animFile, and sets
                            // the zip to mode 644. The player goes to /system/bin/bootanimation
                            // with mode 755 only on MTK devices or for the boot animation.
                            cmd = "mount -o remount, rw /system\n";
                            cmd += "cp " + shellQuote(animZip.getAbsolutePath()) + " " + animFile.getAbsolutePath() + "\n";
                            if (playerFile != null && playerFile.exists()) {
                                if (isMtk || !isShutdown) {
                                    cmd += "cp " + shellQuote(playerFile.getAbsolutePath()) + " " + bootAnimationPath + "\n";
                                    cmd += "chmod 755 " + bootAnimationPath + "\n";
                                }
                            }
                            cmd += "chmod 644 " + animFile.getAbsolutePath() + "\n";
                            List<String> error = RootShell.execCommand(cmd);
                            // An empty error list from execCommand is treated as success.
                            // Otherwise the lines are joined into the toast text.
                            if (error.size() == 0) {
                                publishProgress(1000);
                                return null;
                            } else {
                                errorMessage = StringUtils.join(error.toArray(), "\n");

                            }
                        }

                    } else {
                        errorMessage = "处理背景颜色失败";
                    }
                } catch (Throwable t) {
                    errorMessage = t.getMessage();
                    t.printStackTrace();
                }
            } else {
                errorMessage = "动画文件不存在";
            }
            // Every path that does not return early ends here as a failure report.
            publishProgress(100);
            return null;
        }

        protected void showProgress(Integer... values) {
            // The value 0 shows the loading view. For example, 100 hides it and toasts the failure
            // with errorMessage, while 1000 hides it and toasts completion.
            loadingView.setVisibility(values[0] < 100 ? View.VISIBLE : View.GONE);
            if (values[0] > 99) {
                String msg = values[0] == 100 ? "修改" + activity.getTitle() + "失败(" + errorMessage + ")" : "替换" + activity.getTitle() + "完成";
                Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
            }
        }
    }
}
