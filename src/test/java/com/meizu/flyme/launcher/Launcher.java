/*
 * An Activity whose lifecycle overrides only call through to Activity, so the stock lifecycle runs
 * unchanged. onLongClick ignores its view and always returns true.
 */
package com.meizu.flyme.launcher;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/** Test stand-in for the launcher's home activity. */
public class Launcher extends Activity {
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override protected void onResume() {
        super.onResume();
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override protected void onStop() {
        super.onStop();
    }

    public boolean onLongClick(View view) {
        return true;
    }
}
