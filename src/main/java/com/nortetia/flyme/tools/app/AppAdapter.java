/*
 * Binds one installed app per row of the app_item layout, filling the icon, label and package name
 * views. The IndexedAdapter base hands bindView each row's holder and item.
 */
package com.nortetia.flyme.tools.app;

import android.content.Context;
import android.graphics.Color;
import android.widget.ImageView;
import android.widget.TextView;

import com.nortetia.flyme.common.alphabet.IndexedAdapter;
import com.nortetia.flyme.common.adapter.ViewHolder;
import com.nortetia.flyme.tools.R;

import java.util.List;

public class AppAdapter extends IndexedAdapter<AppInfo> {

	public AppAdapter(Context context, List<AppInfo> dataList) {
		super(context, dataList, R.layout.app_item);
	}

	@Override
	protected void bindView(ViewHolder holder, AppInfo item) {
		ImageView iv = (ImageView) holder.findView(R.id.app_icon);
		TextView tv = (TextView) holder.findView(R.id.app_name);
		TextView pv = (TextView) holder.findView(R.id.packageName);
		iv.setImageDrawable(item.getIcon());
		tv.setText(item.getAppName());
		pv.setText(item.getPackageName());
		// System apps get their package name in red and user apps in black, so the two kinds stand
		// apart in a mixed list.
		pv.setTextColor(item.isSystemApp()?Color.RED:Color.BLACK);
	}
}
