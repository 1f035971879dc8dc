/*
 * Null-tolerant string helpers: emptiness tests, parsing with defaults, gravity names, joining,
 * equality checks, and the MD5 hex used by the signature and account checks.
 */
package com.nortetia.flyme.common.utils;

import android.view.Gravity;

import java.security.MessageDigest;

public class StringUtils {

    public static boolean isEmpty(String str) {
        return str == null || str.length() <= 0;
    }
    public static boolean isNotEmpty(String str) {
        return str != null && str.length() > 0;
    }
    public static boolean isEmptyOrNullString(String str, boolean isSystemApi) {
        boolean result;
        if (isSystemApi) {
            // With isSystemApi, the literal text "null" also counts as empty.
            result = isEmpty(str) || "null".equals(str);
        } else {
            result = isEmpty(str);
        }
        return result;
    }
    public static float parseFloatOrDefault(String value, float defaultValue) {
        float result = defaultValue;
        if (value != null) {
            try {
                // Any parse failure leaves defaultValue, so "abc" or "" gives the default.
                result = Float.parseFloat(value);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public static int parseIntOrDefault(String value, int defaultValue) {
        int result = defaultValue;
        if (value != null) {
            try {
                result = Integer.parseInt(value);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        return result;
    }
    public static int parseGravity(String gravity) {
        // Matching ignores case, and "right", unknown names, null and "" all give Gravity.RIGHT.
        int result = Gravity.RIGHT;
        if (isNotEmpty(gravity)) {
            gravity = gravity.toLowerCase();
            if (gravity.equals("left")) {
                result = Gravity.LEFT;
            } else if (!gravity.equals("right")) {
                if (gravity.equals("top")) {
                    result = Gravity.TOP;
                } else if (gravity.equals("bottom")) {
                    result = Gravity.BOTTOM;
                }
            }
        }
        return result;
    }

    public static String join(Object[] objects, String separator) {
        String result;
        if (objects != null) {
            // An empty array gives "" and null gives null; elements go through string
            // concatenation, so ["a", 1, null] with "," gives "a,1,null".
            result = "";
            for (int i = 0; i < objects.length; i ++) {
                if (i < objects.length - 1) {
                    result += objects[i] + separator;
                } else {
                    result += objects[i];
                }
            }
        } else {
            result = null;
        }
        return result;
    }
    public static boolean safeEquals(String left, String right) {
        // Two nulls count as equal here, since the default passed is true.
        return safeEqualsOrDefault(left, right, true);
    }
    public static boolean safeEqualsOrDefault(String left, String right, boolean defaultValue) {
        // Only two nulls return defaultValue; exactly one null gives false.
        if (left != null || right != null) {
            if (left != null) {
                defaultValue = left.equals(right);
            } else if (right != null) {
                defaultValue = right.equals(left);
            } else {
                defaultValue = false;
            }
        }
        return defaultValue;
    }

    public static final String md5(String data) {
        final char hexDigits[] = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
        String result = null;
        try {
            // A null data throws inside the try, so the method returns null.
            byte[] btInput = data.getBytes();
            // 获得MD5摘要算法的 MessageDigest 对象
            MessageDigest mdInst = MessageDigest.getInstance("MD5");
            // 使用指定的字节更新摘要
            mdInst.update(btInput);

            // 获得摘要
            byte[] md = mdInst.digest();
            // 把摘要转换成十六进制的字符串形式
            int j = md.length;
            char str[] = new char[j * 2];
            int k = 0;
            for (int i = 0; i < j; i++) {
                byte byte0 = md[i];
                // The byte is sign-extended to int before the shift, and the mask keeps only the
                // high nibble; byte 0xAB gives 'A' then 'B', so the result is 32 uppercase hex
                // characters.
                str[k++] = hexDigits[byte0 >>> 4 & 0xf];
                str[k++] = hexDigits[byte0 & 0xf];
            }
            result = new String(str);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }
}
