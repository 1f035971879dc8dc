/*
 * Base screen for a searchable list of ContactItem subclasses with an alphabet side bar. onCreate
 * sets the layout, then initViews wires the side bar and the filter box and starts loading.
 * LoadTask fetches items from getItems off the UI thread, sorts them with ItemComparator, builds
 * the adapter through createAdapter and installs it on the UI thread. The side bar jumps the list
 * to a letter's first item through the adapter, and text in the filter box narrows the shown
 * items. Subclasses supply getItems and createAdapter and may override the layout and item clicks.
 */
package com.nortetia.flyme.tools.controls;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.nortetia.flyme.common.alphabet.ContactItem;
import com.nortetia.flyme.common.alphabet.IndexedAdapter;
import com.nortetia.flyme.common.alphabet.ItemComparator;
import com.nortetia.flyme.tools.R;
import com.nortetia.flyme.tools.base.BaseActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract  class SortListActivity<T extends ContactItem> extends BaseActivity {
    private ListView listView;
    private View loadingView;

    private ItemComparator comparator=new ItemComparator();

    private SideBar sideBar;
    private TextView dialogText;

    private IndexedAdapter<T> adapter;
    private List<T> items;

    private ClearEditText filterEdit;


    /**
     * Must run after setContentView and after loadingView is found, since it looks up views in the
     * layout and reloadData uses loadingView.
     */
    private void initViews() {
        sideBar = (SideBar) findViewById(R.id.sidrbar);
        dialogText = (TextView) findViewById(R.id.dialog);
        sideBar.setTextView(dialogText);

        //设置右侧触摸监听
        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

            @Override
            public void onTouchingLetterChanged(String s) {
//该字母首次出现的位置
                if(adapter!=null) {
                    // The adapter maps the letter's char to the first position of its section; -1
                    // means no item starts with it, and the list stays where it is.
                    int position = adapter.getPositionForSection(s.charAt(0));
                    if (position != -1) {
                        listView.setSelection(position);
                    }
                }
            }
        });

        listView = this.getListView();
        // Loading starts before the filter listener is added; typing before loading finishes does
        // nothing, because items is still null.
        this.reloadData();

        // 根据输入框输入值的改变来过滤搜索
        filterEdit = (ClearEditText) this.findViewById(R.id.filter_edit);
        filterEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Refilters on every change, including deleting back to empty text, which restores
                // the full list.
                filterItems(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    protected void reloadData(){
        startLoading(true);
    }

    protected void notifyAdapterChanged(){
        // Call only after loading has created the adapter.
        adapter.notifyDataSetChanged();
    }

    /*
    * get layout id,can be overrided
    * */
    protected int getLayoutId(){
        // A replacement layout needs the same ids: sidrbar, dialog, filter_edit, loading and a
        // ListView with android.R.id.list.
        return R.layout.sort_list_view;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The keyboard starts hidden, and the window pans rather than resizes when it opens.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        setContentView(this.getLayoutId());
        this.loadingView = this.findViewById(R.id.loading);
        this.initViews();

         /*set contact list item click listener*/
        this.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Forwards to the overridable hook, whose default does nothing.
                SortListActivity.this.onItemClicked(parent,view,position,id);
            }
        });
    }

    protected void onItemClicked(AdapterView<?> parent, View view,
                                 int position, long id){}

    protected abstract IndexedAdapter<T> createAdapter(List<T> items);

    protected abstract List<T> getItems();

    /**
     * 根据输入框中的值来过滤数据并更新ListView
     *
     * @param filterStr
     */
    protected void filterItems(String filterStr) {
        // Without loaded items the call does nothing.
        if(items!=null && items.size()>0) {
            List<T> filterDateList = new ArrayList<T>();

            if (TextUtils.isEmpty(filterStr)) {
                // Empty text reuses the full list itself, which is then sorted in place.
                filterDateList = items;
            } else {
                filterDateList.clear();
                for (T item : items) {
                    String name = item.getName();
                    // An item matches when its lower-cased name contains the trimmed, lower-cased
                    // query or its pinyin starts with it; e.g. "li" keeps an item whose pinyin is
                    // "lisi".
                    filterStr = filterStr.trim().toLowerCase();
                    if (name.toLowerCase().contains(filterStr)
                            || item.getPinyin().toLowerCase().startsWith(filterStr)) {
                        filterDateList.add(item);
                    }
                }
            }
            // Sorting keeps the filtered rows in the same order as the loaded list.
            Collections.sort(filterDateList, comparator);
            this.adapter.setItems(filterDateList);
            this.adapter.notifyDataSetChanged();
        }
    }

    protected void startLoading(boolean showLoadingView){
        // The list stays hidden until updateAdapter shows it again; the loading view appears only
        // when asked for.
        this.listView.setVisibility(View.GONE);
        if(showLoadingView){
            this.loadingView.setVisibility(View.VISIBLE);
        }
        // The string argument reaches doInBackground but is not used by getItems.
        new LoadTask().execute("");
    }

    protected ListView getListView(){
        return (ListView) this.findViewById(android.R.id.list);
    }

    class LoadTask extends AsyncTask<String,Integer,String> {
        /**
         * Holds the sorted list between the worker step and updateAdapter on the UI thread.
         */
        private List<T> loaded;

        @Override
        protected void onProgressUpdate(Integer... values) {
            updateAdapter(values);

        }

        @Override
        protected String doInBackground(String... params) {
            return loadInBackground(params);
        }

        protected String loadInBackground(String... params) {
            // items is set on the UI thread in updateAdapter, so the filter box sees no items
            // until they are sorted and their adapter exists.
            loaded = getItems();
            Collections.sort(loaded, comparator);
            adapter = createAdapter(loaded);
            // Publishing progress moves the last step onto the UI thread, where onProgressUpdate
            // calls updateAdapter to touch the views; the value 100 itself is not read.
            publishProgress(100);
            return null;
        }

    protected void updateAdapter(Integer... progress) {
            // Setting items here is what lets filterItems start working.
            items = loaded;
            listView.setAdapter(adapter);
            loadingView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }

    }

}
