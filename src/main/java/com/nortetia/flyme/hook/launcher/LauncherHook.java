/*
 * Hooks the launcher activity to control icon label colour, status bar icon colour, notification
 * badge counts and a long-press lock. It serves label and badge state to the icon hooks through
 * the LabelState and BadgeRegistry interfaces. installHooks reads the preferences once. Each
 * onCreate then computes the label settings, starts a background wallpaper sample, registers a
 * broadcast receiver and subscribes to configuration changes. refreshLabelSettings derives
 * labelColor from hideLabel, labelColorSetting, customColorSetting and the wallpaper-derived
 * defaultLabelColor, and the status bar hooks read the result.
 */
package com.nortetia.flyme.hook.launcher;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.ArrayMap;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.nortetia.flyme.common.base.WallpaperHelper;
import com.nortetia.flyme.common.utils.ColorUtils;
import com.nortetia.flyme.common.utils.ConstUtils;
import com.nortetia.flyme.common.utils.StatusBarUtils;
import com.nortetia.flyme.common.utils.StringUtils;
import com.nortetia.flyme.hook.notification.NotificationCounter;
import com.nortetia.flyme.tools.policy.ShareManager;
import com.nortetia.flyme.xposed.HookEntrance;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XSharedPreferences;
import de.robv.android.xposed.callbacks.XC_LoadPackage.LoadPackageParam;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import static de.robv.android.xposed.XposedHelpers.findAndHookMethod;

public class LauncherHook implements LauncherPackageHook.LabelState, LauncherPackageHook.BadgeRegistry, ShareManager.ConfigListener, HookEntrance.BarHookCallback {

	private boolean hideLabel;
	/**
	 * Maps each package to the last view registered for it. The references are weak, so the views
	 * can be collected and a lookup can yield a cleared reference.
	 */
	private ArrayMap<String, WeakReference<View>> badgeViews = new ArrayMap<String, WeakReference<View>>();
	/**
	 * Latest badge count per package. A full-list broadcast rebuilds the whole map, while a
	 * single-change broadcast updates one entry.
	 */
	private ArrayMap<String, Integer> badgeCounts = new ArrayMap<String, Integer>();
	private boolean labelColorEnabled;
	private int labelColor;
	/**
	 * Colour mode: "0" means off, "1" means wallpaper-derived, "-1" means custom, and a
	 * "#"-prefixed string means a hex colour. Any other value falls back to the last parsed
	 * hexColor.
	 */
	private String labelColorSetting;
	private NotificationReceiver receiver = null;
	private int hexColor = -1; // 十六进制颜色
	private int customColorSetting = -1; // 自定义颜色设置
	private int defaultLabelColor = -1; // 自动颜色
	/**
	 * Cleared by the repeated HOME press gesture and set back to true in onStop.
	 */
	private boolean longClickEnabled = true;    //长按桌面是否启用
    private boolean lockEnabled = true;         //桌面上锁设置
    private long lastNewIntentTime = 0; //上次点击HOME键的时间
    private int newIntentCount = 0;     //连续点击次数
	
	/**
	 * Handles the three actions registered in onCreate. A wallpaper change is acted on only when
	 * the receiving context is an Activity.
	 */
	public class NotificationReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(action.equals(Intent.ACTION_WALLPAPER_CHANGED)) {
				//壁纸发生变化，重新计算文字颜色
				if(context instanceof Activity) {
					refreshLabelSettings(context, true);
				}
			} else if(action.equals(NotificationCounter.ACTION_APP_COUNT_LIST)) {
				// The list broadcast replaces all counts, so packages missing from it drop to 0 in
				// getBadgeCount.
				badgeCounts.clear();
				ArrayList<String> appsNotify = intent.getStringArrayListExtra("appsNotify");
				if(appsNotify != null && appsNotify.size() > 0) {
					for(String item : appsNotify) {
						// Each entry has the form "package:count". An entry that does not split
						// into exactly two parts is skipped, and a non-numeric count becomes 0.
						// Example: "a.b:3" stores 3 for a.b.
						String[] parts = item.split(":");
						if(parts.length == 2) {
							badgeCounts.put(parts[0], StringUtils.parseIntOrDefault(parts[1], 0));
						}
					}
				}
			} else if(action.equals(NotificationCounter.ACTION_COUNT_CHANGED)) {
				String packageName = intent.getStringExtra("packageName");
				int num = intent.getIntExtra("number", 0);
				badgeCounts.put(packageName, num);
				// The count is stored whether or not a view is registered. Only a registered view
				// that is still alive is redrawn.
				if(badgeViews.containsKey(packageName)){
					WeakReference<View> refView = badgeViews.get(packageName);
					if (refView.get() != null) {
						// The count is already stored, so the redraw requested here reads the new
						// value.
						refView.get().getRootView().postInvalidate();
						refView.get().requestLayout();
						refView.get().postInvalidate();
					} else {
						Log.d("fuck", "textView is null");
					} 
				}
			}
		}

	}
	
	/**
	 * Applies the label colour to the status bar, but only for an Activity while the label colour
	 * is enabled. A labelColor of 0 (labels hidden) means the wallpaper-derived colour is used
	 * instead.
	 */
	private void refreshStatusBar(Context context) {
		if(context instanceof Activity && isLabelColorEnabled()) {
			View view = ((Activity) context).getWindow().getDecorView();
			view.postInvalidate();
			int color = labelColor == 0 ? defaultLabelColor : labelColor;
			StatusBarUtils.setStatusBarColorCompat(((Activity)context).getWindow(), color);
		}
	}
    /**
     * 重新计算绘制标签时所需的配置信息
     * @param wallpaper 是否需要重新计算壁纸颜色
     */
    private void refreshLabelSettings(Context context, boolean wallpaper) {
		// Only settings starting with "#" are re-parsed; otherwise the previous hexColor is
		// kept.
		if(labelColorSetting.startsWith("#")) {
			// With "#" the setting is parsed again on each refresh. An unparseable string falls
			// back to -1.
			hexColor = ColorUtils.parseColorSafe(labelColorSetting, -1);
		}
		// It is false only when labels are shown and the colour setting is "0"; hiding
		// labels makes it true.
		labelColorEnabled = (!hideLabel && "0".equals(labelColorSetting)) ? false : true;
		// Priority order: hidden labels give 0, "-1" gives the custom colour, "1" gives
		// defaultLabelColor, and anything else gives hexColor. Example: labels shown and setting
		// "1" before the first wallpaper sample yields -1.
		labelColor = -1;
		if(hideLabel) {
			labelColor = 0;
		} else if("-1".equals(labelColorSetting)) {
			labelColor = customColorSetting;
		} else if("1".equals(labelColorSetting)) {
			labelColor = defaultLabelColor;
		}else {
			labelColor = hexColor; 
		}
		// Only this path samples the wallpaper. The task calls back here with wallpaper false, so
		// it never starts another task.
		if(wallpaper) {
			try {
				new LabelColorTask().execute(context);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public boolean isLabelColorEnabled() {
		return labelColorEnabled;
	}

	@Override
	public int getLabelColor() {
		return labelColor;
	}
	/**
	 * A later registration for the same package replaces the earlier view, so only that newer view
	 * is redrawn on a count change.
	 */
	@Override
	public void registerBadgeView(String packageName, View view) {
		WeakReference<View> refView = new WeakReference<View>(view);
		badgeViews.put(packageName, refView);
	}

	@Override
	public int getBadgeCount(String packageName) {
		// Packages with no known count report 0.
		Integer number = badgeCounts.get(packageName);
		return number == null ? 0 : number;
	}

	@Override
	public String getTargetClassName() {
		return "com.meizu.flyme.launcher.Launcher";
	}

	/**
	 * Called by ShareManager once onCreate has subscribed this object. Each branch refreshes only
	 * when the value actually changed. Here the hide flag is the string "1", while installHooks
	 * reads it as a boolean.
	 */
	@Override
	public void onConfigChanged(Context context, String key, String newValue) {
		if(ConstUtils.LAUNCHER_LABEL_HIDE.equals(key)) {
			boolean hide = "1".equals(newValue);
			if(hideLabel != hide) {
				hideLabel = hide;
				refreshLabelSettings(context, false);
				refreshStatusBar(context);
			}
		} else if(ConstUtils.LAUNCHER_LABEL_COLOR.equals(key)) {
			// labelColorSetting is read in installHooks before this listener is registered, so it is
			// never null here.
			if(!labelColorSetting.equals(newValue)) {
				labelColorSetting = newValue;
				refreshLabelSettings(context, false);
				refreshStatusBar(context);
			}
		} else if(ConstUtils.LAUNCHER_LABEL_CUSTOM_COLOR.equals(key)) {
			int color = ColorUtils.parseColorSafe(newValue, -1);
			// The label state is always recomputed. The status bar changes only while the colour
			// mode is "-1", because only that mode uses the custom colour.
			if(customColorSetting != color) {
				customColorSetting = color;
				refreshLabelSettings(context, false);
				if(labelColorSetting.equals("-1")) {
					refreshStatusBar(context);
				}
			}
		} else if(ConstUtils.LAUNCHER_LOCK.equals(key)) {
			lockEnabled = "1".equals(newValue);
		}
	}

	@Override
	public void installHooks(Class<?> activityClass, LoadPackageParam lpparam, SharedPreferences proxyPref, Resources modRes) {
		// These values are read once. Later changes reach this object only through
		// onConfigChanged.
		hideLabel = proxyPref.getBoolean(ConstUtils.LAUNCHER_LABEL_HIDE, false);
		labelColorSetting = proxyPref.getString(ConstUtils.LAUNCHER_LABEL_COLOR, "0");
		lockEnabled = proxyPref.getBoolean(ConstUtils.LAUNCHER_LOCK, false);
		customColorSetting = ColorUtils.parseColorSafe(proxyPref.getString(ConstUtils.LAUNCHER_LABEL_CUSTOM_COLOR, null), -1);
		findAndHookMethod(activityClass, "onCreate", Bundle.class, new XC_MethodHook() {

			@Override
			protected void afterHookedMethod(MethodHookParam param) throws Throwable {
				Activity activity = (Activity) param.thisObject;
				refreshLabelSettings(activity, true);
				
				// A new receiver is registered on every onCreate; the field keeps only the latest
				// one, which onDestroy unregisters.
				receiver = new NotificationReceiver();
				IntentFilter filter = new IntentFilter();
				filter.addAction(Intent.ACTION_WALLPAPER_CHANGED);
				filter.addAction(NotificationCounter.ACTION_COUNT_CHANGED);
				filter.addAction(NotificationCounter.ACTION_APP_COUNT_LIST);
				activity.registerReceiver(receiver, filter);
				
				ShareManager.getInstance(activity).addListener(LauncherHook.this);
				
			}
			
		});
		
		//替换壁纸，重新计算颜色
		findAndHookMethod(activityClass, "onResume", new AutoWallpaperHook((XSharedPreferences) proxyPref));
		
		//强制状态栏字体颜色
		findAndHookMethod(Activity.class, "setStatusBarDarkIcon", boolean.class, new XC_MethodHook() {

			// While the label colour is enabled, the stock call is skipped and the status bar gets
			// the label colour directly, or the wallpaper-derived one while labels are hidden (0).
			protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
				if(isLabelColorEnabled()) {
					Activity activity = (Activity)param.thisObject;
					StatusBarUtils.setStatusBarColorCompat(activity.getWindow(), labelColor == 0 ? defaultLabelColor : labelColor);
					// Setting a result in the before-hook skips the original method, so the label
					// colour stays on the status bar.
					param.setResult(null);
				}
			}
			
		});
		
		findAndHookMethod(Activity.class, "setStatusBarDarkIcon", int.class, new XC_MethodHook() {

			protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
				if(isLabelColorEnabled()) {
					// The int overload still runs, but with the label colour (the wallpaper-derived
					// one while labels are hidden) in place of the caller's value.
					param.args[0] = labelColor == 0 ? defaultLabelColor : labelColor;
				}
			}
			
		});
		
		// 拦截长按事件
		findAndHookMethod(activityClass, "onLongClick", View.class, new XC_MethodHook() {

			protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
				// While the lock holds and the gesture has not lifted it, the launcher's handler
				// is skipped and false is returned.
				if(longClickEnabled && lockEnabled){
					param.setResult(false);
				}
			}
		});
		
		// 连续点击HOME键5次临时解锁长按，onStop时恢复
		findAndHookMethod(activityClass, "onNewIntent", Intent.class, new XC_MethodHook() {

			@Override
			protected void afterHookedMethod(MethodHookParam param) throws Throwable {
				// Each press within 300 ms of the previous one adds one, and any longer gap resets
				// the count to 0. Five quick gaps in a row reach a multiple of 5, which resets the
				// count and, if the lock is active, lifts it until onStop.
				if (System.currentTimeMillis() - lastNewIntentTime < 300) {
					newIntentCount++;
					if (newIntentCount % 5 == 0) {
						newIntentCount = 0;
						if (longClickEnabled && lockEnabled) {
							longClickEnabled = false;
							Toast.makeText((Context)param.thisObject, "桌面已经解锁", Toast.LENGTH_LONG).show();
						}
					}
				} else {
					newIntentCount = 0;
				}
				// The timestamp is updated on every press, so the window is measured between
				// consecutive presses rather than from the first one.
				lastNewIntentTime = System.currentTimeMillis();
			}
		});
		
		findAndHookMethod(activityClass, "onStop", new XC_MethodHook() {
			
			@Override
			protected void afterHookedMethod(MethodHookParam param) throws Throwable {
				longClickEnabled = true;
			}
		});
		
		findAndHookMethod(activityClass, "onDestroy", new XC_MethodHook() {
			
			@Override
			protected void afterHookedMethod(MethodHookParam param) throws Throwable {
				// A recreated launcher registers its own receiver; the destroyed one's is released.
				((Activity)param.thisObject).unregisterReceiver(receiver);
			}
		});
		
		
	}
	
	/**
	 * Samples the wallpaper off the main thread and stores black or white in defaultLabelColor. It
	 * then passes the decor view to onProgressUpdate, which runs on the main thread and reapplies
	 * the label and status bar colours.
	 */
	class LabelColorTask extends AsyncTask<Context, View, String> {

		@Override
		protected String doInBackground(Context... params) {
			try {
				Bitmap wallpaper = WallpaperHelper.getWallpaperBitmap(params[0]);
				//计算壁纸顶部区域的平均颜色
				defaultLabelColor= ColorUtils.averageColor(wallpaper, 0, 0, wallpaper.getWidth(), 75);
				// An average within the tolerance of white gives black, and any other average
				// gives white.
				defaultLabelColor= ColorUtils.isWhiteWithinTolerance(defaultLabelColor, 75) ? Color.BLACK : Color.WHITE;
				View decorView = null;
				if(params[0] instanceof Activity) {
					decorView = ((Activity)params[0]).getWindow().getDecorView();
					// Only an Activity context sends a view. With no view, applyLabelColor
					// receives an empty array and does nothing, so the new colour is used at the
					// next refresh.
					this.publishProgress(new View[] { decorView });
				} else {
					this.publishProgress();
				}
			} catch (Throwable e) {
				// If fetching or sampling throws, no progress is published and the colours are not
				// reapplied.
				e.printStackTrace();
			} 
			return null;
		}
		

		@Override
		protected void onProgressUpdate(View... values) {
			applyLabelColor(values);
		}

		protected void applyLabelColor(View... values) {
			if(values != null && values.length > 0) {
				View view = values[0];
				// Passing false picks up the new defaultLabelColor without starting another task.
				refreshLabelSettings(view.getContext(), false);
				refreshStatusBar(view.getContext());
			}
		}
	}


	
}
