/*
 * Binds an app row in the app_drop layout. It shows icon, label and package name as the plain app
 * rows do, plus a dropdown arrow and a value text taken from the app's tag.
 */
package com.nortetia.flyme.tools.app;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.widget.ImageView;
import android.widget.TextView;

import com.nortetia.flyme.common.alphabet.IndexedAdapter;
import com.nortetia.flyme.common.utils.DrawableLoader;
import com.nortetia.flyme.common.adapter.ViewHolder;
import com.nortetia.flyme.tools.R;

import java.util.List;

public class DropdownAppAdapter extends IndexedAdapter<AppInfo> {

	public DropdownAppAdapter(Context context, List<AppInfo> dataList) {
		super(context, dataList, R.layout.app_drop);
	}

	@Override
	protected void bindView(ViewHolder holder, AppInfo item) {
		ImageView iv = (ImageView) holder.findView(R.id.app_icon);
		TextView tv = (TextView) holder.findView(R.id.app_name);
		TextView pv = (TextView) holder.findView(R.id.packageName);
		iv.setImageDrawable(item.getIcon());
		tv.setText(item.getAppName());
		pv.setText(item.getPackageName());
		pv.setTextColor(item.isSystemApp()?Color.RED:Color.BLACK);
		iv = (ImageView) holder.findView(R.id.dropdown_ic);
		Resources r = holder.getConvertView().getResources();
		// The arrow drawable is looked up by name through the row's own resources.
		iv.setImageDrawable(DrawableLoader.getDrawable(r, "dropdown_ic_arrow_disabled_holo_light"));
		tv = (TextView) holder.findView(R.id.app_value);
		// The tag must be a CharSequence or null; null clears the value text, and any other type
		// fails the cast.
		tv.setText(item.getTag() == null?null:(CharSequence)item.getTag());
	}
}
