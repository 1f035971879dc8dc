/*
 * m ignores its component and returns false for every value, null included.
 */
package com.meizu.flyme.launcher;

import android.content.ComponentName;

/** Test stand-in for the obfuscated app filter: m tells whether an app is left out. */
public class b {
    public boolean m(ComponentName component) {
        return false;
    }
}
