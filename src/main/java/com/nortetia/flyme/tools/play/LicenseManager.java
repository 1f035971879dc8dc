/*
 * Keeps and checks a per-account purchase record. The record is a pipe-separated string of device
 * id, account id, product id, derived package signature, appId, a "0" flag, purchase date and
 * price, DES-encrypted with a salt derived from the account id and the app's signature resource.
 * The constructor reads the two ids, and initialize derives saltRounds, salt and prefKey from
 * them. checkLicense tries several stores in turn, validates each candidate with validateLicense,
 * and rewrites a valid record to every store through saveLicense. Results reach the listener
 * through reportResult on the handler's thread.
 */
package com.nortetia.flyme.tools.play;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.Settings;
import android.widget.Toast;

import com.nortetia.flyme.common.utils.AppSignatureUtils;
import com.nortetia.flyme.common.utils.ConstUtils;
import com.nortetia.flyme.common.utils.PackageUtils;
import com.nortetia.flyme.common.utils.FileUtils;
import com.nortetia.flyme.common.utils.StringUtils;
import com.nortetia.flyme.common.utils.DesCipher;
import com.nortetia.flyme.common.utils.DeviceInfoUtils;
import com.nortetia.flyme.okhttp.DownloadUtils;
import com.nortetia.flyme.tools.R;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LicenseManager {
    /**
     * Shared by all instances. Zero means not yet initialized, and initialize ends the process if
     * ConstUtils.initApp yields a non-positive value.
     */
    public static int appId;
    /**
     * Minimum number of pipe-separated fields a decrypted record must have. recordPurchase writes
     * exactly eight.
     */
    public static int minParts= 8;
    private SharedPreferences prefs;
    private Context context;
    /**
     * code and subCode hold the last reported result. refresh skips the background check while
     * they equal appId and saltRounds, which is exactly what a successful check reports.
     */
    private int code;
    private int subCode;
    private String message;
    private LicenseCallback listener;
    private String productId;
    private File licenseFile;
    private Handler handler;
    private String channelId;
    private String flymeId;
    private String salt;
    /**
     * Stays -1 when initialize finds no device or account id.
     */
    private int saltRounds = -1;
    private String prefKey;
    /**
     * Limits the hashing rounds to 0..4, since abs of a remainder by 5 is at most 4.
     */
    private static int hashModulus = 5;
    private OssClient ossClient;

    /**
     * Checks the stored record without an instance. The preference under md5Key names the key that
     * holds the encrypted record, and the DES key is the signature resource hashed rounds times
     * with the stored account id prepended. Returns false when any stored value is missing or
     * there are too few fields.
     */
    public static boolean decodeLicenseString(SharedPreferences preferences, Resources resources, String packagePath) {
        String md5Name = preferences.getString(AppSignatureUtils.md5Key, null);
        if (md5Name == null) {
            return false;
        }

        String licenseStr = preferences.getString(md5Name, null);
        String appSignature = resources.getString(R.string.app_sign_md5);

        String flymeId = AppSignatureUtils.loadStoredValue(preferences);
        if (flymeId == null) {
            return false;
        }

        // Uses the same formula as initialize. If parseIntOrDefault falls back to the hash, the
        // difference is zero and no rounds run. If "123" parses as 123, its hashCode is 48690, and
        // |(48690 - 123) % 5| = 48567 % 5 = 2 rounds.
        int rounds = StringUtils.parseIntOrDefault(flymeId, flymeId.hashCode());
        rounds = Math.abs((flymeId.hashCode() - rounds) % hashModulus);

        for (int i = 0; i < rounds; ++i) {
            appSignature = StringUtils.md5(flymeId + appSignature);
        }

        if (StringUtils.isNotEmpty(licenseStr)) {
            DesCipher cipher = new DesCipher(appSignature);
            String licenseStr2 = cipher.decrypt(licenseStr);
            String[] licenseFields = licenseStr2.split("\\|");
            if (licenseFields.length >= minParts) {
                // Field 4 is compared with AppSignatureUtils.defaultStatus here, whereas
                // validateLicense compares it with appId.
                boolean validateResult = StringUtils.safeEquals("" + AppSignatureUtils.defaultStatus, licenseFields[4]) && StringUtils.safeEquals("0", licenseFields[5]);
                if (validateResult) {
                    try {
                        validateResult = StringUtils.safeEquals(deriveSignature(resources, flymeId, rounds, packagePath), licenseFields[3]);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        return false;
                    }
                }

                return validateResult;
            }
        }

        return false;
    }

    /**
     * Hashes the APK signature rounds times, prepending flymeId before each md5. With zero or
     * negative rounds, or an empty signature, the signature comes back unhashed, and any exception
     * yields null.
     */
    private static String deriveSignature(Resources resources, String flymeId, int rounds, String packagePath) {
        String pkgSignature;

        try {
            String localSign = AppSignatureUtils.getApkSignature(resources, packagePath);//Apk签名
            pkgSignature = localSign;
            if (StringUtils.isNotEmpty(localSign)) {
                for (int i = 0; i < rounds; i++) {
                    localSign = flymeId + localSign;
                    localSign = StringUtils.md5(localSign);//flymeId+signature多层计算
                }
                pkgSignature = localSign;
            }
        } catch (Exception localDecodeException) {
            localDecodeException.printStackTrace();
            pkgSignature = null;
        }

        return pkgSignature;
    }

    private String getPackageSignature() {
        String packSignature = deriveSignature(context.getResources(), flymeId, saltRounds, context.getPackageResourcePath());
        return packSignature;
    }

    /**
     * Stores code and subCode and decrypts the message resource with the package name as DES key.
     * It then posts the callback to handler, so the listener runs on the thread that built the
     * manager even when refresh's background task calls this.
     */
    private void reportResult(int code, int subCode, int resId) {
        this.code = code;
        this.subCode = subCode;
        message = context.getResources().getString(resId);
        DesCipher decoder = new DesCipher(context.getPackageName());
        message = decoder.decrypt(message);
        AppSignatureUtils.saveVersion(prefs, PackageUtils.getCurrentVersionCode(context));
        handler.post(new Runnable() {
            public void run() {
                if (listener != null) {
                    listener.onResult(LicenseManager.this.code, LicenseManager.this.subCode, message);
                }
            }
        });
    }

    /**
     * Must run after channelId and flymeId are set, because salt, saltRounds, prefKey and the file
     * name all derive from them.
     */
    private void initialize(Context context) {
        if (appId == 0) {
            ConstUtils constUtils = new ConstUtils();
            appId = constUtils.initApp(context);
        }

        // A non-positive appId ends the whole process.
        if (appId <= 0) {
            Toast.makeText(context, "this app is bad", Toast.LENGTH_LONG).show();
            System.exit(0);
        } else {
            this.context = context;
            ossClient = OssClient.getInstance(context);
            handler = new Handler();
            prefs = this.context.getSharedPreferences(FileUtils.appDirName + ConstUtils.DEF_PREFERENCES, FileUtils.fileMode);
            AppSignatureUtils.saveVersion(prefs, PackageUtils.getCurrentVersionCode(this.context));

            // Without both ids, licenseFile, salt and prefKey stay null, so checkLicense does
            // nothing and the user is only shown a login prompt.
            if (StringUtils.isNotEmpty(channelId) && StringUtils.isNotEmpty(flymeId)) {
                licenseFile = FileUtils.getExternalAppDir("files", false);
                licenseFile.mkdirs();
                // The record file sits in the external app files directory and is named after the
                // account id.
                licenseFile = new File(licenseFile, flymeId + ".dat");
                String signature = context.getResources().getString(R.string.app_sign_md5);
                saltRounds = StringUtils.parseIntOrDefault(flymeId, flymeId.hashCode());
                saltRounds = Math.abs((flymeId.hashCode() - saltRounds) % hashModulus);
                salt = signature;

                for (int i = 0; i < saltRounds; ++i) { //salt是Apk签名和计算后的结果
                    salt = StringUtils.md5(flymeId + salt);
                }

                // The storage key depends on device id, salt and appId, so another device, account
                // or app looks under a different key.
                prefKey = StringUtils.md5(channelId + salt + "@" + appId);//prefKey是channelId salt 和AppId计算后结果
                AppSignatureUtils.saveStoredValue(prefs, flymeId);
            } else {
                Toast.makeText(context, R.string.please_login_flyme_account, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Encrypts the plain record with salt. When local is false, it also stores the record in
     * preferences, saves prefKey under md5Key for decodeLicenseString, and mirrors the record into
     * Settings.System. The file write and the success report happen in both cases.
     */
    private void saveLicense(String licenseStr, boolean local) {
        Object localDecoder = new DesCipher(salt);
        licenseStr = ((DesCipher) localDecoder).encrypt(licenseStr);
        if (!local) {
            SharedPreferences.Editor localEditor = prefs.edit();
            localEditor.putString(prefKey, licenseStr);
            localEditor.putString(AppSignatureUtils.md5Key, prefKey);
            localEditor.apply();
            Settings.System.putString(context.getContentResolver(), prefKey, licenseStr);
            AppSignatureUtils.saveStoredValue(prefs, flymeId);//保存flyme
        }
        // Publishes salt, version, account id and hashed APK signature as static DownloadUtils
        // fields for later downloads.
        DownloadUtils.salt = StringUtils.md5(salt);
        DownloadUtils.appVersion = PackageUtils.getCurrentVersionCode(context);
        DownloadUtils.flymeId = flymeId;

        try {
            DownloadUtils.signature = AppSignatureUtils.getApkSignature(context.getResources(), context.getPackageResourcePath());
            DownloadUtils.signature = StringUtils.md5(DownloadUtils.signature);
        } catch (Exception ex) {
            ex.printStackTrace();
        }


        // The file always receives the encrypted form, which is what checkLicense reads back.
        FileUtils.writeString(licenseFile, licenseStr);
        reportResult(appId, saltRounds, R.string.is_buy);
    }

    /**
     * Decrypts with salt and accepts the record only if fields 1, 3, 4 and 5 match flymeId, the
     * derived package signature, appId and "0". productId is taken from field 2 even when the
     * record is then rejected. On success saveLicense rewrites every store and reports success
     * itself.
     */
    private boolean validateLicense(String license) {
        DesCipher cipher = new DesCipher(salt);
        String licenseStr = cipher.decrypt(license);
        if (licenseStr != null) {
            String[] parts = licenseStr.split("\\|");
            if (parts.length >= minParts) {
                productId = parts[2];
                if (productId != null) {
                    boolean valid = StringUtils.safeEquals(flymeId, parts[1]) && StringUtils.safeEquals(getPackageSignature(), parts[3]) && StringUtils.safeEquals(appId + "", parts[4]) && StringUtils.safeEquals("0", parts[5]);
                    if (valid) {
                        saveLicense(licenseStr, false);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Once set, later successful checks neither probe nor upload the remote copy again.
     */
    private void markLicenseUploaded() {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("license_file_is_upload", true);
        edit.apply();
    }

    public LicenseManager(Context context) {
        String deviceId = DeviceInfoUtils.getDeviceId2(context);
        channelId = deviceId;

        String accountName = DeviceInfoUtils.getMeizuAccountName(context);
        flymeId = accountName;
        initialize(context);
    }

    /**
     * Reports a cached success at once when the last result matched. Otherwise checkLicense runs
     * on an AsyncTask, because it does file and network I/O.
     */
    public void refresh() {
        if (code == getAppId() && subCode == getSaltRounds()) {
            reportResult(code, subCode, R.string.is_buy);
        } else {
            AsyncTask<Integer, Void, String> task = new AsyncTask<Integer, Void, String>() {
                @Override
                protected String doInBackground(Integer... params) {
                    checkLicense();
                    return null;
                }
            };
            task.execute(0);
        }
    }

    /**
     * Runs only when initialize produced the file and salt and a listener is set. Each source is
     * tried only if all earlier ones failed: preferences, system settings, the local file, the
     * HTTP endpoint, then the OSS object named by the account id.
     */
    public void checkLicense() {
        if (licenseFile != null && StringUtils.isNotEmpty(flymeId) && StringUtils.isNotEmpty(salt) && listener != null) {
            boolean validate = false;
            String prefLicense = prefs.getString(prefKey, null);

            if (StringUtils.isNotEmpty(prefLicense)) {
                validate = validateLicense(prefLicense);
            }

            if (!validate) {
                String settingLicense = Settings.System.getString(context.getContentResolver(), prefKey);
                if (StringUtils.isNotEmpty(settingLicense)) {
                    validate = validateLicense(settingLicense);
                }
            }

            if (!validate && licenseFile.exists()) {
                try {
                    String fileLicense = FileUtils.readFileToString(licenseFile);
                    if (StringUtils.isNotEmpty(fileLicense)) {
                        validate = validateLicense(fileLicense);
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }

            if (!validate) {
                String urlLicense = DownloadUtils.fetchUrl(ConstUtils.NORTETIA_URL + "regedit.aspx?flymeId=" + flymeId);
                // A reply of "0" from the endpoint means the server holds no record.
                if (urlLicense != null && !urlLicense.equals("0")) {
                    validate=validateLicense(urlLicense);
                }
            }

            if (!validate) {
                String ossLicense = ossClient.fetchText(OssClient.bucket, flymeId);
                if (StringUtils.isNotEmpty(ossLicense)) {
                    validate = validateLicense(ossLicense);
                }
            }

            if (validate) {
                reportResult(appId, saltRounds, R.string.is_buy);
                // The upload is attempted only while the flag is unset and a local file exists.
                boolean isUpload = prefs.getBoolean("license_file_is_upload", false);
                if (licenseFile.exists() && !isUpload) {
                    //上传license文件,对象名为flymeId
                    boolean isExists = ossClient.objectExists(OssClient.bucket, flymeId);
                    // An existing remote object counts as already uploaded, but objectExists also
                    // returns false on errors, so a failed probe leads to an upload attempt.
                    if (!isExists) {
                        if (licenseFile.exists()) {
                            try {
                                String fileText = FileUtils.readFileToString(licenseFile);

                                String[] fields = fileText.split("\\|");
                                if (fields.length >= minParts && StringUtils.safeEquals(channelId, fields[0])) {
                                    boolean success = ossClient.uploadFile(OssClient.bucket, flymeId, licenseFile);
                                    if (success) {
                                        markLicenseUploaded();
                                    }
                                }
                            } catch (IOException ex) {
                                ex.printStackTrace();
                            }
                        }
                    } else {
                        markLicenseUploaded();
                    }
                }
            } else {
                // Reporting zeros makes the next refresh run a full check again.
                reportResult(0, 0, R.string.un_buy);
            }
        }
    }

    /**
     * Zeroes code and subCode so refresh checks again, then removes the record from the file,
     * preferences and settings. The remote copy and the DownloadUtils fields are left as they are.
     */
    public void clearLicense() {
        code = 0;
        subCode = 0;
        licenseFile.delete();
        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.remove(prefKey);
        prefEditor.remove(AppSignatureUtils.md5Key);
        prefEditor.apply();
        Settings.System.putString(context.getContentResolver(), prefKey, null);
    }

    public int getAppId() {
        return appId;
    }

    public int getSaltRounds() {
        return saltRounds;
    }

    public void setListener(LicenseCallback listener) {
        this.listener = listener;
    }

    /**
     * Ignores a zero or negative price. isSave is passed as local, so true writes only the file
     * and skips preferences and settings. needUpload pushes the encrypted file under the account
     * id regardless of the upload flag.
     */
    public void recordPurchase(String productId, float buyPrice, boolean isSave, boolean needUpload) {
        if (buyPrice > 0.0F) {
            this.productId = productId;
            String packageSignature = getPackageSignature();
            String buyDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
            saveLicense(channelId + "|" + flymeId + "|" + this.productId + "|" + packageSignature + "|" + appId + "|0|" + buyDate + "|" + buyPrice, isSave);
            if (needUpload) {
                ossClient.uploadFile(OssClient.bucket, flymeId, licenseFile);
            }
        }
    }

    /**
     * Receives appId and saltRounds on success or zeros on failure, with the decrypted message
     * resource.
     */
    public interface LicenseCallback {
        void onResult(int appId, int saltRounds, String info);
    }
}
