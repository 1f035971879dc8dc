package com.meizu.flyme.launcher;

import android.app.Activity;
import android.os.Bundle;

/** Test stand-in for the Flyme launcher's home activity. */
public class Launcher extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
