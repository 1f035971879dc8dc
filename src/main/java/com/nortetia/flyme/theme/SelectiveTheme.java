/*
 * Narrows a zip theme to a set of resource names chosen by a subclass: canReplace passes only
 * names that are both in that set and in the zip. The set is built from getNames on the first
 * canReplace call and kept after that. findNames lets subclasses select names by prefix, and
 * loadInsets reads dp insets from the theme's preferences.
 */
package com.nortetia.flyme.theme;

import android.content.res.Resources;

import com.nortetia.flyme.common.utils.DensityUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A zip theme that replaces only the resources named by getNames(), however many images the zip
 * holds.
 */
public abstract class SelectiveTheme extends ZipTheme {
    /**
     * Null until the first canReplace call; getNames is not asked again after that.
     */
    private Set<String> names;

    public SelectiveTheme(String packageName, Resources res, File themeFile) {
        super(packageName, res, themeFile);
    }

    /**
     * @return the resource names this theme replaces; null replaces none
     */
    protected abstract String[] getNames();

    /**
     * @return the names of the zip's images that start with the prefix
     */
    protected String[] findNames(String prefix) {
        List<String> found = new ArrayList<>();
        for (String name : getEntryNames()) {
            // Compares against resource names, which have already lost their folder and extension,
            // so the prefix stat_sys_wifi also matches stat_sys_wifi_signal_4.
            if (name.startsWith(prefix)) {
                found.add(name);
            }
        }
        return found.toArray(new String[found.size()]);
    }

    @Override
    protected boolean canReplace(String name) {
        if (names == null) {
            String[] selected = getNames();
            names = selected == null ? Collections.<String>emptySet() : new HashSet<>(Arrays.asList(selected));
        }
        return names.contains(name) && super.canReplace(name);
    }

    /**
     * Reads four insets (left, top, right, bottom), given in dp, into pixels. Keys the theme does
     * not set leave their slot as it is.
     *
     * @return true when the theme sets any of the keys
     */
    protected boolean loadInsets(int[] insets, String[] keys) {
        boolean found = false;
        // keys[i] fills insets[i], so keys must not be longer than insets.
        for (int i = 0; i < keys.length; i++) {
            if (getPreferences().contains(keys[i])) {
                // A key that is present but holds an unreadable number gives 0 dp; it does not
                // keep the old slot value.
                insets[i] = DensityUtils.dpToPx(res, getPreferences().getFloat(keys[i], 0));
                found = true;
            }
        }
        return found;
    }
}
