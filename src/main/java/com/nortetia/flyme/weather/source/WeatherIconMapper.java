/*
 * Maps a weather description to a drawable resource id. The constructor pairs two parallel string
 * arrays, looks up each icon name as a drawable in the package FileUtils.appDirName, and stores
 * its type label under that resource id. getIconResId matches those labels against the description
 * and falls back to ic_real_na. getIcon loads the drawable for the chosen id.
 */
package com.nortetia.flyme.weather.source;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.SparseArray;

import com.nortetia.flyme.common.utils.FileUtils;
import com.nortetia.flyme.common.utils.StringUtils;
import com.nortetia.flyme.tools.R;

public class WeatherIconMapper {
    private Resources resources;
    private SparseArray<String> iconNames = new SparseArray<String>();
    /**
     * Always true here, so every chosen label is logged.
     */
    private boolean debugLogging = true;
    private String LOG_TAG = "WeatherIcons";

    public WeatherIconMapper(Resources resources) {
        this.resources = resources;

        String[] iNames = resources.getStringArray(R.array.weather_icons_names);
        String[] iType = resources.getStringArray(R.array.weather_icons_type);
        // The type array must be at least as long as the names array. A name with no drawable gets
        // id 0, and entries that share an id overwrite each other, so the last one wins.
        for (int i = 0; i < iNames.length; i++) {
            int resId = resources.getIdentifier(iNames[i], "drawable", FileUtils.appDirName);
            iconNames.put(resId, iType[i]);
        }
    }

    /**
     * A label may hold several alternatives separated by |. Returns the first alternative that
     * contains the weather type, or the whole label when it has no | and contains it, otherwise
     * null.
     */
    private String matchIconName(String iconName, String weatherType) {
        if (iconName == null) {
            return null;
        }

        if (iconName.contains("|")) {
            String[] iconSplit = iconName.split("\\|");
            for (String icon : iconSplit) {
                if (icon.contains(weatherType)) {
                    return icon;
                }
            }
        } else if (iconName.contains(weatherType)) {
            return iconName;
        }
        return null;
    }

    public int getIconResId(final String weatherType, boolean night) {
        if (StringUtils.isNotEmpty(weatherType)) {
            // Every 天 is removed from the description before it is matched.
            String weatherTypeStr = weatherType.replace("天", "");

            SparseArray<String> icons = new SparseArray<String>();
            for (int i = 0; i < iconNames.size(); i++) {

                String iconName = matchIconName(iconNames.valueAt(i), weatherTypeStr);
                if (iconName == null) {
                    continue;
                }

                // An exact match stops the scan and drops the partial matches found earlier, so it
                // is the only candidate.
                if (StringUtils.safeEquals(iconName, weatherTypeStr)) {
                    icons.clear();
                    icons.put(iconNames.keyAt(i), iconName);
                    break;
                }

                // Only the part before the first - counts, so a -白天 or -夜间 suffix is ignored. A
                // partial match is kept when that stem is at most twice the type's length; for a
                // 1-character type, stems of up to 2 characters pass.
                int length = iconName.contains("-") ? iconName.indexOf("-") : iconName.length();
                if (length <= weatherTypeStr.length() * 2) {
                    // Stores the whole label, not the matched alternative, and the day/night check
                    // below reads these labels.
                    icons.put(iconNames.keyAt(i), iconNames.valueAt(i));
                    continue;
                }

            }
            if (icons.size() > 0) {
                // With several candidates, the first label carrying -夜间 (night) or -白天 (day) wins.
                // If none carries the wanted marker, the method falls through to ic_real_na.
                if (icons.size() > 1) {
                    for (int i = 0; i < icons.size(); i++) {
                        String value = icons.valueAt(i);
                        if ((night && value.contains("-夜间")) || (!night && value.contains("-白天"))) {
                            if (debugLogging) {
                                Log.d(LOG_TAG, "name=" + value);
                            }
                            return icons.keyAt(i);
                        }
                    }
                } else {
                    if (debugLogging) {
                        Log.d(LOG_TAG, "name=" + icons.valueAt(0));
                    }
                    return icons.keyAt(0);
                }
            }
        }
        return R.drawable.ic_real_na;
    }

    public Drawable getIcon(final String weatherType, boolean night) {
        return this.resources.getDrawable(getIconResId(weatherType, night));
    }
}
