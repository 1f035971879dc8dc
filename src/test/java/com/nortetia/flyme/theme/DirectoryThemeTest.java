/*
 * Checks DirectoryTheme, which serves replacement images from a package's external app directory.
 * A resource name matches a file named with .png or .9.png, only the package that owns the
 * directory is served, and a disabled theme opens nothing.
 */
package com.nortetia.flyme.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.nortetia.flyme.common.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DirectoryThemeTest {

    /**
     * Writes a square PNG of size pixels using ZipThemeTest's encoder, creating the directory
     * first if needed.
     */
    private static void write(File dir, String name, int size) throws IOException {
        dir.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(dir, name));
        out.write(ZipThemeTest.png(size, size));
        out.close();
    }

    @Test
    public void folderThemeOpensTheImageNamedAfterTheResource() throws IOException {
        File external = FileUtils.getExternalAppDir("android", false);
        write(external, "ic_menu.png", 3);
        write(external, "bar.9.png", 3);
        DirectoryTheme theme = new DirectoryTheme(RuntimeEnvironment.getApplication().getResources());

        assertTrue(theme.shouldReplace(0, null, "android", "ic_menu"));
        // bar is matched through bar.9.png.
        assertTrue(theme.shouldReplace(0, null, "android", "bar"));
        assertFalse(theme.shouldReplace(0, null, "android", "missing"));
        // A lookup for another package gets null, even though ic_menu exists under android.
        assertNull(theme.openStream(0, null, "flyme", "ic_menu"));
        // The replacement drawable is 3 pixels wide, the size of the PNG written above.
        assertEquals(3, theme.replaceDrawable(null, 0, null, "android", "ic_menu").getIntrinsicWidth());

        theme.setEnabled(false);
        // Once disabled, even a file that matched before is no longer opened.
        assertNull(theme.openStream(0, null, "android", "ic_menu"));
    }
}
