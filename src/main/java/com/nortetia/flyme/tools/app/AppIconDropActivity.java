/*
 * Assigns each app a notification icon choice and, optionally, a custom icon image. The choices
 * come from two parallel resource arrays of ids and summaries, which onCreate joins in
 * iconSummaries. populateMenu lists them, and the chosen id is stored in prefs under the package
 * name while its summary is shown in the row. Each row's icon view, bound in DropdownIconAdapter,
 * opens an image picker when clicked. onClick remembers the view and package, and onActivityResult
 * copies the picked image into a file named after that package and shows it. A long click deletes
 * the app's notification file and restores the add icon.
 */
package com.nortetia.flyme.tools.app;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nortetia.flyme.common.adapter.ViewHolder;
import com.nortetia.flyme.common.alphabet.IndexedAdapter;
import com.nortetia.flyme.common.utils.DrawableLoader;
import com.nortetia.flyme.common.utils.FileUtils;
import com.nortetia.flyme.tools.R;

import java.io.File;
import java.io.InputStream;
import java.util.List;

public class AppIconDropActivity extends AppDropActivity implements View.OnClickListener, View.OnLongClickListener {

    private ImageView iconView;
    private String packageName;

    /**
     * summaries[i] describes iconIds[i]; the loop in onCreate reads one summary per id, so the
     * summary array must be at least as long as the id array.
     */
    private String[] summaries;
    private int[] iconIds;
    private SparseArray<String> iconSummaries = new SparseArray<String>();

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1100 is the request code passed in onClick, so only results from that picker are handled
        // here.
        if (resultCode == RESULT_OK && requestCode == 1100) {
            try {
                Uri uri = data.getData();
                if (uri != null) {
                    ContentResolver resolver = this.getContentResolver();
                    InputStream inputStream = resolver.openInputStream(uri);
                    if (inputStream != null) {
                        // The target name is packageName plus the png suffix in the "notification"
                        // app dir. packageName is the one set by onClick or restored in onCreate
                        // after a recreation.
                        File destFile = new File(FileUtils.getAppDir("notification"), packageName + FileUtils.pngSuffix);
                        try {
                            FileUtils.copyStreamToFile(inputStream, destFile);
                        } finally {
                            inputStream.close();
                        }
                        Drawable drawable = DrawableLoader.loadDrawable(destFile, getResources());
                        // MULTIPLY with opaque black makes every colour channel zero while keeping
                        // each pixel's alpha, so the icon shows as a black silhouette, matching
                        // the filter set in bindView.
                        drawable.setColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY);
                        // After a recreation no row view is kept to update; the icon is saved all the same.
                        if (iconView != null) {
                            iconView.setImageDrawable(drawable);
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure while opening, copying or decoding is only logged, and the row keeps
                // its current icon.
                Log.e("Exception", e.getMessage(), e);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        iconView = (ImageView) v;
        // The tag is the package name set in bindView. The view and the package are kept in fields
        // so onActivityResult can update the same row; the package also in the saved state.
        packageName = v.getTag().toString();

        Intent intent = new Intent();
        intent.setType("image/PNG");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // ACTION_GET_CONTENT with a PNG type lets the user pick an image from any provider. The
        // result comes back to onActivityResult under code 1100.
        startActivityForResult(intent, 1100);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Kept across a recreation while the image picker is open, so the icon is saved for that app.
        outState.putString("packageName", packageName);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            packageName = savedInstanceState.getString("packageName");
        }

        iconIds = getResources().getIntArray(R.array.notification_icon_app_hide);
        summaries = getResources().getStringArray(R.array.notification_icon_app_hide_summary);
        // For example, ids {0, 5} with summaries {"A", "B"} give the map 0→"A" and 5→"B". A
        // repeated id keeps the later summary.
        for (int i = 0; i < iconIds.length; i++) {
            iconSummaries.put(iconIds[i], summaries[i]);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // The package comes from the tag set in bindView. Returning true consumes the long press,
        // so the click listener does not also open the picker.
        File iconFile = FileUtils.getNotificationFile(v.getTag().toString());
        if (iconFile.exists())
            iconFile.delete();
        ((ImageView) v).setImageResource(R.drawable.ic_sb_add);
        return true;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (selectedItem != null && anchorView != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(selectedItem.getPackageName(), item.getItemId());
            // An id with no summary falls back to the summary stored for id 0.
            String text = iconSummaries.get(item.getItemId(), null);
            if (text == null) {
                // fallback to default
                text = iconSummaries.get(0, null);
            }
            selectedItem.setTag(text);

            TextView textView = (TextView) anchorView.findViewById(R.id.app_value);
            textView.setText(selectedItem.getTag().toString());
            editor.apply();
        }

        return false;
    }

    @Override
    public IndexedAdapter<AppInfo> createAdapter(List<AppInfo> items, int idx) {
        // Every item gets its label before the adapter is built. A null list yields no adapter at
        // all.
        if (items != null) {
            for (AppInfo appInfo : items) {
                initItemLabel(appInfo);
            }
        }

        return items != null ? new DropdownIconAdapter(this, items) : null;
    }

    @Override
    protected void populateMenu(Menu menu) {
        for (int i = 0; i < iconIds.length; i++) {
            menu.add(Menu.NONE, iconIds[i], i, summaries[i]);
        }
    }

    @Override
    protected void initItemLabel(AppInfo item) {
        // A missing preference reads as -1. Unless -1 is itself one of the resource ids, that
        // falls back to the summary for id 0.
        int selectedId = prefs.getInt(item.getPackageName(), -1);
        String text = iconSummaries.get(selectedId, null);
        if (text == null) {
            text = iconSummaries.get(0, null);
        }
        item.setTag(text);
    }

    /**
     * Adds a tappable icon to each dropdown row, showing the app's saved notification image or an
     * add icon.
     */
    static class DropdownIconAdapter extends DropdownAppAdapter {
        DropdownIconAdapter(Context context, List<AppInfo> items) {
            super(context, items);
        }

        @Override
        protected void bindView(ViewHolder holder, AppInfo item) {
            super.bindView(holder, item);
            ImageView iconView = (ImageView) holder.findView(R.id.dropdown_icon);

            iconView.setVisibility(View.VISIBLE);
            iconView.setColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY);
            // The add icon is set first, so a row without a saved file shows it rather than any
            // image the view held before.
            iconView.setImageResource(R.drawable.ic_sb_add);
            try {
                File icon = FileUtils.getNotificationFile(item.getPackageName());
                if (icon.exists()) {
                    iconView.setImageDrawable(DrawableLoader.loadDrawable(icon, context.getResources()));
                }
            } catch (Throwable e) {
                // Any failure loading the saved image is printed, and the row keeps the add icon.
                e.printStackTrace();
            }
            // onClick and onLongClick read the package from this tag. The casts require the
            // context to be an activity that implements both listeners, as createAdapter ensures
            // by passing this.
            iconView.setTag(item.getPackageName());
            iconView.setOnClickListener((View.OnClickListener) context);
            iconView.setLongClickable(true);
            iconView.setOnLongClickListener((View.OnLongClickListener) context);
        }
    }
}
