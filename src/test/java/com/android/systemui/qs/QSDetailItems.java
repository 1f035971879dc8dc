/*
 * A plain holder: setItems stores the array reference as given, and each Item carries a label, a
 * tag of any type and a disconnect flag.
 */
package com.android.systemui.qs;

/** Stands for SystemUI's detail item list in tests. */
public class QSDetailItems {
    public Item[] items;

    public void setItems(Item[] items) {
        this.items = items;
    }

    public static class Item {
        public String line1;
        public Object tag;
        public boolean canDisconnect;
    }
}
