/*
 * mergeNetWorkNames joins the names with the separator, so {"A","B"} with " | " gives "A | B" and
 * a single name comes back alone.
 */
package com.flyme.systemui.statusbar.ext;

/** Test stand-in for Flyme's status bar plug-in: the carrier label joins the SIMs' names. */
public class FlymeStatusBarPluginImpl {
    public static class FlymeNetWorkName {
        public String mergeNetWorkNames(String[] names, String separator) {
            return String.join(separator, names);
        }
    }
}
