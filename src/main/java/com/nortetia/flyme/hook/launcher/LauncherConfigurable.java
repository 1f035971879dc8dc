package com.nortetia.flyme.hook.launcher;

/**
 * Receives the shared label state and badge registry declared in LauncherPackageHook.
 */
public interface LauncherConfigurable {
    void setTextColorConfig(LauncherPackageHook.LabelState labelState);

    void setBadgeCounter(LauncherPackageHook.BadgeRegistry badgeRegistry);
}
