/*
 * Guards the app by comparing its own APK signing certificate with expected values, keeps small
 * values in SharedPreferences encrypted through one shared DesCipher, checks a device account
 * name, and rewrites a module list file with root help. getApkSignature drives the hidden
 * PackageParser through reflection, with createParser and parsePackage picking the variant for the
 * API level, and its hex result feeds both verifySignature and checkAboutHtmlSignature.
 * loadStoredValue and saveStoredValue share prefKey as the preference name and keyCipher as the
 * cipher, so a value reads back only through this class. registerXposedModule relies on RootShell
 * to test root access and to change file modes around its write.
 */
package com.nortetia.flyme.common.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;

import com.nortetia.flyme.tools.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class AppSignatureUtils {
    private static String signatureKey = "3DD22EA315B8063FEC7CAE9B3CCB0DA3";
    private static String prefKey = "8FC1D4389F40F204E1BDB94AAD69831D";
    /**
     * Uppercase hex MD5 of the two keys joined by "$"; versionKey below joins them with "@" and
     * names the preference that saveVersion writes.
     */
    public static String md5Key = StringUtils.md5(signatureKey + "$" + prefKey);
    private static String versionKey = StringUtils.md5(signatureKey + "@" + prefKey);

    /**
     * One cipher serves every load and save, so changing either key makes values already stored
     * unreadable; DESKeySpec reads only the first 8 bytes of the joined key.
     */
    private static DesCipher keyCipher = new DesCipher(signatureKey + "$@" + prefKey);

    public static int defaultStatus = 2;

    /**
     * 通过反射获取APK文件的签名信息
     */
    public static String getApkSignature(Resources resources, String packagePath)
            throws ClassNotFoundException, IllegalAccessException, InstantiationException,
            NoSuchMethodException, InvocationTargetException, NoSuchFieldException {
        String signature = null;
        //noinspection rawtypes
        Class clazz = Class.forName("android.content.pm.PackageParser");
        Object packageParser = createParser(clazz);
        Object pkg = parsePackage(resources, clazz, packageParser, packagePath);

        //noinspection JavaReflectionMemberAccess
        Method mCollectCertificatesMethod = clazz.getMethod("collectCertificates",
                Class.forName("android.content.pm.PackageParser$Package"), int.class);
        // collectCertificates fills the parsed package's mSignatures field, so it must run before
        // that field is read.
        mCollectCertificatesMethod.invoke(packageParser, pkg, PackageManager.GET_SIGNATURES);
        //noinspection JavaReflectionMemberAccess
        Field mSignaturesField = pkg.getClass().getField("mSignatures");
        Signature[] mSignatures = (Signature[]) mSignaturesField.get(pkg);
        // Only the first certificate is used; an empty array yields null.
        Signature sig = mSignatures.length > 0 ? mSignatures[0] : null;
        if (sig != null) {
            signature = sig.toCharsString();
        }
        return signature;
    }

    private static Object parsePackage(Resources resources, Class clazz, Object parser, String packagePath) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Object pkg;
        // From API 21 parsePackage takes (File, int); earlier versions also take a String and the
        // DisplayMetrics of the given resources, which is the only use of resources here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            pkg = clazz.getMethod("parsePackage", File.class, int.class)
                    .invoke(parser, new File(packagePath), 4);
        } else {
            pkg = clazz.getMethod("parsePackage", File.class, String.class,
                    DisplayMetrics.class, int.class).invoke(parser,
                    new File(packagePath), null, resources.getDisplayMetrics(), 4);
        }
        return pkg;
    }

    private static Object createParser(Class clazz) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        Object parser;
        // The constructor follows the same API split: no arguments from API 21, and a String,
        // given "", before that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            parser = clazz.getConstructor().newInstance();
        } else {
            parser = clazz.getConstructor(String.class).newInstance("");
        }
        return parser;
    }

    public static String loadStoredValue(SharedPreferences preferences) {
        String value = null;
        try {
            // An absent preference gives null, which decrypt returns as is; if decryption fails,
            // DesCipher.decrypt returns the stored Base64 text unchanged rather than null.
            value = preferences.getString(prefKey, null);
            value = keyCipher.decrypt(value);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return value;
    }

    public static void saveVersion(SharedPreferences preferences, int version) {
        SharedPreferences.Editor editor = preferences.edit();
        // The version is stored as its decimal text, encrypted, under versionKey; apply writes to
        // disk asynchronously.
        editor.putString(versionKey, keyCipher.encrypt(String.valueOf(version)));
        editor.apply();
    }

    public static void saveStoredValue(SharedPreferences preferences, String value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(prefKey, keyCipher.encrypt(value));
        editor.apply();
    }

    public static boolean isMeizuAccountValid(Context context) {
        boolean result = false;
        Account[] accounts = AccountManager.get(context).getAccounts();
        // Because of the break, only the first account of the matched type is checked; with no
        // such account the result stays false.
        for (Account account : accounts) {
            if (account.type.equals("com.meizu.account")) {
                // True only when the uppercase MD5 of the account name equals prefKey.
                result = StringUtils.safeEquals(StringUtils.md5(account.name), prefKey);
                break;
            }
        }
        return result;
    }

    public static boolean verifySignature(String path, Resources resources) {
        boolean result = false;
        try {
            String appSign = getApkSignature(resources, path);
            if (appSign != null) {
                // The signature hex is lowercased before hashing, so app_sign_md5 must hold the
                // uppercase MD5 of the lowercase text.
                appSign = StringUtils.md5(appSign.toLowerCase());
                if (StringUtils.safeEquals(appSign, resources.getString(R.string.app_sign_md5))) {
                    // A second check hashes that hash with a fixed suffix and must match
                    // signatureKey; both checks must pass, and any reflection failure yields
                    // false.
                    String md5key = StringUtils.md5(appSign + "utf-8@gb2312");
                    if (StringUtils.safeEquals(md5key, signatureKey)) {
                        result = true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static int registerXposedModule(Context context, boolean asRoot) {
        String path = context.getApplicationContext().getPackageResourcePath();
        String packageName = context.getPackageName();
        // The list lives under the data directory of the package named by
        // ConstUtils.XPOSED_PACKAGE_NAME and holds one APK path per line.
        File file = new File(Environment.getDataDirectory(), "data/" + ConstUtils.XPOSED_PACKAGE_NAME + "/conf/modules.list");
        try {
            FileInputStream inStream = new FileInputStream(file);
            InputStreamReader streamReader = new InputStreamReader(inStream);
            BufferedReader reader = new BufferedReader(streamReader);
            String line;
            boolean notFound = true;
            String content = "";
            while ((line = reader.readLine()) != null) {
                // An exact match of this APK's current path means it is already listed, so 1 is
                // returned without writing.
                if (path.equals(line)) {
                    reader.close();
                    return 1;
                }
                // Any line containing the package name is replaced by the current path, so an
                // entry such as /data/app/pkg-1/base.apk becomes /data/app/pkg-2/base.apk after a
                // reinstall; other lines are kept.
                if (line.contains(packageName)) {
                    notFound = false;
                    content += path + "\n";
                } else {
                    content += line + "\n";
                }
            }
            reader.close();
            streamReader.close();
            inStream.close();
            // Nothing is written and 0 is returned when no line mentioned the package; -1 means a
            // rewrite was needed but root was not requested or not granted.
            if (!notFound && StringUtils.isNotEmpty(content)) {
                if (asRoot) {
                    if (RootShell.checkRootAccess()) {
                        // The mode is widened so this process can write the file, then set back to
                        // 664.
                        RootShell.execCommand("chmod 777 " + file.getAbsolutePath() + "\n");
                        FileOutputStream outStream = new FileOutputStream(file);
                        outStream.write(content.getBytes());
                        outStream.close();
                        RootShell.execCommand("chmod 664 " + file.getAbsolutePath() + "\n");
                    } else {
                        return -1;
                    }
                } else {
                    return -1;
                }
            } else {
                return 0;
            }
            return 1;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static boolean checkAboutHtmlSignature(String path, Resources resources) {
        try {
            // The expected signature is the text inside the first element after the first "div" in
            // the bundled about_app.html.
            InputStream is = resources.getAssets().open("about_app.html");
            String input = FileUtils.readStreamToString(is);
            int index = input.indexOf("div");
            if (index != -1) {
                int start = input.indexOf(">", index + 1);
                int end = input.indexOf("<", start + 1);
                // For input "<div>\nAB12\n</div>" the start is the first ">" after "div" and the
                // end is the next "<", giving "\nAB12\n", which the steps below turn into "ab12".
                String appSign = input.substring(start + 1, end);
                appSign = appSign.replace("\r", "");
                appSign = appSign.replace("\n", "");
                appSign = appSign.trim().toLowerCase();
                try {
                    String apkSign = getApkSignature(resources, path);
                    if (apkSign != null) {
                        // Compared case-insensitively against the APK's certificate hex; a null
                        // signature or a missing "div" gives false.
                        return appSign.equals(apkSign.toLowerCase());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }
}
