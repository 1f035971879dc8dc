/*
 * Shows the app's about page and offers a self-update. onCreate loads a bundled HTML page, sets
 * the about text from the cloud config (falling back to a string resource) and asks UpdateChecker
 * to load the config, registering this activity as its listener. When onUpdateAvailable delivers a
 * non-empty APK name, the update button is enabled. A click then downloads that APK into the
 * external "update" folder, shows progress on the button and passes the finished file to the
 * installer. Separately, single taps are counted through a gesture detector fed by onTouchEvent.
 */
package com.nortetia.flyme.tools;

import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.Call;
import com.nortetia.flyme.common.utils.AppSignatureUtils;
import com.nortetia.flyme.common.utils.FileUtils;
import com.nortetia.flyme.common.utils.PackageUtils;
import com.nortetia.flyme.common.utils.StringUtils;
import com.nortetia.flyme.okhttp.DownloadUtils;
import com.nortetia.flyme.okhttp.callback.ResponseCallback;
import com.nortetia.flyme.tools.base.BaseActivity;
import com.nortetia.flyme.tools.play.LicenseManager;
import com.nortetia.flyme.tools.policy.UpdateChecker;

import java.io.File;

public class AboutActivity extends BaseActivity implements UpdateChecker.UpdateListener {

	private Button updateButton;
	/**
	 * Never reset, so only the exact fifth tap acts; taps six and later raise the count past 5 and
	 * do nothing.
	 */
	private int tapCount = 0;
	private GestureDetector gestureDetector;
	/**
	 * Stays null until onUpdateAvailable runs, so clicks before then fall through the emptiness
	 * check and do nothing.
	 */
	private String apkName;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_app);
		WebView webView = (WebView) findViewById(R.id.about_web);
		webView.loadUrl("file:///android_asset/about_app.html");
		TextView aboutTextView = (TextView) findViewById(R.id.about_app);
		aboutTextView.setText(UpdateChecker.getConfigOrDefault("about_app", getString(R.string.about_app)));
		gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				tapCount += 1;
				if (tapCount == 5) {
					// On the fifth tap, the stored license is cleared and the buy message shown
					// only when this account check passes.
					if (AppSignatureUtils.isMeizuAccountValid(AboutActivity.this)) {
						LicenseManager licenseManager = new LicenseManager(AboutActivity.this);
						licenseManager.clearLicense();
						Toast.makeText(AboutActivity.this, R.string.please_buy_app, Toast.LENGTH_LONG).show();
					}
				}
				return true;
			}
		});
		updateButton = (Button) findViewById(R.id.app_update);
		updateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (StringUtils.isNotEmpty(apkName)) {
					// Disabled for the whole download so repeated clicks cannot start parallel
					// downloads; only the failure path enables it again.
					updateButton.setEnabled(false);
					String downloadUrl = UpdateChecker.getUpdateUrl(apkName);
					final String updateDir = FileUtils.getExternalAppDir("update", false).getAbsolutePath();
					DownloadUtils.download(downloadUrl, new File(updateDir, apkName), new ResponseCallback<Object>() {

						@Override
						public void onProgress(float percent) {
							// percent is a fraction of 0 to 1, so 0.42 becomes "42%" after the
							// cast truncates 42.0.
							String text = getString(R.string.downloaded) + String.valueOf((int) (percent * 100f)) + "%";
							updateButton.setText(text);
							// Drawable levels run from 0 to 10000, so 0.42 maps to 4200 and fills
							// the background in step with the text.
							updateButton.getBackground().setLevel((int) (percent * 10000));
						}

						@Override
						public void onFailure(Call call, Exception e) {
							Toast.makeText(AboutActivity.this, R.string.down_app_error, Toast.LENGTH_LONG).show();
							updateButton.setText(R.string.app_update);
							updateButton.setEnabled(true);
						}

						@Override
						public void onSuccess(Object body) {
							updateButton.setText(R.string.app_update);
							// Rebuilds the same path the download was written to, new
							// File(updateDir, apkName), as a string for the installer.
							String updateFilePath = updateDir + "/" + apkName;
							PackageUtils.installApk(AboutActivity.this, updateFilePath);
						}
					});
				}
			}
		});
		// The checker reports back through onUpdateAvailable, which needs updateButton, so the
		// button is looked up above before loading starts.
		UpdateChecker checker = new UpdateChecker(this);
		checker.setListener(this);
		checker.loadConfigFromCloud(true, true);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Feeds the detector first so the tap counter sees every touch, while the return value
		// still comes from the default handling.
		gestureDetector.onTouchEvent(ev);
		return super.onTouchEvent(ev);
	}

	@Override
	public void onUpdateAvailable(int versionCode, String apkName) {
		// Stored even when empty; the click handler checks it again, so an empty name leaves
		// downloads off.
		this.apkName = apkName;
		if (StringUtils.isNotEmpty(this.apkName)) {
			updateButton.setEnabled(true);
			updateButton.setText(R.string.app_update);
		}
	}
}
