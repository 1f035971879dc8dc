/*
 * Reads device identity values, and each getter returns null instead of throwing when its lookup
 * fails. Environment.getUserSystemDirectory is looked up once by reflection at class load and
 * stays null if absent.
 */
package com.nortetia.flyme.common.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Environment;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;

public class DeviceInfoUtils {
    private static Method getUserSystemDirectoryMethod;

    static {
        try {
            getUserSystemDirectoryMethod = Environment.class.getDeclaredMethod("getUserSystemDirectory", int.class);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    public static String getMeizuAccountName(Context context) {
        try {
            Account[] accounts = AccountManager.get(context).getAccounts();
            // Returns the name of the first account of the matched type, or null when none exists
            // or the account query throws.
            for (Account account : accounts) {
                if (account.type.equals("com.meizu.account")) {
                    return account.name;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return null;
    }

    public static String getDeviceId2(Context context) {
        String result = null;
        try {
            // Any failure, including a missing telephony service or a refused permission, is
            // caught and gives null.
            TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            result = manager.getDeviceId();
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return result;
    }
}
