package com.meizu.flyme.launcher;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;

/** Test stand-in for the obfuscated grid profile class, known only by its two constructors. */
public class GridProfile {
    GridProfile(String name, float minWidth, float minHeight, float rows, float columns, float iconSize,
                float iconTextSize, float hotseatCount, float hotseatIconSize) {
    }

    GridProfile(Context context, ArrayList<?> profiles, float width, float height, int w, int h, int x, int y,
                Resources res) {
    }
}
