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

        String result = intentStr.substring(start + 4, end);

        int start2 = intentStr.indexOf("cloneId=");
        if (start2 != -1) {
            // only the single digit after "cloneId=" is read
            int clondId = StringUtils.parseIntOrDefault(intentStr.substring(start2 + 8, start2 + 9), 0);
            if (clondId != 0) {
                result += ":" + clondId;
            }
        }

        return result;

    }

}
