/*
 * Shows the install guide in a WebView, loading a page whose address UpdateChecker builds from a
 * relative path, with overview-width layout, zoom allowed and smaller text.
 */
package com.nortetia.flyme.tools;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.nortetia.flyme.tools.base.BaseActivity;
import com.nortetia.flyme.tools.policy.UpdateChecker;

public class CourseActivity extends BaseActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.tab_course);
		setContentView(R.layout.app_course);
		WebView webView = (WebView) findViewById(R.id.webview);
		WebSettings settings = webView.getSettings();
		// Starts the page zoomed out to fit its full width, and zoom support lets the user enlarge
		// it again.
		settings.setLoadWithOverviewMode(true);
		settings.setSupportZoom(true);
		settings.setTextSize(WebSettings.TextSize.SMALLER);
		webView.loadUrl(UpdateChecker.getDownloadUrl("install/index.html"));
	}
}
