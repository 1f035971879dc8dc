/*
 * Lists the non-empty string resources of another installed package and lets the user pick one to
 * replace. On its first call for tab 0, getItems asks loadStringCache for a map of resource ids to
 * names. That map comes from a versioned cache file, else from the package's R$string class by
 * reflection, else from its resources.arsc. Each id is then resolved through the package's
 * Resources and paired with any saved replacement. A click opens StringReplaceActivity, and its
 * result updates the shared entry and refreshes tab 1.
 */
package com.nortetia.flyme.tools.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.ArrayMap;
import android.util.SparseArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import arsc.parser.ArscParseException;
import arsc.parser.res.entry.ResourceEntry;
import arsc.parser.res.reader.ArscParser;

import com.nortetia.flyme.common.alphabet.ContactItem;
import com.nortetia.flyme.common.alphabet.IndexedAdapter;
import com.nortetia.flyme.common.utils.FileUtils;
import com.nortetia.flyme.common.utils.StringUtils;
import com.nortetia.flyme.tools.R;
import com.nortetia.flyme.tools.base.TabBaseActivity;
import com.nortetia.flyme.widget.ItemListFragment;
import com.nortetia.flyme.widget.ItemListFragment.AdapterFactory;
import com.nortetia.flyme.widget.ItemListFragment.ItemClickListener;
import com.nortetia.flyme.widget.ItemListFragment.ItemProvider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Two tabs: tab 0 lists every non-empty string of the target package, and tab 1 lists only those
 * with a saved replacement. Both tabs read the same StringEntry objects in stringEntryCache, so an
 * edit shows in both.
 */
public class AppStringListActivity extends TabBaseActivity implements ItemProvider<AppStringListActivity.StringEntry>,
		ItemClickListener<AppStringListActivity.StringEntry>, AdapterFactory<AppStringListActivity.StringEntry> {
	/**
	 * One string resource: its original text, the saved replacement or null, and the resource
	 * entry name, which doubles as the preference key.
	 */
	public static class StringEntry extends ContactItem {
		private String oldValue;
		private String newValue;
		public String resName;

		public void setOldValue(String oldValue) {
			this.oldValue = oldValue;
		    // Setting the text also sets the inherited name, so the entry is indexed by its
		    // original text rather than by its resource name.
		    this.setName(this.oldValue);
		}
	}

	/**
	 * Index 0 is all strings and index 1 the replaced ones, matching the positions that getItems
	 * and onActivityResult check.
	 */
	private static String[] tabTitles = new String[]{"全部","已替换"};
	/**
	 * Filled in createFragment so that onActivityResult can reach tab 1's fragment.
	 */
	private SparseArray<ItemListFragment<StringEntry>> fragments = new SparseArray<ItemListFragment<StringEntry>>();
	private SharedPreferences replacePrefs;
	/**
	 * Null until tab 0 first loads, then keyed by resource name.
	 */
	private ArrayMap<String, StringEntry> stringEntryCache;

	private String packageName;

	@Override
	protected int getMoreLayoutId() {
		return R.layout.actionbar_switch;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 is the one onItemClick uses to start StringReplaceActivity.
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			String resName = data.getStringExtra("resName");
			// Null when the user cleared the field, which also clears the entry's replacement
			// here.
			String newValue = data.getStringExtra("newValue");
			if (StringUtils.isNotEmpty(resName)) {
				// Only loaded entries are updated; StringReplaceActivity has already written the
				// preference itself.
				if (stringEntryCache.containsKey(resName)) {
					StringEntry entry = stringEntryCache.get(resName);
					entry.newValue = newValue;
				}
			}
			// Tab 1 is refreshed because whether an entry belongs there depends on newValue, which
			// just changed.
			if (fragments.get(1) != null) {
				fragments.get(1).refresh();
			}
		}
	}

	@Override
	public List<StringEntry> getItems(int position) {
		List<StringEntry> ret = new ArrayList<StringEntry>();
		if (position == 0) {
			if (stringEntryCache == null) {
				stringEntryCache = new ArrayMap<String, StringEntry>();
				try {
					// A package context with its code included gives a class loader that can load
					// the target's R$string class and read its resources.arsc.
					Context otherContext = createPackageContext(this.packageName, Context.CONTEXT_IGNORE_SECURITY | Context.CONTEXT_INCLUDE_CODE);
					Resources otherResources = getPackageManager().getResourcesForApplication(this.packageName);
					PackageInfo pi = getPackageManager().getPackageInfo(this.packageName, 0);
					// The version code goes into the cache header, so an app update invalidates
					// the cached id list.
					int versionCode = pi.versionCode;
					SparseArray<String> stringCache = this.loadStringCache(otherContext, versionCode);
					if (stringCache != null && stringCache.size() > 0) {
						for (int i = 0; i < stringCache.size(); i++) {
							int resId = stringCache.keyAt(i);
							String resName = stringCache.get(resId, null);
							try {
								if (resName != null) {
									StringEntry entry = new StringEntry();
									// An id that no longer resolves throws, and the catch below
									// skips it, so one bad id doesn't stop the loop.
									String oldValue = otherResources.getString(resId);
									// Empty strings are left out of both the list and the cache,
									// so tab 1 never shows them either.
									if (StringUtils.isNotEmpty(oldValue)) {
										entry.setOldValue(oldValue);
										entry.resName = resName;
										// Null when no replacement has been saved under this
										// resource name.
										entry.newValue = replacePrefs.getString(entry.resName, null);
										ret.add(entry);
										stringEntryCache.put(resName, entry);
									}
								}
							} catch (Throwable e) {
								e.printStackTrace();
							}
						}
					}
				} catch (PackageManager.NameNotFoundException e) {
					// The cache stays an empty map, so later calls take the reuse branch and
					// return no entries instead of retrying.
					e.printStackTrace();
					e.printStackTrace();
				}
			} else {
				// Later calls reuse the cached entries without touching the package again; edits
				// made since are already on them.
				for (StringEntry entry : this.stringEntryCache.values()) {
					ret.add(entry);
				}
			}
		} else {
			// Tab 1 only filters the cache, so it stays empty until tab 0 has loaded it.
			if (stringEntryCache != null) {
				for (StringEntry entry : this.stringEntryCache.values()) {
					if (StringUtils.isNotEmpty(entry.newValue)) {
						ret.add(entry);
					}
				}
			}
		}
	    return ret;
	}

	@Override
	protected String[] getTabTitles() {
		return tabTitles;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Intent intent = this.getIntent();
		String appName = intent.getStringExtra("appName");
		this.packageName = intent.getStringExtra("packageName");
		// Replacements live in a per-package file, e.g. "com.example.app_string_replace", keyed by
		// resource name; StringReplaceActivity writes the same file.
		this.replacePrefs = getSharedPreferences(this.packageName + "_string_replace", FileUtils.fileMode);
		// packageName and replacePrefs are set before the base onCreate, so both are ready for any
		// item loading the base setup starts.
		super.onCreate(savedInstanceState);
		setTitle(appName);
		getWindow().setUiOptions(ActivityInfo.UIOPTION_SPLIT_ACTION_BAR_WHEN_NARROW);
		// The action-bar switch keeps a per-package on (1) or off (0) flag in the app_string_list
		// prefs, and mirrors its current state in the view tag.
		final ImageView iv = (ImageView)this.findViewById(R.id.app_open);
		final SharedPreferences prefs = getSharedPreferences("app_string_list", FileUtils.fileMode);
		boolean open = prefs.getInt(this.packageName, 0) == 1;
		// Drawable level 10000 shows the on state and 0 the off state.
		iv.setImageLevel(open?10000:0);
		iv.setTag(open);
		iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flips the Boolean set in the tag above, so the tag must be set before any click.
				boolean enabled = !(Boolean)v.getTag();
				v.setTag(enabled);
				((ImageView) v).setImageLevel(enabled?10000:0);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt(packageName, enabled?1:0);
				editor.apply();
			}
		});
	}

	@Override
	protected Fragment createFragment(int position) {
		ItemListFragment<StringEntry> fragment = new ItemListFragment<StringEntry>();
		fragment.setItemClickListener(this);
		fragment.setAdapterFactory(this);
		fragment.setItemProvider(this);
		// This activity serves as item provider, click handler and adapter factory for every tab.
		fragments.put(position, fragment);
		return fragment;
	}

	// Fallback when no R$string class is available: read string entries from resources.arsc
	protected void readArscStrings(Context appContext, SparseArray<String> stringCache) {
		InputStream inputStream = null;
		try {
			inputStream = appContext.getClassLoader().getResourceAsStream("resources.arsc");
			for (ResourceEntry entry : ArscParser.parse(inputStream, true, true).getPackages().getEntries()) {
				// Only entries of type string are kept, keyed by their numeric resource id.
				if (entry.getType().getName().equals("string")) {
					stringCache.put(entry.getResId().id, entry.getName());
				}
			}
		} catch (ArscParseException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Throwable e) {
			// Any failure is logged, and whatever was added before it stays in the cache.
			e.printStackTrace();
		} finally {
			try {
				// The stream is closed in finally whether or not parsing succeeded.
				if (inputStream != null) inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns a map of resource ids to entry names for the target package, stored in a cache file
	 * under the package's data folder. A non-empty fresh result is written back with a header
	 * line.
	 */
	protected SparseArray<String> loadStringCache(Context appContext, int versionCode) {
		File appDataFile = com.nortetia.flyme.common.utils.FileUtils.getPackageDataFile(this.packageName);
		if (!appDataFile.exists()) {
			appDataFile.mkdirs();
		}
		File cacheFile = new File(appDataFile, "res_string_cache.dat");
		// The system build id is part of the header, so a firmware change also forces a reload.
		String release = Build.DISPLAY;
		SparseArray<String> stringCache = new SparseArray<String>();
		if (cacheFile.exists()) {
			List<String> list = com.nortetia.flyme.common.utils.FileUtils.readLines(cacheFile);
			int start = 0;
			// The first line records the build and app version the cache was written for
			if (list != null && list.size() > 0) {
				// E.g. build display "X1" with version 42 gives "X1|42"; any mismatch falls
				// through to a fresh load.
				String cacheHeader = (release + "|" + versionCode);
				if (cacheHeader.equals(list.get(start))) {
					for (int i = start + 1; i < list.size(); i++) {
						int commaPos = list.get(i).indexOf(",");
						// Each line is "id,name", e.g. "2131034112,app_name"; an id that parses to
						// 0 is skipped.
						int resId = StringUtils.parseIntOrDefault(list.get(i).substring(0, commaPos), 0);
						if (resId != 0) {
							stringCache.put(resId, list.get(i).substring(commaPos+1));
						}
					}
					// A matching header returns here, even with no entries, without touching the
					// package.
					return stringCache;
				}
			}
		}
		loadRStringFields(appContext, stringCache);
		// The arsc is read only when reflection found nothing.
		if (stringCache.size() == 0) {
			readArscStrings(appContext, stringCache);
		}
		// An empty result is not written, so the next call tries both sources again.
		if (stringCache.size() > 0) {
			String[] lines = new String[stringCache.size() + 1];
			lines[0] = release + "|" + versionCode;
			for (int i = 0; i < stringCache.size(); i++) {
				int resId = stringCache.keyAt(i);
				String resName = stringCache.get(resId);
				lines[i+1] = resId + "," + resName;
			}
			com.nortetia.flyme.common.utils.FileUtils.writeArrayLines(cacheFile, lines);
		}
		return stringCache;
	}

	@Override
	public IndexedAdapter<StringEntry> createAdapter(List<StringEntry> items, int tab) {
		// Both tabs share the same plain one-line row layout; the tab index is not used.
		return new IndexedAdapter<StringEntry>(this, items, android.R.layout.simple_list_item_1);
	}

	/**
	 * Fills the cache by reflection: each int field of the target's R$string gives its value as
	 * the resource id and its field name as the entry name.
	 */
	protected void loadRStringFields(Context appContext, SparseArray<String> stringCache) {
		try {
			String rString = packageName + ".R$string";
			Class<?> rClass = appContext.getClassLoader().loadClass(rString);
			Object rInstance = rClass.newInstance();
			Field[] fields = rClass.getFields();
			for (Field field: fields) {
				if (!field.getType().equals(Integer.TYPE)) {
					continue;
				}
				int id = field.getInt(rInstance);
				stringCache.put(id, field.getName());
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (Throwable e) {
			// Any failure keeps what was added so far; loadStringCache falls back to the arsc only
			// if the map is still empty.
			e.printStackTrace();
		}
	}

	@Override
	public void onItemClick(StringEntry item, AdapterView<?> l, View v,
			int position, long id) {
		Intent intent = new Intent();
		intent.setClass(this, StringReplaceActivity.class);
		intent.putExtra("packageName", this.packageName);
		intent.putExtra("resName", item.resName);
		intent.putExtra("oldValue", item.oldValue);
		intent.putExtra("newValue", item.newValue);
		// Request code 1 routes the result to onActivityResult; the current newValue is passed so
		// the editor starts from it.
		this.startActivityForResult(intent, 1);
	}
}
