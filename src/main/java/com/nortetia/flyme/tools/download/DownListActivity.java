/*
 * Shows a list of downloadable items that is fetched as JSON from the update server. On a
 * non-refresh load, loadItems starts one asynchronous request for list.json. Its callback replaces
 * the contents of the list it was given, prefixes each icon name with the download directory URL,
 * and then calls notifyDataChanged. populateView binds each row's icon through ImageLoader and its
 * title into the module_item layout.
 */
package com.nortetia.flyme.tools.download;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nortetia.flyme.common.adapter.ViewHolder;
import com.nortetia.flyme.okhttp.DownloadUtils;
import com.nortetia.flyme.okhttp.callback.ResponseCallback;
import com.nortetia.flyme.tools.R;
import com.nortetia.flyme.tools.base.LoadingListActivity;
import com.nortetia.flyme.tools.policy.UpdateChecker;

import java.util.List;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownListActivity extends LoadingListActivity<DownListActivity.DownloadItem> {

    private Activity activity;

    @Override
    protected int getItemLayout() {
        return R.layout.module_item;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.tab_download);
        // Kept so the anonymous network callbacks have a context for their toasts.
        activity = this;
    }

    @Override
    protected void onUpdateItemView(View view, DownloadItem item) {
    }

    @Override
    protected void populateView(ViewHolder viewHolder, DownloadItem item) {
        ImageView imageView = (ImageView) viewHolder.findView(android.R.id.icon);
        ImageLoader.getInstance().displayImage(item.icon, imageView);
        viewHolder.setText(android.R.id.text1, item.title);
    }

    @Override
    protected boolean loadItems(final List<DownloadItem> items, boolean refresh) {
        // Returns true only when a request was started. Refresh calls return false without
        // fetching anything.
        if (!refresh) {
            String url = UpdateChecker.getDownloadUrl("download/list.json");
            final String downloadPath = UpdateChecker.getDownloadUrl("download/");
            DownloadUtils.download(url, new ResponseCallback<String>() {


                @Override
                public void onFailure(Call request, Exception e) {
                    // The loading indicator is hidden first on both outcomes, so a failure does
                    // not leave it spinning.
                    setLoadingVisible(false);
                    Toast.makeText(activity, R.string.network_erro, Toast.LENGTH_LONG).show();
                }

                @Override
                public void onSuccess(String response) {
                    setLoadingVisible(false);
                    try {
                        // Cleared before parsing so that the response replaces whatever the list
                        // held, rather than appending to it.
                        items.clear();
                        JSONArray array = new JSONArray(response);
                        for (int i = 0; i < array.length(); i++) {
                            DownloadItem downloadItem = new DownloadItem();
                            // getString throws if a key is missing. Parsing then stops with a
                            // toast, and the items added so far stay in the list without
                            // notifyDataChanged being called.
                            JSONObject object = array.getJSONObject(i);
                            downloadItem.title = object.getString("title");
                            // Icon names are relative. An icon "a.png" becomes the download/ URL
                            // followed by "a.png", while url is stored as given.
                            downloadItem.icon = downloadPath + object.getString("icon");
                            downloadItem.url = object.getString("url");
                            items.add(downloadItem);
                        }
                        notifyDataChanged();
                    } catch (JSONException e) {
                        // The JSON parser's own message is shown to the user.
                        Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    }
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Plain holder, filled field by field from each JSON object in onSuccess.
     */
    public static class DownloadItem {
        String title;
        String icon;
        String url;
    }
}
