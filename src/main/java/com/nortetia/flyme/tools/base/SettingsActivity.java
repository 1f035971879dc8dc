/*
 * Acts as one activity class behind several launch targets: the nested empty subclasses give each
 * settings screen its own component name, and createFragment reads that name back to decide which
 * preference fragment to build. onCreate lets the base class run first and replaces the title only
 * when the launching intent carries a title extra.
 */
package com.nortetia.flyme.tools.base;

import android.os.Bundle;

import com.nortetia.flyme.tools.animation.AnimationScaleFragment;
import com.nortetia.flyme.tools.framework.FrameworkSettingFragment;
import com.nortetia.flyme.tools.key.KeySettingsFragment;
import com.nortetia.flyme.tools.launcher.LauncherSettingsFragment;
import com.nortetia.flyme.tools.machine.BuildInfoFragment;
import com.nortetia.flyme.tools.notification.NotificationSettingsFragment;

/**
 * Hosts the settings screens. A main grid cell starts the activity its url names, with the cell's
 * title; the intent's component, one of the nested names, picks the screen.
 */
public class SettingsActivity extends BaseSettingActivity {
    /**
     * These subclasses hold no code; only their simple names matter, because createFragment
     * compares the text after '$' with string cases, so renaming one needs its case renamed too.
     */
    public static class Framework extends SettingsActivity {
    }

    public static class Key extends SettingsActivity {
    }

    public static class Launcher extends SettingsActivity {
    }

    public static class Build extends SettingsActivity {
    }

    public static class Notification extends SettingsActivity {
    }

    public static class Animation extends SettingsActivity {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = getIntent().getStringExtra("title");
        if (title != null) {
            setTitle(title);
        }
    }

    @Override
    protected PreferenceBaseFragment createFragment(Bundle savedInstanceState) {
        String className = getIntent().getComponent().getClassName();
        // For a component ending in SettingsActivity$Key the text after '$' is Key, which gives
        // KeySettingsFragment.
        switch (className.substring(className.indexOf('$') + 1)) {
            case "Framework":
                return new FrameworkSettingFragment();
            case "Key":
                return new KeySettingsFragment();
            case "Launcher":
                return new LauncherSettingsFragment();
            case "Build":
                return new BuildInfoFragment();
            case "Notification":
                return new NotificationSettingsFragment();
            case "Animation":
                return new AnimationScaleFragment();
            // Launched as SettingsActivity itself, indexOf gives -1 and substring(0) is the full
            // class name, which matches no case and ends here.
            default:
                return null;
        }
    }
}
