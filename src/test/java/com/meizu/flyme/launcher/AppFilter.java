package com.meizu.flyme.launcher;

import android.content.ComponentName;

/** Test stand-in for the obfuscated class that decides which apps the launcher leaves out. */
public class AppFilter {
    public boolean m(ComponentName component) {
        return false;
    }
}
