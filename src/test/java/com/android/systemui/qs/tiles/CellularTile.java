/*
 * showDetail records its last argument in detailShown, which stays null until the first call, so a
 * test can tell "never called" from false. The inner adapter owns a QSDetailItems that updateItems
 * fills with an empty array. createDetailView returns the parent it was given, and
 * onDetailItemClick does nothing.
 */
package com.android.systemui.qs.tiles;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.android.systemui.qs.QSDetailItems;

/** Stands for SystemUI's cellular tile and its SIM detail panel in tests. */
public class CellularTile {
    public Boolean detailShown;

    public void showDetail(boolean show) {
        detailShown = show;
    }

    public class CellularDetailAdapter {
        public QSDetailItems mItems = new QSDetailItems();

        public View createDetailView(Context context, View convertView, ViewGroup parent) {
            return parent;
        }

        public void updateItems() {
            mItems.setItems(new QSDetailItems.Item[0]);
        }

        public void onDetailItemClick(QSDetailItems.Item item) {
        }
    }
}
