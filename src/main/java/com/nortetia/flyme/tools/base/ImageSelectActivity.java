/*
 * Downloads a selectable image when it is clicked. Items needing an update are fetched into
 * cacheDir, and the callbacks move each item from DownloadIng to Downloaded or back to UnDownload,
 * redrawing its row by position. getUrl, getFileName, assignTargetFile and prepareLocalDir can be
 * overridden to change the source URL and the on-disk name, as the font variant does. On success
 * the item's file is assigned and, when copyOnSelect is set, copied to the cache.
 */
package com.nortetia.flyme.tools.base;

import android.widget.ImageView;

import com.nortetia.flyme.okhttp.DownloadUtils;
import com.nortetia.flyme.okhttp.callback.ResponseCallback;

import java.io.File;

import okhttp3.Call;

import org.json.JSONObject;

public class ImageSelectActivity extends BaseSelectActivity {

    protected String getUrl(SelectItem item) {
        return item.downloadUrl;
    }

    @Override
    protected SelectItem createItem(File file) {
        SelectItem item = new SelectItem();
        item.file = file;
        return item;
    }

    @Override
    protected SelectItem parseItem(JSONObject jo) {
        return new SelectItem();
    }

    @Override
    protected void onItemClicked(final ImageView previewView, final SelectItem item) {
        super.onItemClicked(previewView, item);
        if (canDownload()) {
            // A click during an active download is ignored, so one item never runs two downloads.
            if(item.state == DownloadState.DownloadIng) {
                return;
            }

            if (needsUpdate(item)) {
                // The state is set before the request starts, so a repeated click hits the check
                // above.
                item.state = DownloadState.DownloadIng;
                File file = new File(cacheDir, getFileName(item));
                DownloadUtils.download(getUrl(item), file,
                        new ResponseCallback<String>() {

                            @Override
                            public void onProgress(float progress) {
                                // Each progress report just stores the value and redraws that one
                                // row.
                                item.progress = progress;
                                refreshItem(item.position);
                            }

                            @Override
                            public void onFailure(Call call, Exception e) {
                                // Failure resets the state and progress, so a later click can
                                // retry.
                                item.state = DownloadState.UnDownload;
                                item.progress = 0.0f;
                                refreshItem(item.position);
                            }

                            @Override
                            public void onSuccess(String response) {
                                item.state = DownloadState.Downloaded;
                                // The file is assigned only after success. It names the same file
                                // the download wrote, cacheDir/key.extension.
                                assignTargetFile(item);
                                if (copyOnSelect) {
                                    copyToCache(item);
                                }
                                refreshItem(item.position);
                            }
                        });
            }
        }
    }

    protected void assignTargetFile(SelectItem item) {
        item.file = new File(cacheDir, item.key + "."
                + extension);
    }

    @Override
    protected void prepareLocalDir(File cacheDir) {
    }

    protected String getFileName(SelectItem item) {
        return item.key + "." + extension;
    }
}
