/*
 * Edits the replacement color for one resource of another package. The screen shows the resource
 * name and the old and new values, each drawn in its own color. A picker starts on the new value,
 * else the old one, else black. Picking writes the color's hex text into the new-value view. Save
 * stores that text under the resource name in the package's _color_replace prefs, or removes the
 * key when the text is empty, and returns the name and value with RESULT_OK.
 */
package com.nortetia.flyme.tools.app;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.nortetia.flyme.common.utils.ColorUtils;
import com.nortetia.flyme.common.utils.FileUtils;
import com.nortetia.flyme.tools.R;
import com.nortetia.flyme.tools.base.BaseActivity;
import com.nortetia.flyme.widget.ColorPickerView;

public class ColorReplaceActivity extends BaseActivity {
	private String resName;
	private String oldValue;
	private String newValue;
	private String packageName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.app_color_replace);
		setContentView(R.layout.color_replace);
		Intent intent = this.getIntent();
		resName = intent.getStringExtra("resName");
		oldValue = intent.getStringExtra("oldValue");
		newValue = intent.getStringExtra("newValue");
		packageName = intent.getStringExtra("packageName");
		TextView tv = (TextView) this.findViewById(R.id.string_id);
		tv.setText(resName);
		final TextView old = (TextView) this.findViewById(R.id.string_old);
		old.setText(oldValue);
		// Text that doesn't parse as a color keeps the view's default text color.
		old.setTextColor(ColorUtils.parseColorSafe(oldValue, old.getTextColors().getDefaultColor()));
		final TextView newView = (TextView) this.findViewById(R.id.string_new);
		newView.setText(newValue);
		// Falls back to the old view's default color, so an unparsable or empty new value looks
		// like plain text.
		newView.setTextColor(ColorUtils.parseColorSafe(newValue, old.getTextColors().getDefaultColor()));
		Button saveButton = (Button) this.findViewById(R.id.save);
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CharSequence newString = newView.getText();
				Intent transfer = new Intent();
				transfer.putExtra("resName", resName);
				SharedPreferences prefs = getSharedPreferences(packageName + "_color_replace", FileUtils.fileMode);
				SharedPreferences.Editor editor = prefs.edit();
				// Empty text deletes the saved replacement and leaves newValue out of the result,
				// so the caller reads null.
				if (newString != null && newString.length() > 0) {
					editor.putString(resName, newString.toString());
					transfer.putExtra("newValue", newString.toString());
				} else {
					editor.remove(resName);
				}
				editor.apply();
				setResult(Activity.RESULT_OK, transfer);
				finish();
			}
		});
		
		final ColorPickerView picker = (ColorPickerView) this.findViewById(R.id.color_pick);
		// E.g. a null new value with old value "#ff0000" starts the picker on red.
		picker.setColor(ColorUtils.parseColorSafe(newValue, ColorUtils.parseColorSafe(oldValue, Color.BLACK)));
		picker.setOnColorChangedListener(new ColorPickerView.OnColorChangedListener() {
			@Override
			public void onColorChanged(int color) {
				newView.setText(ColorUtils.colorToHex(color));
				newView.setTextColor(color);
			}
		});
	}

}
