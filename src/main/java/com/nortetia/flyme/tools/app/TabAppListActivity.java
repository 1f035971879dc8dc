/*
 * Shows apps in two tabs and opens a detail activity for the tapped one. Tab 0 builds an
 * AppListFragment with argument 1 and tab 1 with argument 2. A tap passes the package name, label
 * and system flag to the target class. That class is named by the launching intent's action under
 * this app's package. AppSettingActivity is used when the action is empty or the class doesn't
 * load.
 */
package com.nortetia.flyme.tools.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;

import com.nortetia.flyme.common.alphabet.ContactItem;
import com.nortetia.flyme.common.utils.StringUtils;
import com.nortetia.flyme.tools.base.TabBaseActivity;
import com.nortetia.flyme.widget.AppListFragment;
import com.nortetia.flyme.widget.ItemListFragment.ItemClickListener;

public class TabAppListActivity extends TabBaseActivity implements ItemClickListener<ContactItem> {
	private String[] tabTitles = { "已安装", "系统" };
	private Class<?> targetActivity;

	// The intent action names the activity class to open, relative to this package
	private void resolveTargetActivity() {
		Intent intent = getIntent();
		String action = intent.getAction();
		if (StringUtils.isNotEmpty(action)) {
			// E.g. action "app.FooActivity" resolves to this app's package name followed by
			// ".app.FooActivity".
			String activity = this.getPackageName() + "." + action;
			try {
				targetActivity = Class.forName(activity);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		if (targetActivity == null) {
			targetActivity = AppSettingActivity.class;
		}
	}

	@Override
	protected int getMoreLayoutId() {
		return 0;
	}

	@Override
	protected String[] getTabTitles() {
		return tabTitles;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Resolved after the base onCreate, so getTargetActivity returns null until then.
		resolveTargetActivity();
	}

	@Override
	protected Fragment createFragment(int position) {
		AppListFragment fragment = AppListFragment.newInstance(position == 0 ? 1 : 2);
		fragment.setItemClickListener(this);
		return fragment;
	}

	@Override
	public void onItemClick(ContactItem item, AdapterView<?> l, View v,
			int position, long id) {
		// Items from these fragments are cast to AppInfo, so any other ContactItem fails here.
		openAppDetail((AppInfo) item, l, v, position, id);	
	}

	public void openAppDetail(AppInfo item, AdapterView<?> l, View v, int position, long id) {
		String packageName = item.getPackageName();
		String appName = item.getAppName();
		Intent intent = new Intent();
		intent.setClass(this, getTargetActivity());
		intent.putExtra("packageName", packageName);
		intent.putExtra("appName", appName);
		intent.putExtra("isSysApp", item.isSystemApp());
		startActivity(intent);
	}

	/**
	 * Being protected, this can be overridden by subclasses to choose the target themselves.
	 */
	protected Class<?> getTargetActivity() {
		return targetActivity;
	}
}
