/*
 * Lets the user pick an animation zip from the grid that ZipSelectActivity builds, then installs
 * it over the system boot or shutdown animation through a root shell, together with a matching
 * player binary. setupLayout decides a few things once: whether the device counts as MTK (no
 * /system/bin/shutdownanimation), which bundled player asset fits the CPU and SDK level, and which
 * /system/media zip is the target. The button handlers and ApplyTask read those fields later. The
 * chosen item reaches selectedItem through onItemClicked or restoreSelection. The backup and
 * restore buttons copy files into, and back out of, the directory FileUtils.getExternalAppDir
 * returns for "backup".
 */
package com.nortetia.flyme.tools.animation;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.ArrayMap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nortetia.flyme.common.adapter.BaseListAdapter;
import com.nortetia.flyme.common.adapter.ViewHolder;
import com.nortetia.flyme.common.alphabet.FileFilters;
import com.nortetia.flyme.common.utils.CpuAbiUtils;
import com.nortetia.flyme.common.utils.FileUtils;
import com.nortetia.flyme.common.utils.RootShell;
import com.nortetia.flyme.common.utils.StringUtils;
import com.nortetia.flyme.tools.R;
import com.nortetia.flyme.tools.base.ZipSelectActivity;
import com.nortetia.flyme.tools.controls.IconPreference;
import com.nortetia.flyme.tools.policy.ThemePackage;
import com.nortetia.flyme.widget.RoundProgressBar;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class AnimSelectActivity extends ZipSelectActivity {

    /**
     * These are read by ApplyTask and the play button. Whether the shutdown path exists is the
     * only test used to tell MTK devices from the rest.
     */
    public static String shutdownAnimationPath = "/system/bin/shutdownanimation";
    public static String bootAnimationPath = "/system/bin/bootanimation";

    /**
     * Holds the keys of zips that had no usable .png beside them, filled by prepareLocalDir.
     * bindItemHolder resets the icon and loads the download URL only for these keys.
     */
    private ArrayMap<String, Boolean> previewGenerated = new ArrayMap<>();
    private Handler handler;
    private boolean isShutdown;
    private boolean isMtk;
    private String playerAssetName;
    private File animFile;
    private View loadingView;
    /**
     * Stays null until an item is picked. ApplyTask falls back to this item's file when it is
     * started without arguments.
     */
    private SelectItem selectedItem;
    private AnimSelectActivity activity;

    @Override
    protected void restoreSelection() {
        super.restoreSelection();

        BaseListAdapter adapter = getAdapter();
        // Takes the first item the base class left marked as selected. If none is marked,
        // selectedItem keeps whatever it held before.
        for (int i = 0; i < adapter.getCount(); i++) {
            SelectItem item = (SelectItem) adapter.getItem(i);
            if (item.selected) {
                selectedItem = item;
                break;
            }
        }
    }

    @Override
    protected int getItemLayout() {
        return R.layout.anim_item;
    }

    @Override
    protected void setupLayout() {
        super.setupLayout();
        activity = this;
        handler = new Handler();

        folderName = getIntent().getStringExtra(IconPreference.PATH_EXTRA);
        // The intent must carry IconPreference.PATH_EXTRA, because contains is called on the value
        // directly.
        isShutdown = folderName.contains("shut");
        isMtk = !new File(shutdownAnimationPath).exists();
        String mtk = isMtk ? "mtk_" : "samsung_";
        String version = Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? "l" : "m";
        // For example, if getCpuArch returned "arm", an MTK device below Marshmallow gets
        // "arm_mtk_l.png" and a non-MTK device on Marshmallow or later gets "arm_samsung_m.png".
        playerAssetName = CpuAbiUtils.getCpuArch() + "_" + mtk + version + ".png";

        loadingView = findViewById(R.id.loadingViewLayout);
        // This is the installed zip that backup, restore and replace all work on. It is chosen by
        // whether the folder name contains "shut".
        animFile = new File("/system/media/" + (isShutdown ? "shutanimation" : "bootanimation") + ".zip");
        findViewById(R.id.btn_backup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backupAnimation();
            }
        });

        findViewById(R.id.btn_restore).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                File backupFile = new File(FileUtils.getExternalAppDir("backup",
                        false), "bootanimation.app.bak");
                File backupAnim = new File(FileUtils.getExternalAppDir("backup",
                        false), animFile.getName() + ".bak");
                // Restore needs both the player backup and the zip backup. They are passed as zip
                // first, player second, which is the order applyAnimation reads its params in.
                if (backupFile.exists() && backupAnim.exists())
                    new AnimSelectActivity.ApplyTask().execute(backupAnim, backupFile);
                else
                    Toast.makeText(activity, "未检测到备份文件", Toast.LENGTH_LONG).show();
            }
        });


        findViewById(R.id.btn_replace).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedItem != null) {
                    //即:是否执行了备份
                    final File backupFile = new File(FileUtils.getExternalAppDir("backup",
                            false), "bootanimation.app.bak");
                    // Only the player backup is checked here. Its presence is taken to mean a
                    // backup was made.
                    boolean hasBackup = backupFile.exists();
                    if (hasBackup)
                        new AnimSelectActivity.ApplyTask().execute();
                    else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle("还未备份");
                        builder.setMessage("替换后无法恢复默认动画,是否替换动画?");
                        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // With no arguments, ApplyTask installs selectedItem's zip with
                                // the player asset bundled for this device.
                                new AnimSelectActivity.ApplyTask().execute();
                            }
                        });
                        builder.setNegativeButton(android.R.string.cancel, null);
                        builder.show();
                    }
                } else {
                    Toast.makeText(activity, R.string.select_one_anim, Toast.LENGTH_LONG).show();
                }
            }
        });
        findViewById(R.id.btn_play).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShellTask task = new ShellTask();
                String animationName;
                String cmdLine;
                // Non-MTK devices run a separate shutdownanimation binary. MTK devices run
                // bootanimation, adding a "shut" argument for the shutdown animation.
                // animationName is what is later handed to killProcess.
                if (!isMtk) {
                    animationName = isShutdown ? "shutdownanimation" : "bootanimation";
                    cmdLine = "/system/bin/" + animationName;
                } else {
                    animationName = bootAnimationPath;
                    cmdLine = "/system/bin/bootanimation" + (isShutdown ? " shut" : "");
                }
                task.execute(cmdLine);
                final String animationPath = animationName;
                // Stops the preview 20 seconds after starting it. The shell task is not waited on,
                // so the kill is timed only from the click.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        RootShell.killProcess(animationPath);
                    }
                }, 20000);
            }
        });
    }

    protected void generatePreview(final SelectItem item) {
        File targetFile = null;
        // Looks up the image cached on disk for the item's download URL. The file is copied into
        // cacheDir as <key>.<extension>, so the preview shares the zip's base name.
        String localPath = ImageLoader.getInstance().getDiskCache().get(item.downloadUrl).getPath();

        if (StringUtils.isNotEmpty(localPath)) {
            targetFile = new File(cacheDir, item.key + "." + extension);
            try {
                FileUtils.copyFile(new File(localPath), targetFile);
            } catch (IOException e) {
                // A failed copy is only logged and leaves the item without a cached preview.
                e.printStackTrace();
            }
        }
    }

    /**
     * Installs an animation off the main thread. Progress value 0 shows the loading view, 100
     * reports failure and 1000 reports success; showProgress turns the last two into a toast.
     */
    class ApplyTask extends AsyncTask<File, Integer, String> {

        private Activity activity;
        private String errorMessage;

        public ApplyTask() {
            activity = AnimSelectActivity.this;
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
            // Any explicit argument (as from restore) replaces the selected item's zip. A second
            // argument replaces the bundled player.
            animZip = params.length > 0 ? params[0] : null;
            playerFile = params.length > 1 ? params[1] : null;

            if (animZip == null && selectedItem != null) {
                animZip = selectedItem.file;
            }
            if (playerFile == null) {
                // Extracts the asset into the cache directory under the name bootanimation. If the
                // asset cannot be opened, playerFile stays null and only the zip is installed.
                try {
                    InputStream is = activity.getResources().getAssets().open(playerAssetName);
                    playerFile = new File(activity.getCacheDir(), "bootanimation");
                    FileUtils.copyStreamToFile(is, playerFile);
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (animZip != null && animZip.exists()) {
                ThemePackage themePackage = new ThemePackage(AnimSelectActivity.this, animZip);
                try {
                    // When files were passed in, the ThemePackage descriptor step is skipped.
                    // Otherwise it must return true before anything is written to /system.
                    if (params.length > 0 || themePackage.applyDescriptor()) {
                        if (RootShell.checkRootAccess()) {
                            String cmd;
                            // The script remounts /system writable, copies the zip over animFile,
                            // and sets the zip to mode 644. The player is installed as
                            // /system/bin/bootanimation with mode 755 only on MTK devices or for
                            // the boot animation. Non-MTK shutdown keeps its own binary.
                            cmd = "mount -o remount, rw /system\n";
                            cmd += "cp " + shellQuote(animZip.getAbsolutePath()) + " " + animFile.getAbsolutePath() + "\n";
                            if (playerFile != null && playerFile.exists()) {
                                if (isMtk || !isShutdown) {
                                    cmd += "cp " + shellQuote(playerFile.getAbsolutePath()) + " " + bootAnimationPath + "\n";
                                    cmd += "chmod 755 " + bootAnimationPath + "\n";
                                }
                            }
                            cmd += "chmod 644 " + animFile.getAbsolutePath() + "\n";
                            // execCommand returns error lines, and an empty list counts as
                            // success. Any lines are joined into the failure toast.
                            List<String> error = RootShell.execCommand(cmd);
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
            // Every path that does not return early reports failure with 100, carrying whatever
            // errorMessage was set.
            publishProgress(100);
            return null;
        }

        protected void showProgress(Integer... values) {
            // The value 0 shows the loading view. Both 100 and 1000 hide it.
            loadingView.setVisibility(values[0] < 100 ? View.VISIBLE : View.GONE);
            if (values[0] > 99) {
                // For example, 100 gives the failure text with errorMessage in parentheses, and
                // 1000 gives the completion text. Both include the activity title.
                String msg = values[0] == 100 ? "修改" + activity.getTitle() + "失败(" + errorMessage + ")" : "替换" + activity.getTitle() + "完成";
                Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onItemClicked(ImageView view, SelectItem item) {
        selectedItem = item;
        ((TextView) findViewById(R.id.mc_loading_view_text)).setText(R.string.hard_replacement);
        super.onItemClicked(view, item);
    }

    /**
     * Runs one command line as root on a background thread. Failures are only logged and the
     * result is always null.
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

    @Override
    protected int getGridLayoutId() {
        return R.layout.anim_list;
    }

    @Override
    protected void updateItemView(View view, SelectItem item) {
        super.updateItemView(view, item);
        RoundProgressBar progressBar = (RoundProgressBar) view.findViewById(R.id.progress);
        if (item.state == DownloadState.DownloadIng) {
            // item.progress is scaled by 100 and truncated, so 0.427 shows as 42.
            int progress = (int) (item.progress * 100);
            progressBar.setProgress(progress);
        }
    }

    @Override
    protected void bindItemHolder(ViewHolder holder, SelectItem item) {
        super.bindItemHolder(holder, item);
        holder.setText(R.id.title, item.key);
        // Items without the key skip the reset, so only zips that got a placeholder have their
        // icon loaded from the download URL.
        if (item.key != null && previewGenerated.containsKey(item.key)) {
            ImageView icon = (ImageView) holder.findView(android.R.id.icon);

            icon.setImageResource(R.drawable.ic_anim_default);
            if (item.downloadUrl != null) {
                ImageLoader.getInstance().displayImage(item.downloadUrl, icon);
            }
        }
    }

    @Override
    protected void assignTargetFile(SelectItem item) {
        super.assignTargetFile(item);
        // The preview is copied only after the base class has assigned the item's target file.
        generatePreview(item);
    }

    @Override
    protected void prepareLocalDir(File cacheDir) {
        // Does nothing when the directory is missing. Otherwise each .zip gets a sibling .png, for
        // example "retro.zip" gets "retro.png", registered under the key "retro".
        if (cacheDir == null || !cacheDir.exists()) return;
        File[] list = cacheDir.listFiles(new FileFilters.ExtensionFilter(new String[]{".zip"}));
        if (list != null && list.length > 0) {
            for (File file : list) {
                File png = FileUtils.replaceFileExtension(file, ".png");
                // An existing empty placeholder still counts as missing, so its key is registered
                // again on every call.
                if (!png.exists() || (png.length() == 0)) {
                    try {
                        //生成png占位图
                        png.createNewFile();
                        previewGenerated.put(FileUtils.stripExtension(png.getName()), true);
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
            }
        }
    }

    private void backupAnimation() {
        File bootAnimationFile = new File(bootAnimationPath);
        try {
            // The player is copied before the zip. If the first copy throws, the zip is not backed
            // up and the error toast is shown.
            FileUtils.copyFile(bootAnimationFile, new File(FileUtils.getExternalAppDir("backup",
                    false), "bootanimation.app.bak"));
            FileUtils.copyFile(animFile, new File(FileUtils.getExternalAppDir("backup",
                    false), animFile.getName() + ".bak"));
            Toast.makeText(activity, R.string.backup_successfully, Toast.LENGTH_LONG).show();
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(activity, R.string.backup_erro, Toast.LENGTH_LONG).show();
        }
    }

    //用单引号包裹路径,避免 shell 解析其中的特殊字符
    private static String shellQuote(String path) {
        // For example, it's becomes 'it'\''s': the quote closes, an escaped quote follows, and
        // quoting reopens.
        return "'" + path.replace("'", "'\\''") + "'";
    }
}
