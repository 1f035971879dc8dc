/*
 * Lists the color resources of another installed app, named by the packageName extra, with each
 * color's current value and any replacement saved for it, on two tabs: every color, and only
 * replaced ones. Tab 0 builds colorItemCache once from the id-to-name pairs of loadColorNameCache,
 * which reads a disk cache or else scans the app's R$color class and then its resources.arsc; tab
 * 1 filters that cache. Tapping a row starts ColorReplaceActivity with request code 1, and its
 * result updates the cached item and refreshes tab 1. A switch in the action bar stores whether
 * replacement is on for the package.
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
import android.widget.TextView;

import arsc.parser.ArscParseException;
import arsc.parser.res.entry.ResourceEntry;
import arsc.parser.res.reader.ArscParser;

import com.nortetia.flyme.common.alphabet.ContactItem;
import com.nortetia.flyme.common.alphabet.IndexedAdapter;
import com.nortetia.flyme.common.utils.ColorUtils;
import com.nortetia.flyme.common.utils.FileUtils;
import com.nortetia.flyme.common.utils.StringUtils;
import com.nortetia.flyme.common.adapter.ViewHolder;
import com.nortetia.flyme.tools.R;
import com.nortetia.flyme.tools.base.TabBaseActivity;
import com.nortetia.flyme.tools.controls.CircleDrawable;
import com.nortetia.flyme.widget.ItemListFragment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class AppColorListActivity extends TabBaseActivity implements ItemListFragment.ItemProvider<AppColorListActivity.ColorItem>, ItemListFragment.ItemClickListener<AppColorListActivity.ColorItem>, ItemListFragment.AdapterFactory<AppColorListActivity.ColorItem> {
    private String appName;
    private String packageName;

    /**
     * Index 0 is the full list and index 1 the replaced list; getItems branches on these indexes.
     */
    private static String[] tabTitles = {"全部", "已替换"};
    /**
     * Fragments are kept by tab index so onActivityResult can refresh tab 1.
     */
    private SparseArray<ItemListFragment<ColorItem>> fragments = new SparseArray<>();
    /**
     * Keyed by resource name and null until tab 0 first loads; both tabs share these item objects,
     * so an edit made in onActivityResult reaches each list.
     */
    private ArrayMap<String, ColorItem> colorItemCache;

    /**
     * Per-package store mapping a color resource name to its replacement value.
     */
    private SharedPreferences colorReplacePrefs;

    @Override
    protected int getMoreLayoutId() {
        return R.layout.actionbar_switch;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        appName = intent.getStringExtra("appName");
        packageName = intent.getStringExtra("packageName");

        // Opened before super.onCreate, so it is ready for any work the base class starts from
        // there.
        colorReplacePrefs = getSharedPreferences(packageName + "_color_replace", FileUtils.fileMode);

        super.onCreate(savedInstanceState);
        setTitle(appName);
        getWindow().setUiOptions(ActivityInfo.UIOPTION_SPLIT_ACTION_BAR_WHEN_NARROW);
        ImageView switchView = (ImageView) findViewById(R.id.app_open);

        final SharedPreferences activePrefs = getSharedPreferences("app_color_list", FileUtils.fileMode);


        // Stored as an int, 1 for on and 0 for off; a package with no entry reads as off.
        boolean enabled = activePrefs.getInt(packageName, 0) == 1;
        // Level 10000 shows the on state and 0 the off state; the Boolean tag holds the current
        // state so the click handler can flip it without reading the prefs again.
        switchView.setImageLevel(enabled ? 10000 : 0);
        switchView.setTag(enabled);
        switchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean switchedValue = !(Boolean) v.getTag();
                v.setTag(switchedValue);
                ((ImageView) v).setImageLevel(switchedValue ? 10000 : 0);
                SharedPreferences.Editor editor = activePrefs.edit();
                editor.putInt(packageName, switchedValue ? 1 : 0);
                editor.apply();
            }
        });


    }

    @Override
    protected Fragment createFragment(int index) {
        // The activity itself supplies items, adapters and click handling for every tab, and each
        // fragment is recorded under its index.
        ItemListFragment<ColorItem> fragment = new ItemListFragment<>();
        fragment.setAdapterFactory(this);
        fragment.setItemClickListener(this);
        fragment.setItemProvider(this);
        fragments.put(index, fragment);
        return fragment;
    }

    @Override
    protected String[] getTabTitles() {
        return tabTitles;
    }

    @Override
    public List<ColorItem> getItems(int index) {
        List<ColorItem> items = new ArrayList<>();
        if (index == 0) {
            // Tab 0 scans the app only on its first load; later calls copy the cached items.
            if (colorItemCache == null) {
                colorItemCache = new ArrayMap<>();
                try {

                    // CONTEXT_INCLUDE_CODE gives a class loader for the app's code, which the
                    // loaders below use to reach its R$color class and its resources.arsc.
                    Context packageContext = createPackageContext(packageName, Context.CONTEXT_IGNORE_SECURITY | Context.CONTEXT_INCLUDE_CODE);
                    Resources appRes = getPackageManager().getResourcesForApplication(packageName);
                    // The version code goes into the disk cache header, so an app update forces a
                    // rescan.
                    PackageInfo packageInfo = getPackageManager().getPackageInfo(packageName, 0);
                    SparseArray<String> colorNames = loadColorNameCache(packageContext, packageInfo.versionCode);
                    if (colorNames != null && colorNames.size() > 0) {
                        for (int i = 0; i < colorNames.size(); i++) {
                            int id = colorNames.keyAt(i);
                            String colorName = colorNames.get(id, null);
                            if (colorName != null) {
                                try {

                                    // Reads the app's own current value for this id; a color whose
                                    // lookup throws is skipped and left out of the cache.
                                    String oldValue = ColorUtils.colorToHex(appRes.getColor(id));
                                    // Null when no replacement is saved under this name.
                                    String newValue = colorReplacePrefs.getString(colorName, null);
                                    ColorItem colorItem = new ColorItem(colorName, oldValue, newValue);
                                    items.add(colorItem);
                                    colorItemCache.put(colorName, colorItem);

                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                    }
                } catch (PackageManager.NameNotFoundException e) {
                    // A missing package leaves the cache empty but non-null, so tab 0 stays empty
                    // and is not scanned again.
                    e.printStackTrace();
                    e.printStackTrace();
                }
            } else {
                for (ColorItem colorItem : colorItemCache.values()) {
                    items.add(colorItem);
                }
            }
        } else {
            // Tab 1 only filters what tab 0 loaded; while the cache is still null it gets an empty
            // list.
            if (colorItemCache != null) {
                for (ColorItem colorItem : colorItemCache.values()) {
                    // Only colors with a non-empty replacement count as replaced.
                    if (StringUtils.isNotEmpty(colorItem.newValue))
                        items.add(colorItem);
                }
            }
        }

        return items;
    }

    /**
     * 从resources.arsc中读取color的id与name的关系
     */
    protected void loadColorsFromArsc(Context packageContext, SparseArray<String> nameCache) {
        // Maps each resource id of type "color" to the entry's name. Any failure leaves nameCache
        // with whatever was added before it.
        InputStream arscStream = null;
        try {
            // Read from the root of the app's package through its class loader.
            arscStream = packageContext.getClassLoader().getResourceAsStream("resources.arsc");
            for (ResourceEntry entry : ArscParser.parse(arscStream, true, true).getPackages().getEntries()) {
                String type = entry.getType().getName();
                // Only entries of type color are kept, keyed by their resource id.
                if (type.equals("color")) {
                    nameCache.put(entry.getResId().id, entry.getName());
                }
            }

        } catch (ArscParseException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            // Closed in finally so the stream is released whether parsing succeeded or threw.
            try {
                if (arscStream != null) arscStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the one onItemClick uses for ColorReplaceActivity.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                // The result carries the resource name and the new value; only a name already in
                // the cache is updated, and the item is changed in place so both tabs see it.
                String colorName = data.getStringExtra("resName");
                String newValue = data.getStringExtra("newValue");
                if (StringUtils.isNotEmpty(colorName) && colorItemCache.containsKey(colorName)) {
                    ColorItem colorItem = colorItemCache.get(colorName);
                    colorItem.newValue = newValue;
                }
                // Only tab 1 needs a refresh because its membership depends on newValue; it is
                // skipped if that tab was never created.
                if (fragments.get(1) != null) {
                    fragments.get(1).refresh();
                }
            }
        }
    }

    /**
     * Returns the id-to-name map for the app's colors, from disk when the header matches or else
     * by scanning, and rewrites the disk cache after a scan that found colors.
     */
    protected SparseArray<String> loadColorNameCache(Context packageContext, int versionCode) {
        File packageDir = FileUtils.getPackageDataFile(packageName);
        if (!packageDir.exists()) {
            packageDir.mkdirs();
        }
        File cacheFile = new File(packageDir, "res_color_cache.dat");
        // Build.DISPLAY is paired with the version code in the header, so a system build change
        // also invalidates the cache.
        String build = Build.DISPLAY;
        SparseArray<String> nameCache = new SparseArray<>();
        if (cacheFile.exists()) {
            //寻找缓存
            List<String> cacheLines = FileUtils.readLines(cacheFile);
            if (cacheLines != null && cacheLines.size() > 0) {
                // The first line must equal the current header, e.g. "<build>|42" for version code
                // 42; any mismatch falls through to a fresh scan and an overwrite.
                if ((build + "|" + versionCode).equals(cacheLines.get(0))) {
                    for (int i = 1; i < cacheLines.size(); i++) {
                        String line = cacheLines.get(i);
                        // Each later line is "id,name", e.g. "123,accent" gives id 123 and name
                        // "accent"; splitting at the first comma keeps any further commas in the
                        // name.
                        int splitIdx = line.indexOf(",");
                        int id = StringUtils.parseIntOrDefault(line.substring(0, splitIdx), 0);
                        // An id that fails to parse becomes 0 and its line is skipped.
                        if (id != 0) {
                            String name = cacheLines.get(i).substring(splitIdx + 1);
                            nameCache.put(id, name);
                        }
                    }
                    // A matching header is trusted even if no lines follow it.
                    return nameCache;
                }
            }
        }
        // R$color is tried first, and resources.arsc is read only when reflection found nothing.
        loadColorsFromR(packageContext, nameCache);
        //R$color中没有读到时, 从arsc查找
        if (nameCache.size() == 0) {
            loadColorsFromArsc(packageContext, nameCache);

        }
        // Only a non-empty result is written, so an app with no colors found is scanned again on
        // every load.
        if (nameCache.size() > 0) {
            //写入缓存
            String[] cacheLines = new String[nameCache.size() + 1];
            cacheLines[0] = build + "|" + versionCode;
            for (int i = 0; i < nameCache.size(); i++) {
                int id = nameCache.keyAt(i);
                cacheLines[i + 1] = id + "," + nameCache.get(id);
            }
            FileUtils.writeArrayLines(cacheFile, cacheLines);
        }
        return nameCache;

    }

    @Override
    public IndexedAdapter<ColorItem> createAdapter(List<ColorItem> items, int idx) {
        // Both tabs use the same adapter type; the index is not used.
        return new ColorListAdapter(this, items);
    }

    /**
     * 从应用的R$color中读取color的name与id的关系
     */
    protected void loadColorsFromR(Context packageContext, SparseArray<String> nameCache) {

        try {
            // The nested class is named in the binary form Outer$Inner, which loadClass requires.
            String className = packageName + ".R$color";

            Class<?> rClass = packageContext.getClassLoader().loadClass(className);
            // The instance is only passed to getInt; every public int field of R$color becomes a
            // pair of field value as id and field name as color name.
            Object rInstance = rClass.newInstance();
            for (Field field : rClass.getFields()) {
                // Fields of other types, such as arrays, are skipped.
                if (field.getType().equals(int.class)) {
                    int id = field.getInt(rInstance);
                    String name = field.getName();
                    nameCache.put(id, name);
                }
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (Throwable e) {
            // Any failure leaves the pairs added so far; the caller falls back to resources.arsc
            // only if none were added.
            e.printStackTrace();
        }
    }


    @Override
    public void onItemClick(ColorItem item, AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent();
        intent.setClass(AppColorListActivity.this, ColorReplaceActivity.class);
        intent.putExtra("packageName", packageName);
        // resName is the key onActivityResult uses to find this item again.
        intent.putExtra("resName", item.resName);
        intent.putExtra("oldValue", item.oldValue);
        intent.putExtra("newValue", item.newValue);
        startActivityForResult(intent, 1);
    }


    /**
     * One color row: resource name, current value as hex text, and saved replacement, which is
     * null or empty when none is set.
     */
    public static class ColorItem extends ContactItem {
        public String resName;
        private String oldValue;
        private String newValue;

        public ColorItem(String resName, String oldValue, String newValue) {
            this.resName = resName;
            this.oldValue = oldValue;
            this.newValue = newValue;
            // The base item's name joins resource name and value, e.g. "accent" with value V gives
            // "accent,V".
            setName(resName + "," + oldValue);
        }


    }

    /**
     * Binds a color row: a circle of the current color, its value and resource name, and a second
     * circle for the replacement.
     */
    static class ColorListAdapter extends IndexedAdapter<ColorItem> {

        public ColorListAdapter(Context context, List<ColorItem> list) {
            super(context, list, R.layout.color_item);
        }

        @Override
        protected void bindView(ViewHolder holder, ColorItem item) {
            ImageView colorView = (ImageView) holder.findView(R.id.old_color);

            TextView oldValueView = (TextView) holder.findView(R.id.color_name);
            TextView resName = (TextView) holder.findView(R.id.res_name);
            // parseColorSafe is given 0 as the fallback color.
            colorView.setImageDrawable(new CircleDrawable(ColorUtils.parseColorSafe(item.oldValue, 0)));
            oldValueView.setText(item.oldValue);
            resName.setText(item.resName);
            ImageView newColorView = (ImageView) holder.findView(R.id.new_color);

            // Visibility is set in both branches so the row's look depends only on this item; with
            // no replacement the second circle takes no space.
            if (StringUtils.isNotEmpty(item.newValue)) {
                newColorView.setVisibility(View.VISIBLE);
                newColorView.setImageDrawable(new CircleDrawable(ColorUtils.parseColorSafe(item.newValue, 0)));
            } else {
                newColorView.setVisibility(View.GONE);
            }

        }
    }
}
