/*
 * Maps drawable resource folder names to density dpi values and looks up string resources by name.
 * The standard density folders come from a fixed table, and names of the form drawable-NNNdpi are
 * parsed with the regex.
 */
package com.nortetia.flyme.common.utils;

import android.content.res.Resources;
import android.util.ArrayMap;
import android.util.SparseArray;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DrawableFolders {

    private static ArrayMap<String, Integer> folderDensities = new ArrayMap<String, Integer>();
    private static SparseArray<String> densityFolders = new SparseArray<String>();
    private static Pattern dpiFolderPattern = Pattern.compile("drawable-(\\d+)dpi");

    static {
        folderDensities.put("drawable-mdpi", 160);
        folderDensities.put("drawable-hdpi", 240);
        folderDensities.put("drawable-xhdpi", 320);
        folderDensities.put("drawable-xxhdpi", 480);

        densityFolders.put(160, "drawable-mdpi");
        densityFolders.put(240, "drawable-hdpi");
        densityFolders.put(320, "drawable-xhdpi");
        densityFolders.put(480, "drawable-xxhdpi");
    }

    /**
     * Lowercases the name and cuts off qualifiers after the density. For example,
     * "drawable-XHDPI-v4" becomes "drawable-xhdpi" and returns 320, and "drawable-213dpi" misses
     * the table but matches the pattern, returning 213. Plain "drawable" gives 0; any other name,
     * or one StringUtils.isNotEmpty rejects, throws.
     */
    public static int getDensityFromFolder(String folderName) throws Exception {
        if (!StringUtils.isNotEmpty(folderName)) throw new Exception("folderName is null");

        folderName = folderName.toLowerCase();

        if (folderName.startsWith("drawable-")) {
            if(folderName.contains("dpi-")) {
                // Keeping indexOf("dpi-") + 3 characters retains the "dpi" and drops the dash and
                // everything after it.
                folderName = folderName.substring(0, folderName.indexOf("dpi-") + 3);
            }
            if (folderDensities.containsKey(folderName)) {
                return folderDensities.get(folderName);
            }
            Matcher matcher = dpiFolderPattern.matcher(folderName);
            if (!matcher.find()) {
                throw new Exception("folderName is not a drawable folder");
            }
            return StringUtils.parseIntOrDefault((matcher.group(1)), 0);
        } else if (folderName.equals("drawable")) {
            return 0;
        } else {
            throw new Exception("folderName is not a drawable folder");
        }
    }

    /**
     * Resources.getIdentifier returns 0 when packageName has no string resource with that name;
     * that case maps to null here.
     */
    public static String getStringResource(Resources res, String packageName, String name) {
        int resId = res.getIdentifier(name, "string", packageName);

        if(resId != 0) {
            return res.getString(resId);
        }
        return null;
    }

}
