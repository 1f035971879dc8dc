/*
 * Checks the zip-backed themes. ZipTheme serves a preview, drawables and a properties file from
 * one archive. WifiSignalTheme and MobileSignalTheme each take only their own icon names from a
 * shared archive and read insets from its properties. BatteryTheme builds level and charging
 * drawables from battery images. Each archive is built in a temporary folder with png and zip,
 * then opened as a file together with the package the theme serves.
 */
package com.nortetia.flyme.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ZipThemeTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Resources res = RuntimeEnvironment.getApplication().getResources();

    /** A real PNG of the given size. */
    public static byte[] png(int width, int height) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB), "png", out);
        return out.toByteArray();
    }

    /** A zip holding each (name, bytes) pair. */
    public static File zip(File file, Object... entries) throws IOException {
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
        for (int i = 0; i < entries.length; i += 2) {
            out.putNextEntry(new ZipEntry((String) entries[i]));
            Object data = entries[i + 1];
            out.write(data instanceof String ? ((String) data).getBytes("UTF-8") : (byte[]) data);
        }
        out.close();
        return file;
    }

    @Test
    public void zipThemeGivesPreviewDrawablesAndPreferences() throws IOException {
        // The archive holds a root preview.png, one xxhdpi drawable, and properties whose bad
        // entry is not a number.
        File file = zip(tmp.newFile("blue.zip"),
                "preview.png", png(30, 20),
                "res/drawable-xxhdpi/background.png", png(12, 8),
                "theme.properties", "text_color=#ff0000\nmobile_inout_min_width=4.5\nbad=x\n");
        ZipTheme theme = new ZipTheme("com.android.systemui", res, file);

        Bitmap preview = theme.getPreview();
        assertEquals(30, preview.getWidth());
        assertEquals(20, preview.getHeight());
        // The drawable is named without folder or extension and is found under
        // res/drawable-xxhdpi. Its width, 12, matches the stored PNG.
        Drawable background = theme.createDrawable("background");
        assertEquals(12, background.getIntrinsicWidth());
        assertNull(theme.createDrawable("missing"));

        assertEquals("#ff0000", theme.getPreferences().getString("text_color", null));
        // The text 4.5 is read back as a float.
        assertEquals(4.5f, theme.getPreferences().getFloat("mobile_inout_min_width", 0), 0);
        // x cannot be parsed as a float, so getFloat returns the default of 2.
        assertEquals(2f, theme.getPreferences().getFloat("bad", 2f), 0);

        // As a resource override it offers its images, but not the preview.
        assertTrue(theme.shouldReplace(0, null, "com.android.systemui", "background"));
        assertNotNull(theme.openStream(0, null, "com.android.systemui", "background"));
        // preview is held by the theme but is not offered as a resource override.
        assertNull(theme.openStream(0, null, "com.android.systemui", "preview"));
        Drawable original = theme.createDrawable("preview");
        // For a name the theme lacks, replaceDrawable returns the very drawable it was given.
        assertSame(original, theme.replaceDrawable(original, 0, null, "android", "missing"));
        theme.setEnabled(false);
        // Once disabled, even an image the theme holds is no longer replaced.
        assertFalse(theme.shouldReplace(0, null, "com.android.systemui", "background"));
        theme.close();
    }

    @Test(expected = IllegalArgumentException.class)
    public void aFileThatIsNotAZipIsRefused() throws IOException {
        File file = tmp.newFile("broken.zip");
        // An empty file is not a valid zip, so the constructor throws IllegalArgumentException.
        new FileOutputStream(file).close();
        new ZipTheme("android", res, file);
    }

    @Test
    public void selectiveThemesReplaceOnlyTheirOwnIcons() throws IOException {
        // One archive holds both a wifi icon and a mobile signal icon, so each theme's own name
        // filter decides what it replaces.
        File file = zip(tmp.newFile("wifi.zip"),
                "stat_sys_wifi_signal_4.png", png(4, 4),
                "stat_sys_signal_4.png", png(4, 4),
                "theme.properties", "network_type_padding_left=2\nnetwork_type_padding_right=1\n");
        WifiSignalTheme wifi = new WifiSignalTheme("com.android.systemui", res, file);
        assertTrue(wifi.shouldReplace(0, null, "com.android.systemui", "stat_sys_wifi_signal_4"));
        assertFalse(wifi.shouldReplace(0, null, "com.android.systemui", "stat_sys_signal_4"));
        MobileSignalTheme mobile = new MobileSignalTheme("com.android.systemui", res, file);
        assertTrue(mobile.shouldReplace(0, null, "com.android.systemui", "stat_sys_signal_4"));

        // Insets are read in dp; keys the theme leaves out keep their slot.
        int[] insets = {7, 7, 7, 7};
        String[] keys = {"network_type_padding_left", "network_type_padding_top",
                "network_type_padding_right", "network_type_padding_bottom"};
        // Values are multiplied by density and rounded. At density 2, padding_left=2 gives
        // round(4.0)=4 and padding_right=1 gives 2, while top and bottom are absent and stay 7.
        float density = res.getDisplayMetrics().density;
        assertTrue(wifi.loadInsets(insets, keys));
        assertEquals(Math.round(2 * density), insets[0]);
        assertEquals(7, insets[1]);
        assertEquals(Math.round(density), insets[2]);
        // With none of the keys present, loadInsets returns false.
        assertFalse(wifi.loadInsets(new int[4], new String[]{"a", "b", "c", "d"}));
    }

    @Test
    public void batteryThemeDrawsEachLevelUpToItsPercentage() throws IOException {
        // The archive holds images for 20 and 100 percent, a charge image, and a base battery
        // image.
        File file = zip(tmp.newFile("battery.zip"),
                "battery_20.png", png(10, 20),
                "battery_100.png", png(11, 20),
                "battery_charge.png", png(5, 5),
                "stat_sys_battery.png", png(10, 20));
        BatteryTheme battery = new BatteryTheme("com.android.systemui", res, file);
        assertTrue(battery.isBatteryEnabled());
        assertTrue(battery.isDrawableEnabled());
        // apply builds the level and charging drawables read below.
        battery.apply();
        LevelListDrawable normal = battery.getNormalDrawable();
        assertEquals(11, normal.getIntrinsicWidth());
        // Levels count 100 per percent. battery_20 covers levels up to 2000 inclusive, so 2001
        // falls to battery_100, which is 11 pixels wide.
        normal.setLevel(2000);
        assertEquals(10, normal.getIntrinsicWidth());
        normal.setLevel(2001);
        assertEquals(11, normal.getIntrinsicWidth());
        // The charging drawable must hold exactly two layers.
        assertEquals(2, battery.getChargingDrawable().getNumberOfLayers());

        // An archive with no battery images enables neither the battery nor the drawable.
        BatteryTheme plain = new BatteryTheme("com.android.systemui", res,
                zip(tmp.newFile("plain.zip"), "preview.png", png(2, 2)));
        assertFalse(plain.isBatteryEnabled());
        assertFalse(plain.isDrawableEnabled());
    }
}
