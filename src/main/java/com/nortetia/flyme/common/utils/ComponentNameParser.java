/*
 * Takes the package from an object's string form, the text between "cmp=" and the next "/". A
 * nonzero clone id is appended after a colon; e.g. "cmp=com.a/.Main cloneId=1" gives "com.a:1",
 * and a missing marker gives null.
 */
package com.nortetia.flyme.common.utils;

public class ComponentNameParser {

    public static String extractComponentName(Object intentObj) {

        if (intentObj == null) return null;
        String intentStr = intentObj.toString();
        if (intentStr == null) return null;

        int start = intentStr.indexOf("cmp=");
        if (start == -1) return null;
        int end = intentStr.indexOf("/", start);
        if (end == -1) return null;

        // Adding 4 skips the characters of "cmp=" itself.
        String result = intentStr.substring(start + 4, end);

        int cloneIdStart = intentStr.indexOf("cloneId=");
        if (cloneIdStart != -1) {
            // only the single digit after "cloneId=" is read
            int cloneId = StringUtils.parseIntOrDefault(intentStr.substring(cloneIdStart + 8, cloneIdStart + 9), 0);
            if (cloneId != 0) {
                result += ":" + cloneId;
            }
        }

        return result;

    }

}
