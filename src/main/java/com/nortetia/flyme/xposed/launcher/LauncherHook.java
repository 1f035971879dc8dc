/*
 * Hooks a launcher Activity class through Xposed to recolour status bar icons from a label-colour
 * setting, keep per-package badge counts, and block long presses while a lock is armed. initHooks
 * reads the saved settings and installs the hooks. The onCreate hook computes the colours, starts
 * ColorTask to sample the wallpaper, registers NotificationReceiver and subscribes to setting
 * changes that arrive through onLabelChanged. The label fields feed updateLabelColor, which sets
 * iconTintEnabled and iconColor for the setStatusBarDarkIcon hooks and the public getters.
 * initHooks must run first, because later calls dereference labelColor.
 */
package com.nortetia.flyme.xposed.launcher;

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
import android.view.Window;
import android.widget.Toast;

import com.nortetia.flyme.common.wallpaper.WallpaperUtils;
import com.nortetia.flyme.common.utils.ColorUtils;
import com.nortetia.flyme.common.utils.ConstUtils;
import com.nortetia.flyme.common.utils.NumberUtils;
import com.nortetia.flyme.common.utils.StatusBarUtils;
import com.nortetia.flyme.tools.policy.ShareManager;
import com.nortetia.flyme.xposed.HookEntrance;
import com.nortetia.flyme.xposed.broadcast.ActionConsts;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XSharedPreferences;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * 桌面Hook
 */
public class LauncherHook implements ShareManager.ShareListener, HookEntrance.HookTarget, LauncherCallbacks.BadgeListener, LauncherCallbacks.ColorListener
{
	// 桌面显示
	private ArrayMap<String, WeakReference<View>> viewRefs = new ArrayMap<>();
	/**
	 * Maps a package name to the badge count from the last broadcast; getBadgeCount reads a
	 * missing package as 0.
	 */
	private ArrayMap<String, Integer> appBadgeCounts = new ArrayMap<>();
	/**
	 * Created again on each launcher onCreate and passed to unregisterReceiver in onDestroy.
	 */
	private NotificationReceiver receiver = null;

	private boolean labelHidden;
	private String labelColor;
	private boolean iconTintEnabled;
	/**
	 * A value of 0 means labels are hidden; the status bar code then uses wallpaperTextColor in
	 * its place.
	 */
	private int iconColor; // 图标的字体颜色
	/**
	 * -1 is 0xFFFFFFFF, the same int as Color.WHITE, so these defaults draw as opaque white until
	 * a real colour is set.
	 */
	private int hexColor = -1; // 十六进制颜色
	private int customColor = -1; // 自定义颜色
	/**
	 * Written only by ColorTask, and always either Color.BLACK or Color.WHITE.
	 */
	private int wallpaperTextColor = -1; // 壁纸相反颜色

	@Override
	public String getLauncherClassName()
	{
		return "com.meizu.flyme.launcher.Launcher";
	}

	/**
	 * Each label branch acts only when the value differs from the stored one, so repeating a
	 * setting causes no redraw; the lock key only updates the flag.
	 */
	@Override
	public void onLabelChanged(Context mContext, String key, String value)
	{
		if (ConstUtils.LAUNCHER_LABEL_HIDE.equals(key))
		{
			boolean newValue = "1".equals(value);
			if (labelHidden != newValue)
			{
				labelHidden = newValue;
				updateLabelColor(mContext, false);
				refreshStatusBar(mContext);
			}
		}
		else if (ConstUtils.LAUNCHER_LABEL_COLOR.equals(key))
		{
			if (!labelColor.equals(value))
			{
				labelColor = value;
				updateLabelColor(mContext, false);
				refreshStatusBar(mContext);
			}
		}
		else if (ConstUtils.LAUNCHER_LABEL_CUSTOM_COLOR.equals(key))
		{
			// Unparseable text falls back to white, matching the default in initHooks.
			int newValue = ColorUtils.parseColor(value, Color.WHITE);
			if (customColor != newValue)
			{
				customColor = newValue;
				updateLabelColor(mContext, false);

				// 仅自定义颜色才刷新状态栏，其他颜色不用刷新状态栏
				if (labelColor.equals("-1"))
				{
					refreshStatusBar(mContext);
				}
			}
		}
		else if (ConstUtils.LAUNCHER_LOCK.equals(key))
		{
			lockEnabled = "1".equals(value);
		}
	}

	/**
	 * Does nothing unless given an Activity with tinting on; an iconColor of 0 (hidden labels) is
	 * replaced by the wallpaper-derived colour.
	 */
	private void refreshStatusBar(Context mContext)
	{
		if (mContext instanceof Activity)
		{
			if (isIconTintEnabled())
			{
				View decorView = ((Activity) mContext).getWindow().getDecorView();
				decorView.postInvalidate(); // 主动刷新DecorView

				int iconColor1 = iconColor == 0 ? wallpaperTextColor : iconColor;
				StatusBarUtils.setStatusBarIconColor(((Activity) mContext).getWindow(), iconColor1);
			}
		}
	}

	/**
	 * Derives iconColor from the label settings in priority order: hidden wins, then "-1" custom,
	 * then "1" wallpaper, and anything else takes hexColor. For example, labelColor "1" that is
	 * not hidden sets tinting on and iconColor to wallpaperTextColor, while "0" that is not hidden
	 * turns tinting off.
	 */
	private void updateLabelColor(Context mContext, boolean refreshStatusBar)
	{
		// hexColor changes only for "#" values, so other settings leave the last parsed hex colour
		// in place.
		if (labelColor.startsWith("#"))
		{
			hexColor = ColorUtils.parseColor(labelColor, -1);
		}

		/*
		  颜色值：0：不修改
				 -1：自定义颜色
				 1：根据壁纸智能取反
				 #开头：指定颜色
		 */
		iconTintEnabled = labelHidden || !"0".equals(labelColor);
		iconColor = Color.WHITE;
		if (labelHidden)
		{
			iconColor = 0;
		}
		else if ("-1".equals(labelColor))
		{
			iconColor = customColor;
		}
		else if ("1".equals(labelColor))
		{
			iconColor = wallpaperTextColor;
		}
		else
		{
			iconColor = hexColor;
		}

		// ColorTask calls back here with false, so sampling the wallpaper does not start another
		// sampling task.
		if (refreshStatusBar)
		{
			// 异步获取壁纸，然后触发DecorView修改状态栏颜色
			try
			{
				new ColorTask().execute(new Context[]{mContext});
			}
			catch (Throwable e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Settings are read before any hook is installed, so labelColor is non-null before a hook or
	 * listener can use it.
	 */
	@Override
	public void initHooks(Class<?> clazz, final XC_LoadPackage.LoadPackageParam lpparam, SharedPreferences prefs, Resources resources)
	{
		labelHidden = prefs.getBoolean(ConstUtils.LAUNCHER_LABEL_HIDE, false);
		labelColor = prefs.getString(ConstUtils.LAUNCHER_LABEL_COLOR, "0");
		lockEnabled = prefs.getBoolean(ConstUtils.LAUNCHER_LOCK, false);
		customColor = ColorUtils.parseColor(prefs.getString(ConstUtils.LAUNCHER_LABEL_CUSTOM_COLOR, null), Color.WHITE);
		XposedHelpers.findAndHookMethod(clazz, "onCreate", Bundle.class, new XC_MethodHook()
		{
			@Override
			protected void afterHookedMethod(MethodHookParam param) throws Throwable
			{
				Activity activity = (Activity) param.thisObject;
				updateLabelColor(activity, true);

				receiver = new NotificationReceiver();
				IntentFilter filter = new IntentFilter();
				filter.addAction(Intent.ACTION_WALLPAPER_CHANGED);
				filter.addAction(ActionConsts.ACTION_NOTIFY_COUNT);
				filter.addAction(ActionConsts.ACTION_NOTIFY_ALL);
				activity.registerReceiver(receiver, filter);

				ShareManager shareManager = ShareManager.getInstance(activity);
				shareManager.addListener(LauncherHook.this);
			}
		});
		// This cast requires the prefs passed in to be an XSharedPreferences.
		XposedHelpers.findAndHookMethod(clazz, "onResume", new LauncherResumeHook((XSharedPreferences) prefs));

		// Hook Activity修改状态栏的处理
		XposedHelpers.findAndHookMethod(Activity.class, "setStatusBarDarkIcon", boolean.class, new XC_MethodHook()
		{
			@Override
			protected void beforeHookedMethod(MethodHookParam param) throws Throwable
			{
				// This hook is on Activity itself, so it affects every Activity in the process;
				// while tinting is on, the chosen colour is applied and setResult(null) skips the
				// original method.
				if (isIconTintEnabled())
				{
					// 屏蔽目标进程的Window修改状态栏图标颜色的方法
					StatusBarUtils.setStatusBarIconColor(((Activity) param.thisObject).getWindow(), iconColor == 0 ? wallpaperTextColor : iconColor);
					param.setResult(null);
				}
			}
		});
		XposedHelpers.findAndHookMethod(Activity.class, "setStatusBarDarkIcon", int.class, new XC_MethodHook()
		{
			@Override
			protected void beforeHookedMethod(MethodHookParam param) throws Throwable
			{
				// The int overload still runs, but with its colour argument swapped.
				if (isIconTintEnabled())
				{
					// 替换状态栏图标颜色参数
					param.args[0] = iconColor == 0 ? wallpaperTextColor : iconColor;
				}
			}
		});

		XposedHelpers.findAndHookMethod(clazz, "onLongClick", View.class, new XC_MethodHook()
		{
			@Override
			protected void beforeHookedMethod(MethodHookParam param) throws Throwable
			{
				// While unlocked and lockEnabled are both true, the launcher's own handler is
				// skipped and the long press reports false.
				if (unlocked && lockEnabled)
				{
					param.setResult(false);
				}
			}
		});
		XposedHelpers.findAndHookMethod(clazz, "onNewIntent", Intent.class, new XC_MethodHook()
		{
			@Override
			protected void afterHookedMethod(MethodHookParam param) throws Throwable
			{
				// Counts onNewIntent calls that arrive within 300 ms of the previous one. A first
				// call after a long gap resets the count to 0, then five quick follow-ups reach 5,
				// so six rapid calls clear unlocked and show the toast.
				if (System.currentTimeMillis() - lastClickTime < 300)
				{
					clickCount++;
					if (clickCount % 5 == 0)
					{
						clickCount = 0;
						if (unlocked && lockEnabled)
						{
							unlocked = false;
							Toast.makeText((Context) param.thisObject, "桌面已经解锁", Toast.LENGTH_LONG).show();
						}
					}
				}
				else
				{
					clickCount = 0;
				}
				lastClickTime = System.currentTimeMillis();
			}
		});
		XposedHelpers.findAndHookMethod(clazz, "onStop", new XC_MethodHook()
		{
			@Override
			protected void afterHookedMethod(MethodHookParam param) throws Throwable
			{
				// Leaving the launcher sets unlocked back to true, which re-arms the long-press
				// block.
				unlocked = true;
			}
		});
		XposedHelpers.findAndHookMethod(clazz, "onDestroy", new XC_MethodHook()
		{
			@Override
			protected void afterHookedMethod(MethodHookParam param) throws Throwable
			{
				// A recreated launcher registers its own receiver; the destroyed one's is released.
				((Activity) param.thisObject).unregisterReceiver(receiver);
			}
		});
	}

	@Override
	public void registerView(String packageName, View view)
	{
		// A weak reference lets the view be collected; a later call for the same package replaces
		// the earlier entry.
		WeakReference viewRef = new WeakReference(view);
		viewRefs.put(packageName, viewRef);
	}

	@Override
	public int getBadgeCount(String packageName)
	{
		Integer val = appBadgeCounts.get(packageName);
		return val == null ? 0 : val;
	}

	@Override
	public boolean isIconTintEnabled()
	{
		return iconTintEnabled;
	}

	@Override
	public int getIconColor()
	{
		return iconColor;
	}

	/**
	 * The background step samples the wallpaper, and publishProgress hands the decor view to the
	 * UI thread, where labels and the status bar are updated.
	 */
	class ColorTask extends AsyncTask
	{
		@Override
		protected Object doInBackground(Object[] params)
		{
			return computeColor((Context[]) params);
		}

		@Override
		protected void onProgressUpdate(Object[] values)
		{
			applyToView((View[]) values);
		}

		protected String computeColor(Context... contexts)
		{
			try
			{
				// 计算颜色
				Bitmap bitmap = WallpaperUtils.getWallpaperBitmap(contexts[0]);
				// 取壁纸顶部区域的颜色，判断暗亮程度
				wallpaperTextColor = ColorUtils.getRegionColor(bitmap, 0, 0, bitmap.getWidth(), 75);
				// Samples the top 75 pixel rows across the full width; a colour that
				// ColorUtils.isLightColor rates light at 75 gets black text, otherwise white.
				wallpaperTextColor = ColorUtils.isLightColor(wallpaperTextColor, 75) ? Color.BLACK : Color.WHITE;

				// 前台任务，刷新界面
				if (contexts[0] instanceof Activity)
				{
					// 只针对Activity处理
					Window window = ((Activity) contexts[0]).getWindow();
					View decorView = window.getDecorView();
					publishProgress(new View[]{decorView});
				}
				else
				{
					// An empty array makes applyToView do nothing, so a non-Activity context only
					// stores the new colour.
					publishProgress(new View[0]);
				}
			}
			catch (Throwable e)
			{
				e.printStackTrace();
			}
			// The result is unused; all output goes through publishProgress and the shared field.
			return null;
		}

		protected void applyToView(View... views)
		{
			// Runs on the UI thread, so the views can be touched directly here.
			if (views != null && views.length > 0)
			{
				View decorView = views[0];
				Context mContext = decorView.getContext();
				// 更新桌面字体颜色
				updateLabelColor(mContext, false);

				// 刷新状态栏图标颜色
				refreshStatusBar(mContext);
			}
		}
	}

	private boolean unlocked = true; // 桌面并没有解锁
	private boolean lockEnabled = true;
	private long lastClickTime = 0;
	private int clickCount = 0;

	/**
	 * 桌面广播监听
	 */
	public class NotificationReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_WALLPAPER_CHANGED))
			{
				if (context instanceof Activity)
				{
					// 修改桌面字体颜色
					updateLabelColor(context, true);
				}
			}
			else if (action.equals(ActionConsts.ACTION_NOTIFY_ALL))
			{
				// A full update replaces the whole map. Each entry is "package:count", for example
				// "com.example:3"; an entry that does not split into exactly two parts on ":" is
				// skipped.
				appBadgeCounts.clear();
				ArrayList<String> appsNotify = intent.getStringArrayListExtra("appsNotify");
				if (appsNotify != null && appsNotify.size() > 0)
				{
					for (String data : appsNotify)
					{
						String[] split = data.split(":");
						if (split.length == 2)
							appBadgeCounts.put(split[0], NumberUtils.parseInt(split[1], 0));
					}
				}
			}
			else if (action.equals(ActionConsts.ACTION_NOTIFY_COUNT))
			{
				String packageName = intent.getStringExtra("packageName");
				int count = intent.getIntExtra("number", 0);
				// The count is stored even when no view is registered for the package. A
				// registered, still-live view and its root are invalidated and laid out again so
				// they redraw.
				appBadgeCounts.put(packageName, count);
				if (viewRefs.containsKey(packageName))
				{
					WeakReference<View> viewRef = viewRefs.get(packageName);
					if (viewRef.get() != null)
					{
						viewRef.get().getRootView().postInvalidate();
						viewRef.get().requestLayout();
						viewRef.get().postInvalidate();
					}
					else
					{
						Log.d("fuck", "textView is null");
					}
				}
			}
		}
	}
}
