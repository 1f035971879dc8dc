/*
 * Binds app rows that each carry a switch. The checked state is kept on each AppInfo's tag, set to
 * 1 when checked and null otherwise. Every change is reported to an AppCheckListener. Each switch
 * finds its item through its own view tag.
 */
package com.nortetia.flyme.tools.app;

import android.content.Context;
import android.graphics.Color;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.nortetia.flyme.common.alphabet.IndexedAdapter;
import com.nortetia.flyme.common.adapter.ViewHolder;
import com.nortetia.flyme.tools.R;

import java.util.List;

public class SwitchAppAdapter extends IndexedAdapter<AppInfo> implements CompoundButton.OnCheckedChangeListener {
	private AppCheckListener listener = null;
	private boolean locked = false;
	public interface AppCheckListener {
		void onAppChecked(AppInfo item, boolean checked);
	}

	public SwitchAppAdapter(Context context, List<AppInfo> dataList, AppCheckListener listener, boolean locked) {
		super(context, dataList, R.layout.app_switch);
		this.listener = listener;
		this.locked = locked;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// With no listener the item tag is not updated either, so checks are not kept across
		// rebinds.
		if (listener != null) {
			AppInfo item = (AppInfo) buttonView.getTag();
			item.setTag(isChecked?Integer.valueOf(1):null);
			listener.onAppChecked(item, isChecked);
		}
	}

	@Override
	protected void bindView(ViewHolder holder, AppInfo item) {
		ImageView iv = (ImageView) holder.findView(R.id.app_icon);
		TextView tv = (TextView) holder.findView(R.id.app_name);
		Switch sw = (Switch) holder.findView(R.id.select);
		// The listener is attached before setChecked, so setChecked below fires onCheckedChanged
		// whenever it changes the state.
		sw.setOnCheckedChangeListener(this);
		// Set before setChecked, so that callback reads this row's item rather than the one the
		// view showed before.
		sw.setTag(item);
		sw.setChecked(item.getTag() != null);
		sw.setFocusable(!this.locked);
		TextView pv = (TextView) holder.findView(R.id.packageName);
		iv.setImageDrawable(item.getIcon());
		tv.setText(item.getAppName());
		pv.setText(item.getPackageName());
		pv.setTextColor(item.isSystemApp()?Color.RED:Color.BLACK);
	}
}
