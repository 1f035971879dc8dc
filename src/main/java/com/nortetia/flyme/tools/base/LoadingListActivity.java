package com.nortetia.flyme.tools.base;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;

import com.nortetia.flyme.common.adapter.BaseListAdapter;
import com.nortetia.flyme.common.adapter.ViewHolder;
import com.nortetia.flyme.tools.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Base list screen. The loading view is shown from onCreate, and items may be filled either
 * synchronously or on a background task.
 */
public abstract class LoadingListActivity<T> extends BaseActivity {

    private BaseListAdapter<T> adapter;
    private View loadingView;
    private List<T> items = new ArrayList<T>();
    private AbsListView listView;

    protected abstract void onUpdateItemView(View view, T item);

    protected abstract int getItemLayout();

    /**
     * This is first called on the UI thread with inBackground false. Returning false makes it run
     * again with inBackground true on a background thread, filling a list of its own whose items the
     * UI thread then adds to this list.
     */
    protected abstract boolean loadItems(List<T> items, boolean inBackground);

    protected abstract void populateView(ViewHolder holder, T item);

    /**
     * Runs on the UI thread after the background load. The default only notifies the adapter and
     * leaves the loading view visible; setLoadingVisible hides it.
     */
    protected void onDataLoaded(List<T> items) {
        adapter.notifyDataSetChanged();
    }

    protected void notifyDataChanged() {
        adapter.notifyDataSetChanged();
    }

    protected BaseListAdapter<T> getAdapter() {
        return adapter;
    }

    protected void setupLayout() {
        setContentView(R.layout.loading_list);
        setTitle(R.string.tab_download);
    }

    protected void loadData() {
        if (!loadItems(items, false)) {
            // The string argument is never read by LoadTask.
            new LoadTask().execute(new String[]{""});
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupLayout();
        loadingView = findViewById(R.id.loadingViewLayout);
        loadingView.setVisibility(View.VISIBLE);
        adapter = new BaseListAdapter<T>(this, items, getItemLayout()) {
            @Override
            public void updateItemView(View view, T item) {
                onUpdateItemView(view, item);
            }

            @Override
            public void bindView(ViewHolder holder, T item) {
                populateView(holder, item);
            }
        };
        listView = (AbsListView) findViewById(android.R.id.list);
        listView.setAdapter(adapter);
        loadData();
    }

    protected void refreshItem(int position) {
        adapter.refreshItem(listView, position);
    }

    protected void setLoadingVisible(boolean visible) {
        loadingView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    class LoadTask extends AsyncTask {
        private final List<T> loaded = new ArrayList<T>();

        @Override
        protected Object doInBackground(Object[] params) {
             return loadInBackground((String[]) params);
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            handleProgress((Integer[]) values);
        }

        protected String loadInBackground(String... params) {
            // This runs off the main thread and fills a list of its own. The items join the list
            // the adapter holds, and the adapter is notified, only once progress 100 reaches the
            // UI thread.
            loadItems(loaded, true);
            publishProgress(new Integer[]{100});
            return null;
        }

        protected void handleProgress(Integer... progress) {
            if (progress == null || progress.length == 0) {
                return;
            }

            // Only the value 100, published once after loading, triggers onDataLoaded.
            if (progress[0] == 100) {
                items.addAll(loaded);
                onDataLoaded(items);
            }
        }
    }
}
