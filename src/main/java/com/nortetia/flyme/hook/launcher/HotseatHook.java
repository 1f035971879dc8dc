/*
 * Restyles the launcher's hotseat after it inflates, but only when the hotseat-label preference is
 * on and the hide-label preference is off. Both preferences are read once, when the hook is
 * installed. If the check fails, no hook is installed, so a later change applies only on the next
 * package load. The after-hook finds the child view with id "layout" in the launcher package. It
 * halves that view's bottom margin, raises its top margin by 7 dp, and turns off hotseat mode on
 * the view's first child.
 */
package com.nortetia.flyme.hook.launcher;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.nortetia.flyme.common.utils.ConstUtils;
import com.nortetia.flyme.common.utils.DensityUtils;
import com.nortetia.flyme.xposed.HookEntrance;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage.LoadPackageParam;

public class HotseatHook implements HookEntrance.BarHookCallback {
	
	@Override
	public String getTargetClassName() {
		return LauncherPackageHook.launcherPackageName + ".Hotseat";
	}

	@Override
	public void installHooks(Class<?> hotseatClass, LoadPackageParam lpparam, SharedPreferences proxyPref, Resources modRes) {
		//Hotseat是否显示标签
		boolean showLabelInHotseat = proxyPref.getBoolean(ConstUtils.LAUNCHER_HOTSEAT_SHOW_LABEL, false);
		boolean hideLabel = proxyPref.getBoolean(ConstUtils.LAUNCHER_LABEL_HIDE, false);
		if(hideLabel || !showLabelInHotseat) {
			return;
		}

		XposedHelpers.findAndHookMethod(hotseatClass, "onFinishInflate",new XC_MethodHook() {

			protected void afterHookedMethod(MethodHookParam param) throws Throwable {
				ViewGroup hotseat = (ViewGroup) param.thisObject;
				Context context = hotseat.getContext();
				Resources res = hotseat.getResources();
				int id = res.getIdentifier("layout", "id", LauncherPackageHook.launcherPackageName);
				ViewGroup layout = (ViewGroup) hotseat.findViewById(id);
				// The cast assumes the view sits in a FrameLayout. The margins below are edited on
				// this same params object, and setLayoutParams then reapplies it so the change
				// triggers a layout pass. Example: a bottom margin of 41 px becomes 20 px, because
				// the division is integer.
				FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) layout.getLayoutParams();
				//重设Hotseat父容器的边距
				//距离底部为原来的一半
				params.bottomMargin /= 2;
				//上边稍微上移
				params.topMargin -= DensityUtils.dpToPx(context, 7);
				layout.setLayoutParams(params);
				
				//取消子布局的Hotseat模式
				XposedHelpers.callMethod(layout.getChildAt(0), "setIsHotseat", false);
			}
		});
		
	}
}
