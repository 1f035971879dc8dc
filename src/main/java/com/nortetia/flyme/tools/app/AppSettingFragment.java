/*
 * Builds the settings screen for one target package, whose name arrives through setTitle.
 * initPreferences builds nothing until that name is set, so setTitle must come first. Once it has
 * the name, it points the preference manager at a file named after the package, inflates the
 * app_setting layout and gives each preference its default. It then sets the icon preview, where a
 * saved custom icon file wins over the installed application icon, and the background preview.
 * Failures while loading either image only print a stack trace, so the screen still opens.
 */
package com.nortetia.flyme.tools.app;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.nortetia.flyme.common.utils.ConstUtils;
import com.nortetia.flyme.common.utils.DensityUtils;
import com.nortetia.flyme.common.utils.DrawableLoader;
import com.nortetia.flyme.common.utils.FileUtils;
import com.nortetia.flyme.tools.R;
import com.nortetia.flyme.tools.controls.IconPreference;

import java.io.File;

public class AppSettingFragment extends AppBaseFragment {
    private String customName;
    private String packageName;
    private boolean customIconEnabled = false;

    public void setCustomName(String name) {
        customName = name;
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void initPreferences() {
        if (packageName != null) {
            // Each package gets its own preferences file, named as the package name plus a shared
            // suffix, so settings for different packages stay apart.
            getPreferenceManager().setSharedPreferencesName(packageName
                    + ConstUtils.DEF_PREFERENCES);
            addPreferencesFromResource(R.xml.app_setting);
            getEditTextPreference(R.string.pref_app_custom_name, customName);
            getColorPickerPreference(R.string.pref_app_dark_color, null);
            getColorPickerPreference(R.string.pref_app_light_color, null);
            // The default DPI is the device's current density, turned into text because the edit
            // preference holds a string.
            getEditTextPreference(R.string.pref_app_custom_dpi,
                    "" + DensityUtils.getDpi(getActivity()));
            getListPreference(R.string.pref_app_background_context, "0", "-1");
            IconPreference selectIcon = (IconPreference) findPreference(getResources().getString(
                    R.string.pref_select_app_icon));
            selectIcon.setSummary(packageName);
            try{
                Drawable icon = null;
                // A custom icon file overrides the installed application icon
                File iconFile=FileUtils.getIconFile(packageName);
                if(iconFile.exists()){
                    Bitmap bmp= BitmapFactory.decodeFile(iconFile.getAbsolutePath());
                    icon=new BitmapDrawable(getResources(), bmp);
                }
                // If no custom icon file was decoded, the installed icon is looked up. For a
                // package that is not installed this throws NameNotFoundException, and the preview
                // is left without an icon.
                selectIcon.setIcon(icon==null?getActivity().getPackageManager().getApplicationIcon(packageName):icon);
            }catch(PackageManager.NameNotFoundException e){
                e.printStackTrace();
            }
            IconPreference backgroundIcon = (IconPreference) findPreference(getResources().getString(R.string.pref_app_background_icon));
            try{
                // Every Throwable is caught here, so a missing or unreadable background file only
                // leaves the preview empty.
                Drawable icon= DrawableLoader.loadDrawable(FileUtils.getBackgroundFile(packageName,true,true),getResources());
                backgroundIcon.setIcon(icon);
            }catch(Throwable e){
                e.printStackTrace();
            }
            getListPreference(R.string.pref_app_replace_white_font, "0", "-1", findPreferenceById(R.string.pref_custom_replace_white_font));
            getListPreference(R.string.pref_app_replace_black_font, "0", "-1", findPreferenceById(R.string.pref_custom_replace_black_font));
            initPreference(R.string.pref_app_replace_package_name);
        }
    }

    @Override
    public void setTitle(String title) {
        // The title slot carries the package name, which initPreferences needs before it builds
        // anything.
        this.packageName = title;
    }

    public void setCustomIconEnabled(boolean enabled) {
        customIconEnabled = enabled;
    }
}
