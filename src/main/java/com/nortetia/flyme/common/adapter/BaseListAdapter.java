/*
 * Base adapter for lists that inflate one layout per row. getView inflates a row only when the
 * list offers no recycled view and wraps it in a ViewHolder, which stores itself as the view's
 * tag. On reuse it reads the holder back from that tag, then calls bindView. refreshItem maps an
 * adapter position to a visible child by subtracting the first visible position and hands that row
 * to updateItemView. updateItemView does nothing by default, so subclasses can repaint a single
 * row without notifyDataSetChanged.
 */
package com.nortetia.flyme.common.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * List adapter over one row layout: bindView fills a whole row, updateItemView refreshes the parts
 * of a shown row that change (such as progress), and refreshItem applies it to one visible row.
 */
public abstract class BaseListAdapter<T> extends BaseAdapter {
    protected final Context context;
    protected List<T> items;
    private final int layoutId;

    public BaseListAdapter(Context context, List<T> items, int layoutId) {
        this.context = context;
        this.items = items;
        this.layoutId = layoutId;
    }

    protected abstract void bindView(ViewHolder holder, T item);

    public void updateItemView(View view, T item) {
    }

    public void setItems(List<T> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so setItems(null) shows an empty list here.
        return items == null ? 0 : items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so ids do not stay attached to items when the list
        // changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
            holder = new ViewHolder(convertView);
        } else {
            // A recycled view always carries a holder, because the ViewHolder constructor sets
            // itself as the tag of every view this adapter inflates.
            holder = (ViewHolder) convertView.getTag();
        }
        bindView(holder, getItem(position));
        return convertView;
    }

    /** Runs updateItemView on the row of this position when the list shows it. */
    public void refreshItem(AbsListView listView, int position) {
        // Example: position 12 with first visible position 10 gives index 2, the third child; rows
        // scrolled out of view give an index outside 0..childCount-1 and are skipped.
        int index = position - listView.getFirstVisiblePosition();
        if (index >= 0 && index < listView.getChildCount() && position < getCount()) {
            updateItemView(listView.getChildAt(index), getItem(position));
        }
    }
}
