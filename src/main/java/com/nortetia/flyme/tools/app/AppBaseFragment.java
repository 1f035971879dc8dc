/*
 * Abstract preference fragment base for app screens that adds only a stored title on top of
 * PreferenceBaseFragment.
 */
package com.nortetia.flyme.tools.app;

import android.os.Bundle;

import com.nortetia.flyme.tools.base.PreferenceBaseFragment;

public abstract class AppBaseFragment extends PreferenceBaseFragment {

	private String title;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
