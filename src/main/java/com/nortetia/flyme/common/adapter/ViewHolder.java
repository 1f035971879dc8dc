/*
 * Caches the child views of one inflated row so that repeated binds of a recycled row skip
 * findViewById. findView looks an id up once and stores the result in a SparseArray keyed by id.
 * The typed setters cast what it returns to TextView or ImageView before setting. The holder is
 * attached to its row as the view tag in the constructor, which is how BaseListAdapter finds it
 * again.
 */
package com.nortetia.flyme.common.adapter;

import android.graphics.Bitmap;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Holds one list row and caches the child views looked up by id.
 */
public class ViewHolder {
    private final View convertView;
    private final SparseArray<View> views = new SparseArray<>();

    public ViewHolder(View convertView) {
        this.convertView = convertView;
        convertView.setTag(this);
    }

    public View getConvertView() {
        return convertView;
    }

    public View findView(int id) {
        View view = views.get(id);
        if (view == null) {
            view = convertView.findViewById(id);
            // A lookup that finds nothing stores null, and SparseArray.get returns null for it, so
            // the next call searches the row again.
            views.put(id, view);
        }
        return view;
    }

    public void setText(int id, CharSequence text) {
        ((TextView) findView(id)).setText(text);
    }

    public void setImageResource(int id, int resId) {
        ((ImageView) findView(id)).setImageResource(resId);
    }

    public void setImageBitmap(int id, Bitmap bitmap) {
        ((ImageView) findView(id)).setImageBitmap(bitmap);
    }

    public void setImageLevel(int id, int level) {
        ((ImageView) findView(id)).setImageLevel(level);
    }

    public void setVisibility(int id, int visibility) {
        findView(id).setVisibility(visibility);
    }

    public void setTag(int id, Object tag) {
        findView(id).setTag(tag);
    }

    public void setOnClickListener(int id, View.OnClickListener listener) {
        findView(id).setOnClickListener(listener);
    }
}
