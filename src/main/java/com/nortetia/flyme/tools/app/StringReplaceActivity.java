/*
 * Edits the replacement text for one string resource of another package. The screen shows the
 * resource name, the original text and the current replacement. Save stores the edited text under
 * the resource name in the package's _string_replace prefs, the same file AppStringListActivity
 * reads. It then returns the name and new value with RESULT_OK and closes.
 */
package com.nortetia.flyme.tools.app;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.nortetia.flyme.common.utils.FileUtils;
import com.nortetia.flyme.tools.R;
import com.nortetia.flyme.tools.base.BaseActivity;

public class StringReplaceActivity extends BaseActivity {
	private String resName;
	private String oldValue;
	private String newValue;
	private String packageName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.app_string_replace);
		setContentView(R.layout.string_replace);
		Intent intent = this.getIntent();
		resName = intent.getStringExtra("resName");
		oldValue = intent.getStringExtra("oldValue");
		newValue = intent.getStringExtra("newValue");
		// All four values come from the caller's extras; packageName picks the prefs file, so it
		// must be present.
		packageName = intent.getStringExtra("packageName");
		TextView tv = (TextView) this.findViewById(R.id.string_id);
		tv.setText(resName);
		((TextView) this.findViewById(R.id.string_old)).setText(oldValue);
		final TextView newView = (TextView) this.findViewById(R.id.string_new);
		newView.setText(newValue);
		Button saveButton = (Button) this.findViewById(R.id.save);
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CharSequence newString = newView.getText();
				Intent transfer = new Intent();
				transfer.putExtra("resName", resName);
				SharedPreferences prefs = getSharedPreferences(packageName + "_string_replace", FileUtils.fileMode);
				SharedPreferences.Editor editor = prefs.edit();
				// Empty text removes the saved replacement and leaves newValue out of the result,
				// so the list reads null and drops the entry from its replaced tab.
				if (newString != null && newString.length() > 0) {
					editor.putString(resName, newString.toString());
					transfer.putExtra("newValue", newString.toString());
				} else {
					editor.remove(resName);
				}
				// apply writes in the background, but the result intent already carries the value,
				// so the caller need not reread the prefs.
				editor.apply();
				setResult(Activity.RESULT_OK, transfer);
				finish();
			}
		});
	}

}
