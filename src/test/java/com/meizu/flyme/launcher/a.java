/*
 * The public constructor keeps only rows, columns and hotseat out of its nine arguments. The
 * package-private constructor ignores all of its arguments, which leaves the three fields at 0.
 */
package com.meizu.flyme.launcher;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;

/** Test stand-in for the obfuscated grid profile (rows, columns, hotseat count). */
public class a {
    public float rows, columns, hotseat;

    public a(String name, float minWidth, float minHeight, float rows, float columns, float iconSize,
             float textSize, float hotseat, float hotseatIconSize) {
        this.rows = rows;
        this.columns = columns;
        this.hotseat = hotseat;
    }

    a(Context context, ArrayList<a> profiles, float width, float height, int w, int h, int aw, int ah,
      Resources res) {
    }
}
