/*
 * Holds file name filters; ExtensionFilter matches names by suffix, lower-casing both the name and
 * each extension before comparing.
 */
package com.nortetia.flyme.common.alphabet;

import java.io.File;
import java.io.FilenameFilter;

public class FileFilters {

    /**
     * Accepts file names that end with one of the given extensions (such as ".zip"), ignoring case.
     */
    public static class ExtensionFilter implements FilenameFilter {
        private final String[] extensions;

        public ExtensionFilter(String[] extensions) {
            this.extensions = extensions;
        }

        @Override
        public boolean accept(File dir, String filename) {
            if (filename == null) {
                return false;
            }
            String lower = filename.toLowerCase();
            // Example: with {".zip"} the name "Backup.ZIP" matches; an empty extension array
            // matches no name.
            for (String extension : extensions) {
                if (lower.endsWith(extension.toLowerCase())) {
                    return true;
                }
            }
            return false;
        }
    }
}
