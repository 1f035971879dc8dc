package com.meizu.flyme.launcher;

import android.content.ComponentName;
import android.content.Intent;

/** Test stand-in for the launcher's shortcut data: its text names the app's component. */
public class ItemInfo {
    ComponentName component;

    public ItemInfo(ComponentName component) {
        this.component = component;
    }

    @Override
    public String toString() {
        return new Intent().setComponent(component).toString();
    }
}
