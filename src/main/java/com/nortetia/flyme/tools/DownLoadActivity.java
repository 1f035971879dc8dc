/*
 * Lists downloadable files described by a remote JSON list and downloads each one on demand.
 * loadDownloadList fetches the list and builds one DownloadItem per entry, and the adapter binds
 * each item to a row. bindItemView is the single place that maps an item's state and progress to
 * its round progress bar and button. A button click starts a download whose callbacks change the
 * item and refresh only its row by position. After a successful download the file is copied or
 * unzipped to the item's target, and onResume rechecks each target on disk.
 */
package com.nortetia.flyme.tools;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import okhttp3.Call;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nortetia.flyme.common.adapter.BaseListAdapter;
import com.nortetia.flyme.common.adapter.ViewHolder;
import com.nortetia.flyme.common.utils.FileUtils;
import com.nortetia.flyme.common.utils.ZipExtractor;
import com.nortetia.flyme.okhttp.DownloadUtils;
import com.nortetia.flyme.okhttp.callback.ResponseCallback;
import com.nortetia.flyme.tools.base.BaseActivity;
import com.nortetia.flyme.tools.policy.UpdateChecker;
import com.nortetia.flyme.widget.RoundProgressBar;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownLoadActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * DownloadIng is the only state that onResume and the click handler leave alone, because its
	 * download callbacks still own the item.
	 */
	enum DownloadState {
		UnDownload, DownloadIng, Downloaded,
	}

	/**
	 * Each row's button carries its item as its tag, so onClick changes the same object the
	 * adapter holds in items.
	 */
	static class DownloadItem {
		public String title, summary, downloadUrl, iconUrl, action;
		public float progress;
		public File file;
		/**
		 * List index from the JSON array, which refreshItem uses to redraw just this row.
		 */
		public int position;
		public DownloadState state;
	}

	private List<DownloadItem> items = new ArrayList<DownloadItem>();
	private BaseListAdapter<DownloadItem> adapter;
	private ListView listView;
	private View loadingView;

	/**
	 * Shared by the full bind and the single-row refresh, so both draw a given state the same way.
	 */
	private void bindItemView(RoundProgressBar progressBar, Button downloadButton, final DownloadItem item) {
		switch (item.state) {
			case UnDownload:
				progressBar.setVisibility(View.GONE);
				downloadButton.setVisibility(View.VISIBLE);
				downloadButton.setEnabled(true);
				downloadButton.setText(R.string.download);
				break;
			case DownloadIng:
				progressBar.setVisibility(View.VISIBLE);
				downloadButton.setVisibility(View.GONE);
				downloadButton.setEnabled(false);
				downloadButton.setText(R.string.downloading);
				// Progress is a fraction of 0 to 1: 0.25 gives a background level of 2500 of 10000
				// and a bar value of 25 of 100.
				downloadButton.getBackground().setLevel((int) (10000 * (item.progress)));
				progressBar.setProgress((int) (100 * (item.progress)));
				break;
			case Downloaded:
				progressBar.setVisibility(View.GONE);
				downloadButton.setVisibility(View.VISIBLE);
				downloadButton.setEnabled(false);
				downloadButton.setText(R.string.downloaded);
				downloadButton.getBackground().setLevel(0);
				break;
		}
	}

	@Override
	public void onClick(View v) {
		Object tag = v.getTag();
		if (tag != null && tag instanceof DownloadItem) {
			final DownloadItem item = (DownloadItem) tag;
			// Clicks on rows that are downloading or already downloaded are ignored.
			if (item.state == DownloadState.UnDownload) {
				String downloadUrl = UpdateChecker.getDownloadUrl(item.downloadUrl);
				final String updateDir = FileUtils.getExternalAppDir("update", false).getAbsolutePath();
				// The temporary download in the update folder takes the target file's name, so two
				// items with the same file name share one temporary path.
				final String updateFileName = item.file.getName();
				item.progress = 0;
				// Set and redrawn before the request starts, so the row shows the progress bar at
				// once.
				item.state = DownloadState.DownloadIng;
				adapter.refreshItem(listView, item.position);
				DownloadUtils.download(downloadUrl, new File(updateDir, updateFileName), new ResponseCallback<String>() {

					@Override
					public void onProgress(float percent) {
						item.progress = percent;
						adapter.refreshItem(listView, item.position);
					}

					@Override
					public void onFailure(Call call, Exception e) {
						// Puts the row back to its download button so the user can retry.
						item.state = DownloadState.UnDownload;
						item.progress = 0;
						adapter.refreshItem(listView, item.position);
					}

					@Override
					public void onSuccess(String filePath) {
						try {
							File file = new File(filePath);
							// The item becomes Downloaded only if the downloaded file exists and
							// no IOException is thrown; an action other than "copy" or "unzip"
							// still marks it Downloaded, with nothing written to the target.
							if (file.exists()) {
								if (item.action.equals("copy")) {
									FileUtils.copyFile(file, item.file);
								} else if (item.action.equals("unzip")) {
									ZipExtractor.unzip(file, item.file.getAbsolutePath());
								}
								item.state = DownloadState.Downloaded;
								item.progress = 0;
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
						// Covers a missing file or a failed copy or unzip by returning the row to
						// UnDownload, so it can be retried.
						if (item.state != DownloadState.Downloaded) {
							item.state = DownloadState.UnDownload;
							item.progress = 0;
						}
						adapter.refreshItem(listView, item.position);
					}
				});
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loading_list);
		setTitle(R.string.tab_download);
		loadingView = findViewById(R.id.loadingViewLayout);
		loadingView.setVisibility(View.VISIBLE);
		loadDownloadList();
		adapter = new BaseListAdapter<DownloadItem>(this, items, R.layout.download_item) {
			@Override
			public void updateItemView(View view, DownloadItem item) {
				Button downloadButton = (Button) view.findViewById(R.id.download);
				RoundProgressBar progressBar = (RoundProgressBar) view.findViewById(R.id.progress);
				bindItemView(progressBar, downloadButton, item);
			}

			@Override
			public void bindView(ViewHolder holder, DownloadItem item) {
				holder.setText(R.id.title, item.title);
				holder.setText(R.id.summary, item.summary);
				holder.setImageResource(R.id.big_icon, R.drawable.ic_android);
				if (item.iconUrl != null) {
					String iconUrl = UpdateChecker.getDownloadUrl(item.iconUrl);
					ImageView imageView = (ImageView) holder.findView(R.id.big_icon);
					ImageLoader.getInstance().displayImage(iconUrl, imageView);
				}
				holder.setVisibility(R.id.big_icon, View.VISIBLE);
				RoundProgressBar progressBar = (RoundProgressBar) holder.findView(R.id.progress);
				Button downloadButton = (Button) holder.findView(R.id.download);
				bindItemView(progressBar, downloadButton, item);
				downloadButton.setTag(item);
				downloadButton.setOnClickListener(DownLoadActivity.this);
			}
		};
		listView = (ListView) findViewById(android.R.id.list);
		listView.setAdapter(adapter);
	}

	@Override
	public void onResume() {
		super.onResume();
		for (DownloadItem item : items) {
			if (item.state != DownloadState.DownloadIng) {
				// Items not in flight are recomputed from the target's presence on disk, so a file
				// deleted while away shows Download again.
				item.state = item.file.exists() ? DownloadState.Downloaded : DownloadState.UnDownload;
			}
		}
		adapter.notifyDataSetChanged();
	}

	protected void loadDownloadList() {
		String downloadUrl = UpdateChecker.getDownloadUrl("download/list.json");
		DownloadUtils.fetch(downloadUrl, new ResponseCallback<String>() {
			@Override
			public void onFailure(Call call, Exception e) {
				loadingView.setVisibility(View.GONE);
				Toast.makeText(DownLoadActivity.this, R.string.network_erro, Toast.LENGTH_LONG).show();
			}

			@Override
			public void onSuccess(String response) {
				loadingView.setVisibility(View.GONE);
				try {
					// Clearing first means a repeated fetch replaces the list rather than adding
					// duplicates.
					items.clear();
					JSONArray jsonArray = new JSONArray(response);
					for (int i = 0; i < jsonArray.length(); i++) {
						DownloadItem item = new DownloadItem();
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						// getString throws for a missing key, so one bad entry aborts the loop
						// with a toast, keeping the items parsed before it.
						item.title = jsonObject.getString("title");
						item.summary = jsonObject.getString("summary");
						if (jsonObject.has("icon")) {
							item.iconUrl = jsonObject.getString("icon");
						}
						// The target path under the external app folder comes from the entry's
						// "file" key; its existence decides the starting state.
						item.file = FileUtils.getExternalAppDir(jsonObject.getString("file"), false);
						item.action = jsonObject.getString("action");
						item.downloadUrl = jsonObject.getString("url");
						item.position = i;
						item.state = item.file.exists() ? DownloadState.Downloaded : DownloadState.UnDownload;
						items.add(item);
					}
					adapter.notifyDataSetChanged();
				} catch (JSONException e) {
					Toast.makeText(DownLoadActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
					e.printStackTrace();
				}
			}
		});
	}
}
