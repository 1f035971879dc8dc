/*
 * Installs a framework zip with root and offers buttons for getting root, a root manager app and
 * the framework app. When the install button is clicked, versionChoice picks the source. The
 * stable and last choices map a config key to a file name, reuse the cached zip in xposedDir or
 * download it, then run InstallTask. The local choice opens a file picker, and onActivityResult
 * hands the chosen stream to CopyZipTask. Both tasks call installXposedZip on a background thread,
 * which unzips, checks root and runs the bundled ub.sh script. Progress text builds up in logText
 * and is pushed to the screen through handler.
 */
package com.nortetia.flyme.tools;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.Call;
import com.nortetia.flyme.common.utils.AppStoreUtils;
import com.nortetia.flyme.common.utils.ConstUtils;
import com.nortetia.flyme.common.utils.CpuAbiUtils;
import com.nortetia.flyme.common.utils.FileUtils;
import com.nortetia.flyme.common.utils.PackageUtils;
import com.nortetia.flyme.common.utils.RootShell;
import com.nortetia.flyme.common.utils.StringUtils;
import com.nortetia.flyme.common.utils.ZipExtractor;
import com.nortetia.flyme.okhttp.DownloadUtils;
import com.nortetia.flyme.okhttp.callback.ResponseCallback;
import com.nortetia.flyme.tools.base.BaseActivity;
import com.nortetia.flyme.tools.controls.SegmentedGroup;
import com.nortetia.flyme.tools.policy.UpdateChecker;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class InstallActivity extends BaseActivity {

	/**
	 * The same view as R.id.install_xposed; its enabled state comes from updateInstallEnabled, and
	 * its background level shows download progress.
	 */
	private Button installButton;

    private TextView logView;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    /**
     * The whole log shown on screen: cleared on each install click, extended by appendLog and
     * displayed by logUpdater.
     */
    private String logText;
    /**
     * Created in onCreate on the main thread, so background tasks can post logUpdater through it
     * and the TextView is only touched on the UI thread.
     */
    private Handler handler;

    /**
     * Set by installFromZip and then reused by downloadXposedZip as the download target and by its
     * success callback, so installFromZip must run before any download.
     */
    private File zipFile;
    private File xposedDir;

    // A cached zip not larger than this is treated as incomplete and downloaded again
    private static long MIN_ZIP_SIZE =  3 * 1024 * 1024;
    private final int REQUEST_PICK_ZIP = 999;
    /**
     * Config key for the stable zip name, built from the SDK level and CPU architecture; with SDK
     * 23 and an architecture string arm it reads sdk23-arm, and lastVersionKey adds -last.
     */
    private String stableVersionKey;
    private String lastVersionKey;

    /**
     * Holds the checked segment's view id; the default matches the stable segment.
     */
    private int versionChoice = R.id.stable_version;
    /**
     * Persisted under xposed_zip_name only when the stable choice is installed; the last choice
     * sets this field but never saves it.
     */
    private String savedZipName;
    private SharedPreferences prefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.xposed_install_new);
		setTitle(R.string.tab_xposed);

		handler = new Handler();

		xposedDir = new File(getFilesDir(), "xposed");

        logView = (TextView) findViewById(R.id.install_log);
        stableVersionKey = String.format("sdk%d-%s", Build.VERSION.SDK_INT, CpuAbiUtils.getCpuArch());
        lastVersionKey = String.format("sdk%d-%s-last", Build.VERSION.SDK_INT, CpuAbiUtils.getCpuArch());
        prefs = getSharedPreferences(FileUtils.appDirName + ConstUtils.DEF_PREFERENCES, FileUtils.fileMode);
        savedZipName = prefs.getString("xposed_zip_name", null);

        xposedDir = new File(getFilesDir(), "xposed");
        SegmentedGroup segmentedGroup = (SegmentedGroup) findViewById(R.id.xposed_version);
        installButton = ((Button) findViewById(R.id.install_xposed));
        installButton.setEnabled(savedZipName != null || UpdateChecker.hasConfigKey(stableVersionKey));
        segmentedGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                versionChoice = checkedId;
                updateInstallEnabled();
            }
        });
        if(!xposedDir.exists()){
            xposedDir.mkdirs();
        }
    }

    /**
     * Stable is enabled if a saved name exists or the config has its key; last needs its config
     * key; local is always enabled. Any other id leaves the button as it was.
     */
    private void updateInstallEnabled() {
        switch (versionChoice){
            case R.id.stable_version:
                installButton.setEnabled(savedZipName != null || UpdateChecker.hasConfigKey(stableVersionKey));
                break;
            case R.id.last_version:
                installButton.setEnabled(UpdateChecker.hasConfigKey(lastVersionKey));
                break;
            case R.id.local_version:
                installButton.setEnabled(true);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        setupGetRootButton();
		setupRootButton();
		setupXposedButton();
        setupXposedInstallButton();
        // Runs after setupXposedInstallButton because that method enables the button only for a
        // non-empty savedZipName; this call replaces that with the per-choice rule.
        updateInstallEnabled();
    }

	private void setupXposedButton() {
		Button buttonInstallXposed = (Button) findViewById(R.id.install_xposed_app);
		boolean xposedInstalled = PackageUtils.isPackageInstalled(this,
                ConstUtils.XPOSED_PACKAGE_NAME);
		if (xposedInstalled) {
			buttonInstallXposed.setEnabled(false);
			buttonInstallXposed.setText(R.string.btn_install_three_disable);
		} else {
			buttonInstallXposed.setEnabled(true);
			buttonInstallXposed.setText(R.string.btn_install_three);
			buttonInstallXposed.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					{
						// The config value defaults to "1", which opens the store page; any other
						// value downloads the APK through DownloadManager.
						String market = UpdateChecker.getConfigOrDefault("user_market", "1");
						if (market.equals("1")){
							AppStoreUtils.openInMeizuStore(InstallActivity.this, ConstUtils.XPOSED_PACKAGE_NAME);
						}else{
							String xposedApkPath = "install/xposed.installer.apk";
							String xposedUrl = UpdateChecker.getDownloadUrl(xposedApkPath);
							enqueueDownload(xposedUrl, "xposed.installer.apk", "框架安装工具", "框架安装工具");
                            Toast.makeText(InstallActivity.this, "开始下载框架安装工具,下载完成后点击安装", Toast.LENGTH_LONG).show();
						}

					}



				}
			});
		}
	}

    private void setupXposedInstallButton() {
		final Button buttonInstallXposed = (Button) findViewById(R.id.install_xposed);
        // The jar's presence only changes the label; the button stays usable so the framework can
        // be installed again.
        File file = new File("/system/framework/XposedBridge.jar");
        if (file.exists()) {
			buttonInstallXposed.setText(R.string.btn_install_four_disable);
		}else{
			buttonInstallXposed.setText(R.string.btn_install_four);
		}
        buttonInstallXposed.setEnabled(StringUtils.isNotEmpty(savedZipName));
        buttonInstallXposed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the old log right away; the button stays disabled until a task calls
                // publishProgress, and on paths that start no task it stays off until onResume
                // recomputes it.
                logText = "";
                handler.post(logUpdater);
                buttonInstallXposed.setEnabled(false);
                switch (versionChoice) {
                    case R.id.stable_version:
                        if(UpdateChecker.hasConfigKey(stableVersionKey)){
                            // The config name replaces and persists the saved one; without the
                            // key, the name saved earlier is still used, so a cached stable zip
                            // installs without config.
                            savedZipName = UpdateChecker.getConfigOrDefault(stableVersionKey, null);
                            SharedPreferences.Editor edit = prefs.edit();
                            edit.putString("xposed_zip_name", savedZipName);
                            edit.apply();
                        }
                        installFromZip(stableVersionKey);
                        break;
                    case R.id.last_version:
                        // Read fresh from config on each click and null when the key is missing,
                        // which makes installFromZip log a failure.
                        savedZipName = UpdateChecker.getConfigOrDefault(lastVersionKey, null);
                        installFromZip(lastVersionKey);
                        break;
                    case R.id.local_version:
                        pickZipFile();
                        break;
                }
            }
        });
    }

    /**
     * Uses the zip in xposedDir if it looks complete, otherwise downloads it; key is only needed
     * for the download.
     */
    private void installFromZip(String key) {
        if(savedZipName != null){
            zipFile = new File(xposedDir, savedZipName);
            // The check is strict: with the 3 MB threshold, a 2 MB file or one of exactly 3 MB is
            // treated as incomplete and fetched again.
            if(zipFile.exists() && zipFile.length() > MIN_ZIP_SIZE){
                new InstallTask().execute(zipFile.getAbsolutePath());
            }else{
                // The partial file is removed before downloading; if it cannot be deleted, the
                // install stops here.
                if(zipFile.exists() && !zipFile.delete()){
                    appendLog("删除目录失败,IO错误", false);
                    return;
                }
                downloadXposedZip(key);
            }
        }else{
            appendLog("获取固件失败,无法安装", false);
            return;
        }

    }

    /**
     * The result comes back in onActivityResult under REQUEST_PICK_ZIP.
     */
    private void pickZipFile() {
        Intent target = new Intent(Intent.ACTION_GET_CONTENT);
        target.setType("application/zip");
        target.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            startActivityForResult(Intent.createChooser(target, "选择框架文件(zip格式)"), REQUEST_PICK_ZIP);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, "Please install a File Manager.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Looks the file name up in config again rather than using savedZipName; for both the stable
     * and last choices the two match whenever the key exists.
     */
    private void downloadXposedZip(String key) {
        if(!UpdateChecker.hasConfigKey(key)){
            appendLog("获取固件失败,无法安装", false);
            return;
        }
        String fileName = UpdateChecker.getConfigOrDefault(key, null);
        String zipUrl = UpdateChecker.getXposedUrl(fileName);

        appendLog("开始下载框架安装包", true);
        DownloadUtils.download(zipUrl, zipFile, new ResponseCallback<Object>() {

			@Override
			public void onProgress(float progress) {
				// Maps progress 0..1 onto the drawable level range 0..10000; a progress of 0.5
				// sets level 5000.
				installButton.getBackground().setLevel((int) (10000 * progress));
			}

			@Override
			public void onFailure(Call httpCall, Exception e) {
                appendLog(e.getMessage(), true);
                appendLog("下载框架安装包失败", true);
            }

			@Override
			public void onSuccess(Object result) {
                appendLog("下载框架安装包完成", true);
                // The download was written to the zipFile field, so that same path is installed in
                // the background.
                new InstallTask().execute(zipFile.getAbsolutePath());
            }
		});
    }

    private Runnable logUpdater = new Runnable() {
        @Override
        public void run() {
            logView.setText(logText);
        }
    };

    /**
     * Offers a store page or download only when neither the SUPERSU_PACKAGE_NAME nor the
     * KINGROOT_PACKAGE_NAME package is installed.
     */
    void setupRootButton(){
        final Button buttonInstallRoot = (Button) findViewById(R.id.install_root_app);
        boolean kingrootExists = PackageUtils.isPackageInstalled(this,
                ConstUtils.KINGROOT_PACKAGE_NAME);
        boolean superSuExists = PackageUtils.isPackageInstalled(this,
                ConstUtils.SUPERSU_PACKAGE_NAME);
        if (! (superSuExists || kingrootExists)) {
            buttonInstallRoot.setEnabled(true);
            buttonInstallRoot.setText(R.string.btn_install_two);
            buttonInstallRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    {
						String market = UpdateChecker.getConfigOrDefault("user_market", "1");
                        if (market.equals("1")) {
                            AppStoreUtils.openInMeizuStore(InstallActivity.this, ConstUtils.SUPERSU_PACKAGE_NAME);
                        } else {
                            // SDKs above LOLLIPOP_MR1 get the _M file: SDK 23 gets _M and SDK 22
                            // gets _L.
                            String superSuUrl = UpdateChecker.getDownloadUrl("install/" + (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 ? "SuperSU_M.apk" : "SuperSU_L.apk"));
                            enqueueDownload(superSuUrl, "SuperSU.apk", "权限管理工具", "权限管理工具");
                            Toast.makeText(InstallActivity.this, "开始下载权限管理工具,下载后完成后点击安装", Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });
        }else {
			buttonInstallRoot.setEnabled(false);
			buttonInstallRoot.setText(R.string.btn_install_two_disable);
        }
    }

	/**
	 * Queues a Wi-Fi-only download into this app's external Downloads folder under the name out,
	 * with a completion notification; the APK MIME type lets that notification open the package
	 * installer.
	 */
	private long enqueueDownload(String url, String out, String title, String desc) {
		DownloadManager downloadManager = (DownloadManager) this.getSystemService(Context.DOWNLOAD_SERVICE);
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
		request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		request.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, out);
		request.setTitle(title);
		request.setDescription(desc);
		
		request.setMimeType("application/vnd.android.package-archive");
		
		return downloadManager.enqueue(request);
	}

    /**
     * Disabled when an su binary is found; otherwise the click tries a vendor root action and
     * falls back to security settings if starting it throws.
     */
    void setupGetRootButton(){
        final Button buttonInstallRoot = (Button) findViewById(R.id.get_root);
		if (RootShell.hasSuBinary()) {
            buttonInstallRoot.setEnabled(false);
			buttonInstallRoot.setText(R.string.btn_install_one_disable);
        }else{
            buttonInstallRoot.setEnabled(true);
            buttonInstallRoot.setText(R.string.btn_install_one);
			buttonInstallRoot.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					try {
						Intent rootIntent=new Intent("com.meizu.action.ROOT");
						startActivity(rootIntent);
					} catch (Throwable e) {
						e.printStackTrace();
						Intent securitySettingintent=new Intent(Settings.ACTION_SECURITY_SETTINGS);
						startActivity(securitySettingintent);
					}
				}
			});
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_PICK_ZIP:
                if (resultCode == RESULT_OK){
                    try {
                        // The stream is opened here on the main thread but read and closed by
                        // CopyZipTask in the background.
                        final Uri uri = data.getData();
                        InputStream inputStream = getContentResolver().openInputStream(uri);
                        new CopyZipTask().execute(inputStream);
                    } catch (FileNotFoundException e) {
                        appendLog(e.getMessage(), true);
                        e.printStackTrace();
                    }
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Each line gets a timestamp prefix whatever the time flag says. Posting logUpdater instead of
     * setting the text directly lets the background tasks call this.
     */
    private void appendLog(String line, boolean time) {
        logText += dateFormat.format(new Date()) + ":" + line + "\n";
        handler.post(logUpdater);
    }

    /**
     * If the copy throws, the IOException is only printed, so the install goes on without a fresh
     * script.
     */
    private void copyInstallScript(File script) {
        try {
            FileUtils.copyStreamToFile(getResources().getAssets().open("ub.sh"), script);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on a background thread: unzip, root check, script copy, then script run. Each step
     * reports to the log.
     */
    private void installXposedZip(File zip) {
        try {
            appendLog("正在解压框架安装包", true);
            String zipPath = zip.getAbsolutePath();
            // Strip the 4-character extension to get the extraction folder
            String xposedPath = zipPath.substring(0, zipPath.length()-4);
            // For .../xposed/pkg.zip the files land in .../xposed/pkg/xposed and ub.sh in
            // .../xposed/pkg; a picked xposed_zip.tmp also loses four characters and gives
            // xposed_zip.
            ZipExtractor.unzip(zip, xposedPath + "/xposed");
            appendLog("解压框架安装包完成", true);
            appendLog("正在获取root权限", true);
            // Nothing is copied or run unless root access is confirmed.
            if( RootShell.checkRootAccess() ){
                appendLog("获取root权限成功", true);
                copyInstallScript(new File(xposedPath + "/ub.sh"));
                appendLog("正在安装框架", true);
                try {
                    List<String> logs = runInstallScript(xposedPath);
                    // Script output is saved under the external crash folder only when there is at
                    // least one line.
                    if(logs != null && logs.size() > 0){
                        File logDir = FileUtils.getExternalAppDir("crash", false);
                        if(!logDir.exists()){
                            logDir.mkdirs();
                        }
                        File logFile = new File(logDir, "xposed_install.log");
                        FileUtils.writeLines(logFile, logs);
                    }

                    appendLog("安装框架完成", true);
                } catch (Throwable t) {
                    appendLog(t.getMessage(), true);
                    appendLog("无法获取完整root权限,安装失败", false);
                }
            }else{
                appendLog("获取root权限失败", true);
            }

        } catch (IOException e) {
            appendLog(e.getMessage(), true);
            // Deleting a zip that failed to unpack makes the next click download it again instead
            // of reusing the bad cache.
            zip.delete();
            appendLog("安装失败,可尝试再次点击安装", false);
            e.printStackTrace();
        }
    }

    /**
     * scriptPath is the extraction folder holding ub.sh and the xposed subfolder. The commands
     * remount the root filesystem read-write, copy that folder's contents into /tmp, run the
     * script and remove /tmp, all sent as one newline-joined command.
     */
    private List<String> runInstallScript(String scriptPath) {
        String installCommand = "mount -o remount,rw rootfs /\n";
        installCommand += "cp -R " + scriptPath + "/. /tmp\n";
        installCommand += "chmod 777 /tmp/ub.sh\n";
        installCommand += "sh /tmp/ub.sh\n";
        installCommand += "rm -rf /tmp";
        return RootShell.execCommand(installCommand);
    }

    /**
     * Copies the picked stream to a cache file, installs it on the same background thread, then
     * publishes progress so the button is re-enabled on the UI thread.
     */
    class CopyZipTask extends AsyncTask<InputStream, Integer, String> {
        @Override
        protected void onProgressUpdate(Integer ... values) {
            installButton.setEnabled(true);
        }

        @Override
        protected String doInBackground(InputStream ... values) {
            return copyStreamToTempZip(values);
        }

        protected String copyStreamToTempZip(InputStream ... list) {
            try {
                InputStream is = list[0];
                File zipFile = new File(getCacheDir(), "xposed_zip.tmp");
                FileUtils.copyStreamToFile(is, zipFile);
                is.close();
                installXposedZip(new File(zipFile.getAbsolutePath()));
                // Only reached when the copy succeeds; installXposedZip handles its own
                // IOExceptions, so failures there still re-enable the button.
                publishProgress(100);
            } catch (FileNotFoundException e) {
                appendLog(e.getMessage(), true);
                e.printStackTrace();
            } catch (IOException e) {
                appendLog(e.getMessage(), true);
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Installs an already present zip path off the main thread; downloadXposedZip and
     * installFromZip start it.
     */
    class InstallTask extends AsyncTask<String, Integer, String> {
        @Override
        protected void onProgressUpdate(Integer ... values) {
            installButton.setEnabled(true);
        }

        @Override
        protected String doInBackground(String ... values) {
            return runInstall(values);
        }

        protected String runInstall(String ... list) {
            installXposedZip(new File(list[0]));
            // Runs whatever the install result was, since installXposedZip logs its own errors;
            // onProgressUpdate then re-enables the button.
            publishProgress(100);
            return null;
        }
    }

}
