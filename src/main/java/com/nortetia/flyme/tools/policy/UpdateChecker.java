/*
 * Loads a remote key=value config file and raises a one-time notification when it names a newer
 * app version. The config and version fields are static, so every instance shares one map and one
 * set of version numbers. The constructor fixes the file name from the Flyme version string and
 * build type, installs a notifying listener and starts a load. loadConfigFromCloud fetches through
 * OssClient only while the map is empty or when forced, fills the map line by line and schedules
 * the notification when the "flyme-tools" entry is read. The static getters serve URLs and values
 * from the same map.
 */
package com.nortetia.flyme.tools.policy;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.nortetia.flyme.common.utils.ConstUtils;
import com.nortetia.flyme.common.utils.FileUtils;
import com.nortetia.flyme.common.utils.FlymeVersion;
import com.nortetia.flyme.common.utils.PackageUtils;
import com.nortetia.flyme.common.utils.StringUtils;
import com.nortetia.flyme.tools.R;
import com.nortetia.flyme.tools.play.OssClient;

import java.util.HashMap;

public class UpdateChecker {
    public interface UpdateListener{
        void onUpdateAvailable(final int latestVersionCode,String apkName);
    }
    private Context context;
    private UpdateListener listener;
    private Handler handler;
    private String configFileName=null;
    private String apkName;
    /**
     * Stays 0 until a "flyme-tools" line is parsed, and scheduleUpdateNotification ignores 0.
     */
    private static int latestVersion;
    private static int currentVersion;
    /**
     * Last version a notification was shown for; being static, it holds across instances for the
     * life of the process.
     */
    private static int notifiedVersion;
    private static HashMap<String,String> configMap=new HashMap<>();

    public UpdateChecker(Context context){
        this.context=context;
        // The Handler binds to the constructing thread's Looper, so construction needs a thread
        // with a Looper and the delayed notification runs there.
        this.handler= new Handler();
        currentVersion= PackageUtils.getCurrentVersionCode(context);
        configFileName = FlymeVersion.getFlymeVersionString()+"_config";
        // A debuggable build reads "<version>_config_debug.txt", any other build
        // "<version>_config.txt".
        configFileName+=  PackageUtils.isDebuggable(context)?"_debug.txt": ".txt";
        setListener(new UpdateListener(){
            @Override
            public void onUpdateAvailable(int latestVersionCode,String apkName) {
                // The check uses latestVersion, not the argument, so however often this is
                // scheduled only one notification appears per new version.
                if(notifiedVersion!=latestVersion) {
                    notifiedVersion=latestVersion;//只通知一次。
                    final ComponentName aboutActivity = new ComponentName(FileUtils.appDirName, FileUtils.appDirName + ".AboutActivity");
                    Intent intent = new Intent().setComponent(aboutActivity);
                    // Tapping the notification opens the AboutActivity of the package named by
                    // FileUtils.appDirName.
                    PendingIntent contentIntent = PendingIntent.getActivity(UpdateChecker.this.context, 0, intent, Intent.FLAG_ACTIVITY_NEW_TASK);
                    NotificationManager notificationManager = (NotificationManager)UpdateChecker.this.context.getSystemService(Context.NOTIFICATION_SERVICE);
                    Notification.Builder builder= new Notification.Builder(UpdateChecker.this.context);
                    // An "update-summary" config value replaces the bundled summary text.
                    builder.setContentText(UpdateChecker.getConfigOrDefault("update-summary",UpdateChecker.this.context.getString(R.string.has_new_version_summary)));
                    builder.setContentTitle(UpdateChecker.this.context.getString(R.string.has_new_version));
                    builder.setSmallIcon(R.mipmap.ic_launcher);
                    builder.setAutoCancel(true);
                    builder.setDefaults(Notification.DEFAULT_SOUND);
                    builder.setContentIntent(contentIntent);
                    Notification notification=builder.build();
                    notification.flags|=Notification.FLAG_AUTO_CANCEL;
                    // A fixed id makes a later notice replace an earlier one instead of stacking.
                    notificationManager.notify(1024, notification);
                }
            }
        });
        // The initial load passes false, yet a fetched "flyme-tools" line still schedules the
        // notification from the fetch callback.
        if(currentVersion!=-1) {
            loadConfig(false);
        }
    }

    /**
     * Falls back to ConstUtils.NORTETIA_URL when the key is absent. A comma-separated value is
     * picked by current millis modulo count: "a,b,c" at a time ending in 7 gives index 1, "b". The
     * path is appended with no separator added.
     */
    private static String resolveUrl(String key,String path){
        String url=ConstUtils.NORTETIA_URL;
        if(configMap.containsKey(key)) {
            url = configMap.get(key);
            if(url.contains(",")){
                String[] urls=url.split(",");
                url = urls[(int) (System.currentTimeMillis() % urls.length)];
            }
        }
        return url+path;
    }

    public static String getXposedUrl(String path) {
        return resolveUrl("xposed-url",path);
    }

    public static boolean hasConfigKey(String key){
        return configMap.containsKey(key);
    }

    public static String getDownloadUrl(String path) {
        return resolveUrl("download_url",path);
    }

    public static String getUpdateUrl(String path){
        return resolveUrl("update-urls",path);
    }

    private void scheduleUpdateNotification(){
        // Nothing is posted until a version has been read, and only when the installed code is
        // lower: current 110 against latest 120 posts after 1000 ms, 120 against 120 does not.
        if(listener!=null && latestVersion!=0){
            if(currentVersion<latestVersion){
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        listener.onUpdateAvailable(latestVersion,apkName);
                    }
                },1000);
            }
        }
    }

    public static String getConfigOrDefault(String key,String defaultValue) {
        return configMap.containsKey(key)?configMap.get(key):defaultValue;
    }

    public void checkUpdate(){
        // Schedules from values already loaded; a fetch happens only while the map is still empty.
        loadConfig(true);
    }

    public void setListener(UpdateListener listener) {
        this.listener = listener;
    }

    public void loadConfig(boolean notification) {
        loadConfigFromCloud(notification,false);
    }

    public void loadConfigFromCloud(boolean notification, boolean forceLoad) {
        // Uses the version from an earlier load, so once the map is filled this is the only
        // notification path.
        if(notification)
            scheduleUpdateNotification();

        // A refetch merges into the map, overwriting listed keys and keeping keys no longer in the
        // file.
        if(configMap.size()==0||forceLoad){
            OssClient.getInstance(context).fetchTextAsync(OssClient.updateBucket, configFileName, new OssClient.ResultCallback<String>() {
                @Override
                public void onSuccess2(String rawString) {
                    // Entries are split on "\n", and a stray "\r" from CRLF line endings is
                    // stripped from each line.
                    if(rawString.length()>0) {
                        String lines[] = rawString.split("\n");
                        for (String config : lines) {
                            config = config.replace("\r", "").replace("\n", "");
                            String configNameAndValue[] = config.split("=");
                            // Lines that do not split into exactly two parts are skipped: "a=b=c"
                            // gives three, and "a=" gives one because split drops trailing empty
                            // strings.
                            if (configNameAndValue.length == 2) {
                                UpdateChecker.configMap.put(configNameAndValue[0], configNameAndValue[1]);
                                if (configNameAndValue[0].equals("flyme-tools")) {
                                    // The value format is "<versionCode>@<apk name>", e.g. "120@<apk name>"
                                    // sets latestVersion to 120. A non-numeric code becomes 0,
                                    // which never notifies.
                                    String[] versionAndApk = configNameAndValue[1].split("@");
                                    if (versionAndApk.length == 2) {
                                        UpdateChecker.latestVersion = StringUtils.parseIntOrDefault(versionAndApk[0], 0);
                                        apkName = versionAndApk[1];
                                        scheduleUpdateNotification();
                                    }
                                }
                            }
                        }
                    }
                }

                @Override
                public void onFailure2(GetObjectRequest request, Exception e) {

                }
            });
        }
    }

}
