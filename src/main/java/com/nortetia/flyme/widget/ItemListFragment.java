/*
 * Loads one tab's items off the main thread and shows them in a ListView. LoadTask calls loadItems
 * on a worker thread, which asks the ItemProvider, then sorts the result. Back on the main thread
 * it builds an adapter from the AdapterFactory or from createDefaultAdapter. The adapter field is
 * shared between the load and the view, so a load may finish before or after the view exists. The
 * provider, factory and listener must be set before onActivityCreated if the first load is to use
 * them.
 */
package com.nortetia.flyme.widget;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.nortetia.flyme.common.alphabet.ContactItem;
import com.nortetia.flyme.common.alphabet.IndexedAdapter;
import com.nortetia.flyme.common.alphabet.ItemComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One tab of a TabBaseActivity: a list whose items come from an ItemProvider (asked with the tab
 * index from the "position" argument), sorted by ItemComparator and shown through the adapter an
 * AdapterFactory makes. Items are loaded in the background once the host has finished onCreate,
 * and again on refresh().
 */
public class ItemListFragment<T extends ContactItem> extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * Runs on the worker thread with the tab index; a null result shows as an empty list, and the
     * list returned is sorted in place.
     */
    public interface ItemProvider<T> {
        List<T> getItems(int position);
    }

    public interface ItemClickListener<T> {
        void onItemClick(T item, AdapterView<?> parent, View view, int position, long id);
    }

    public interface AdapterFactory<T extends ContactItem> {
        IndexedAdapter<T> createAdapter(List<T> items, int position);
    }

    private ItemProvider<T> itemProvider;
    /**
     * The wildcard lets a listener written for a supertype such as ContactItem serve a fragment of
     * any item type.
     */
    private ItemClickListener<? super T> itemClickListener;
    private AdapterFactory<T> adapterFactory;

    private ListView listView;
    private IndexedAdapter<T> adapter;

    public void setItemProvider(ItemProvider<T> itemProvider) {
        this.itemProvider = itemProvider;
    }

    public void setItemClickListener(ItemClickListener<? super T> itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setAdapterFactory(AdapterFactory<T> adapterFactory) {
        this.adapterFactory = adapterFactory;
    }

    /**
     * A missing arguments Bundle and a missing key both give 0, so an unconfigured fragment loads
     * index 0.
     */
    protected int getPosition() {
        Bundle args = getArguments();
        return args == null ? 0 : args.getInt("position");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A new ListView is built on each call; if an earlier load already made an adapter, it is
        // reattached so the rows show without waiting for another load.
        listView = new ListView(inflater.getContext());
        listView.setOnItemClickListener(this);
        if (adapter != null) {
            listView.setAdapter(adapter);
        }
        return listView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        refresh();
    }

    /**
     * Reloads the items. Before the fragment is attached this does nothing: the first load runs
     * when the host has been created.
     */
    public void refresh() {
        // getActivity is null before attach and after detach, so calls at those times start no
        // load.
        if (getActivity() != null) {
            new LoadTask(getActivity()).execute();
        }
    }

    /**
     * Called off the main thread.
     */
    protected List<T> loadItems(Context context, int position) {
        return itemProvider != null ? itemProvider.getItems(position) : null;
    }

    /**
     * The adapter used when no AdapterFactory is set: each item's name in a plain row.
     */
    protected IndexedAdapter<T> createDefaultAdapter(Context context, List<T> items) {
        return new IndexedAdapter<T>(context, items, android.R.layout.simple_list_item_1);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (itemClickListener != null) {
            // adapter is set here, because the ListView only has rows once onPostExecute has given
            // it one.
            itemClickListener.onItemClick(adapter.getItem(position), parent, view, position, id);
        }
    }

    private class LoadTask extends AsyncTask<Void, Void, List<T>> {
        private final Context context;
        /**
         * Read on the main thread when the task is built, so the worker thread never touches the
         * fragment's arguments.
         */
        private final int position = getPosition();

        LoadTask(Context context) {
            this.context = context;
        }

        @Override
        protected List<T> doInBackground(Void... params) {
            List<T> items = loadItems(context, position);
            if (items == null) {
                items = new ArrayList<>();
            }
            // Sorts in place the list the provider returned, so that list must be modifiable.
            Collections.sort(items, new ItemComparator());
            return items;
        }

        @Override
        protected void onPostExecute(List<T> items) {
            // The fragment may have been detached while the worker ran; the result is then
            // dropped.
            if (!isAdded()) {
                return;
            }
            adapter = adapterFactory != null ? adapterFactory.createAdapter(items, position)
                    : createDefaultAdapter(context, items);
            if (listView != null) {
                listView.setAdapter(adapter);
            }
        }
    }
}
