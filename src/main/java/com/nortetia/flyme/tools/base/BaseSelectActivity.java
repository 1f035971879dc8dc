/*
 * Shows a grid of image items that the user picks from, and stores the chosen key in
 * SharedPreferences. The items come from two sources: files in a local folder and entries in a
 * remote JSON index. setupLayout reads the configuration from Intent extras. loadItems is then
 * called twice, once in the background to list local files and once to start the remote fetch.
 * Each load sets its own done flag and calls mergeItems, which under a lock waits for both flags
 * and then rebuilds the shared list. Subclasses build items through createItem and parseItem and
 * fill the folder through prepareLocalDir. Selecting an item needs isPurchased; otherwise only a
 * toast appears.
 */
package com.nortetia.flyme.tools.base;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.ArrayMap;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nortetia.flyme.common.adapter.ViewHolder;
import com.nortetia.flyme.common.alphabet.FileFilters;
import com.nortetia.flyme.common.utils.FileUtils;
import com.nortetia.flyme.common.utils.NetworkUtils;
import com.nortetia.flyme.common.utils.StringUtils;
import com.nortetia.flyme.okhttp.DownloadUtils;
import com.nortetia.flyme.okhttp.callback.ResponseCallback;
import com.nortetia.flyme.tools.R;
import com.nortetia.flyme.tools.controls.IconPreference;
import com.nortetia.flyme.tools.policy.UpdateChecker;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseSelectActivity<T extends BaseSelectActivity.SelectItem> extends LoadingListActivity{

    protected String indexUrl;
    protected String prefKey;
    /**
     * After loadSelectedKey this holds the stored key with the extension appended, as a file name.
     * After a click it holds the item key as clicked.
     */
    protected String selectedKey;
    protected SharedPreferences prefs;
    protected File cacheDir;
    protected String extension;
    protected String folderName;
    /**
     * When true, the merged list starts with an item that has a null key and stands for "nothing
     * chosen".
     */
    protected Boolean addDefaultItem = false;
    protected boolean copyOnSelect = false;

    private List<T> remoteItems = new ArrayList<T>();
    private List<T> localItems = new ArrayList<T>();
    /**
     * Each flag is cleared when its load starts and set when it ends. mergeItems does nothing
     * until both are set.
     */
    private boolean remoteLoaded = false;
    private boolean localLoaded = false;
    private Context context;

    protected enum DownloadState
    {
        UNKNOWN, UnDownload, DownloadIng, Downloaded
    }

    /**
     * position must equal the item's index in the adapter list, because refreshItem is called with
     * it. state decides whether the progress view or the select mark is shown.
     */
    public static class SelectItem
    {
        public int size;
        public boolean selected;
        public Bitmap icon;
        public String key;
        public File file;
        public String downloadUrl;
        public int position;
        public boolean needsUpdate;
        public float progress;
        public DownloadState state = DownloadState.UNKNOWN;
    }

    @Override
    protected int getItemLayout() {
        return R.layout.image_item;
    }

    /**
     * Copies the chosen file into a private folder and makes the folder and the file readable and
     * executable for all users. A missing source file skips the copy, and an IOException is only
     * logged.
     */
    @SuppressLint("SetWorldReadable")
    protected void copyToCache(T item) {
        if (item.file == null || !item.file.exists())
            return;
        File destDir = FileUtils.getPrivateDir(null, folderName, false);
        destDir.setExecutable(true, false);
        destDir.setReadable(true, false);
        File destFile = new File(destDir, item.file.getName());

        try
        {
            FileUtils.copyFile(item.file, destFile);
            destFile.setReadable(true, false);
            destFile.setExecutable(true, false);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDataLoaded(List items) {
        mergeItems(items);
    }

    protected void mergeItems(List<T> items) {
        synchronized(this) {
            // Whichever load finishes first returns here, and the second one builds the list.
            if (!remoteLoaded || !localLoaded) {
                return;
            }
            // The caller's list is cleared and refilled in place, so the adapter keeps the same
            // list object.
            items.clear();
            ArrayMap<String, T> map = new ArrayMap<>();
            if (addDefaultItem) {
                T item = createItem(null);
                item.icon = ((BitmapDrawable) getDrawable(R.drawable.ic_default_icon)).getBitmap();
                // The default item is selected when no key is stored or the stored key is empty.
                item.selected = selectedKey == null || selectedKey.length() == 0;
                item.position = items.size();
                items.add(item);
            }
            for (T item : localItems) {
                map.put(item.key, item);
            }
            // Remote entries with the key of a local one only update its download info
            for (T item : remoteItems) {
                // For example, a local "blue" and a remote "blue" with size 2048 merge into one
                // entry: the local item, now carrying the remote URL and 2048. needsUpdate then
                // compares 2048 with the file length.
                if (map.containsKey(item.key)) {
                    T baseItem = map.get(item.key);
                    baseItem.downloadUrl = item.downloadUrl;
                    baseItem.size = item.size;
                    map.put(item.key, baseItem);
                } else {
                    map.put(item.key, item);
                }
            }
            // position is set to the item's index in the list, which refreshItem relies on.
            // The order follows the map, not the load order.
            for (T item : map.values()) {
                item.position = items.size();
                items.add(item);
            }

            setLoadingVisible(false);
            notifyDataChanged();
            restoreSelection();
        }
    }

    /**
     * Called once the merged list is built, for subclasses that keep the selected item.
     */
    protected void restoreSelection() {
    }

    /**
     * file is null for the default item. Returning null for a local file leaves that file out of
     * the list.
     */
    protected abstract T createItem(File file);

    /**
     * The result is true only for items with a download URL whose file is absent or has the wrong
     * length. A size of 0 means "unknown", so for a present file only the length check is skipped.
     * Example: size 2048 and a file of 1000 bytes gives true.
     */
    protected boolean needsUpdate(SelectItem item) {
        return item.downloadUrl != null && (item.file == null || !item.file.exists() || item.size != 0 && item.size != item.file.length());
    }

    @Override
    protected void setupLayout() {
        // The Activity is kept so the network callback can show a toast.
        context = this;
        this.setContentView(getGridLayoutId());
        Intent i = getIntent();
        this.setTitle(i.getStringExtra(IconPreference.TITLE_EXTRA));
        copyOnSelect = i.getBooleanExtra(IconPreference.COPY_EXTRA, false);
        prefKey = i.getStringExtra(IconPreference.KEY_EXTRA);
        folderName = i.getStringExtra(IconPreference.PATH_EXTRA);
        extension = i.getStringExtra(IconPreference.TYPE_EXTRA);
        addDefaultItem = i.getBooleanExtra(IconPreference.DEFAULT_EXTRA, false);
        indexUrl = i.getStringExtra(IconPreference.URL_EXTRA);

        // Without a type extra, the items are PNG files.
        extension = extension == null ? "png" : extension;
        prefs = FileUtils.getAppPreferences(this);
        cacheDir = getItemsDir();
        if (cacheDir != null && !cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        // This must come after prefs and extension are set, because loadSelectedKey uses both.
        loadSelectedKey();
    }

    protected void bindItemView(View convertView, T item) {
        updateItemView(convertView, item);
    }

    /**
     * An item's key is the file name without its extension. selected compares the full file name
     * with selectedKey, which loadSelectedKey stores with the extension added. Each bitmap is
     * decoded on the calling thread.
     */
    protected void loadLocalItems(List<T> items) {
        localLoaded = false;
        prepareLocalDir(cacheDir);
        localItems.clear();
        // cacheDir is null when no folder name was passed, and listFiles can return null, so both
        // cases yield no local items.
        File[] files = cacheDir != null ? cacheDir.listFiles(localFileFilter()) : null;
        if (files != null && files.length > 0) {
            for (File f : files) {
                T item = createItem(f);
                if (item != null) {
                    item.key = FileUtils.stripExtension(f.getName());
                    item.selected = f.getName().equals(selectedKey);
                    item.icon = BitmapFactory.decodeFile(f.getAbsolutePath());
                    localItems.add(item);
                }
            }
        }
        localLoaded = true;
    }

    protected FilenameFilter localFileFilter() {
        // The extension "png" gives a filter for names ending in ".png".
        return new FileFilters.ExtensionFilter(new String[]{"." + extension});
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * Example: a stored "blue" with extension "png" becomes "blue.png".
     */
    protected void loadSelectedKey() {
        if (prefKey != null) {
            selectedKey = prefs.getString(prefKey, null);
            if (selectedKey != null) {
                selectedKey = selectedKey + "." + extension;
            }
        }
    }

    protected int getGridLayoutId() {
        return R.layout.image_grid;
    }

    protected abstract T parseItem(JSONObject json);

    /**
     * Does nothing when the screen has no preference key. A null value removes the key instead of
     * storing it.
     */
    protected void saveSetting(SharedPreferences prefs, String key, String value) {
        if (prefKey != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (value != null) {
                editor.putString(key, value);
            } else {
                editor.remove(key);
            }
            editor.apply();
        }
    }

    protected void updateItemView(final View convertView, final T item) {
        item.needsUpdate = needsUpdate(item);
        convertView.findViewById(R.id.update_new).setVisibility(item.needsUpdate ? View.VISIBLE : View.GONE);
        View progress = convertView.findViewById(R.id.progress);
        ImageView imageView = (ImageView) convertView.findViewById(R.id.select);
        // The select image gets level 10000 when the item is selected and 0 otherwise.
        imageView.setImageLevel(item.selected ? 10000 : 0);
        // Only an item that is downloading shows the progress view in place of the select mark.
        switch (item.state) {
        case DownloadIng:
            progress.setVisibility(View.VISIBLE);
            imageView.setVisibility(View.GONE);
            break;
        default:
            progress.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);
            break;
        }
    }

    @Override
    protected void onUpdateItemView(View view, Object value) {
        bindItemView(view, (T) value);
    }

    /**
     * Stores the clicked key and recomputes selected for every adapter item. Only the items whose
     * flag changed are redrawn, through their position. Moving from A to B redraws two items. The
     * default item has a null key, so choosing it saves null, which removes the preference.
     */
    protected void onItemClicked(ImageView previewView, final T item) {
        if(isPurchased())
        {
            selectedKey = item.key;
            saveSetting(prefs, prefKey, selectedKey);
            int count = getAdapter().getCount();
            List<T> refreshItems = new ArrayList<T>();
            if (copyOnSelect)
                copyToCache(item);
            for (int i = 0; i < count; i++) {
                T listItem = (T) getAdapter().getItem(i);
                boolean oldValue = listItem.selected;
                if (listItem.key != null) {
                    listItem.selected = listItem.key.equals(selectedKey);
                } else {
                    // The item without a key is selected when no key, or an empty one, is chosen.
                    listItem.selected = selectedKey == null || selectedKey.length() == 0;
                }
                if (oldValue != listItem.selected) {
                    refreshItems.add(listItem);
                }
            }
            for (T listItem : refreshItems) {
                refreshItem(listItem.position);
            }

        }else
         {
             Toast.makeText(this, R.string.please_buy_app, Toast.LENGTH_LONG).show();
         }
    }

    protected void bindItemHolder(ViewHolder holder, T item) {
        // A local item shows its decoded bitmap. A remote-only item has no bitmap, so ImageLoader
        // fetches the image from its download URL.
        if (item.icon != null) {
            holder.setImageBitmap(android.R.id.icon,item.icon);
        } else {
            ImageView image = (ImageView) holder.findView(android.R.id.icon);
            ImageLoader.getInstance().displayImage(item.downloadUrl, image);
        }
        updateItemView(holder.getConvertView(), item);
        // The item is put in the view's tag so the click handler gets the item bound now, even
        // when views are reused.
        holder.setTag(android.R.id.icon, item);
        holder.setImageLevel(R.id.select, item.selected ? 10000 : 0);
        holder.setOnClickListener(android.R.id.icon, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemClicked((ImageView) v, (T) v.getTag());
            }
        });
    }

    @Override
    protected void populateView(ViewHolder holder, Object value) {
        bindItemHolder(holder, (T) value);
    }

    protected abstract void prepareLocalDir(File cacheDir);

    /**
     * With no index URL or no network, the remote side counts as done at once, and the merge runs
     * with whatever remoteItems holds.
     */
    protected void fetchRemoteItems(final List<T> items) {
        remoteLoaded = false;
        if (StringUtils.isNotEmpty(indexUrl) && NetworkUtils.isNetworkAvailable(this)) {
            String url = UpdateChecker.getDownloadUrl(indexUrl);
            // The base keeps everything up to and including the last slash, so "a/b/index.json"
            // gives "a/b/". Relative item URLs are added to it.
            final String base = url.substring(0, url.lastIndexOf("/") + 1);
            DownloadUtils.download(url, new ResponseCallback<String>(){
                @Override
                public void onFailure(Call call, Exception e) {
                	// A failed download still sets the flag and merges, so local items are shown.
                	remoteLoaded = true;                    
                    mergeItems(items);
                }

                @Override
                public void onSuccess(String result) {
                    try{
                    	remoteItems.clear();
                        JSONArray array = new JSONArray(result);
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject obj = array.getJSONObject(i);
                            T item = parseItem(obj);
                            if (item != null) {
                            	// An entry without "key" or "url" is skipped, and the rest of the
                            	// array is still read.
                            	try {
                                item.key = obj.getString("key");
                                item.downloadUrl = base + obj.getString("url");
                                if (obj.has("size")) {
                                    item.size = obj.getInt("size");
                                }
                                remoteItems.add(item);
                            	} catch (JSONException error) {
                                error.printStackTrace();
                            	}
                            }
                        }
                    } catch (JSONException error) {
                        // If the text is not a JSON array, a toast shows the parse error. Items
                        // parsed before the error are kept, and the merge still runs below.
                        Toast.makeText(context, error.getMessage(), Toast.LENGTH_LONG).show();
                        error.printStackTrace();
                    }
                    remoteLoaded = true;                    
                    mergeItems(items);
                }            	
            }); 
        } else {
            remoteLoaded = true;
            mergeItems(items);
        }
    }

    /**
     * The caller uses the returned value: true means the items are already loaded, false means
     * they will arrive later through mergeItems.
     */
    @Override
    protected boolean loadItems(List items, boolean inBackground) {
        // inBackground loads the local folder at once and returns true. Otherwise the remote fetch
        // starts, and both must finish before the merge.
        if (inBackground) {
            loadLocalItems(items);
            return true;
        }
        fetchRemoteItems(items);
        return false;
    }
    protected File getItemsDir() {
        // Without a folder name there is no folder, and the grid holds only remote items.
        return folderName != null ? FileUtils.getExternalAppDir(folderName, false) : null;
    }
}
