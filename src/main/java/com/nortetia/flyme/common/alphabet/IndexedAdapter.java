/*
 * Adapts a list of ContactItem subclasses for a fast-scrolling list, using the item's section
 * letter as the section number itself. getPositionForSection scans the items in order for the
 * first with that char value, and getSectionForPosition returns the letter of the row. The items
 * must already be sorted, for example with ItemComparator, so that each letter forms one block.
 */
package com.nortetia.flyme.common.alphabet;

import android.content.Context;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.nortetia.flyme.common.adapter.BaseListAdapter;
import com.nortetia.flyme.common.adapter.ViewHolder;

import java.util.List;

/**
 * List adapter over sorted items whose sections are their letters ('A'..'Z', '#'). The default
 * row writes the item's name into android.R.id.text1.
 */
public class IndexedAdapter<T extends ContactItem> extends BaseListAdapter<T> implements SectionIndexer {

    public IndexedAdapter(Context context, List<T> items, int layoutId) {
        super(context, items, layoutId);
    }

    @Override
    protected void bindView(ViewHolder holder, T item) {
        ((TextView) holder.findView(android.R.id.text1)).setText(item.getName());
    }

    /**
     * Sections are addressed by their letter, so there is no section array.
     */
    @Override
    public Object[] getSections() {
        return null;
    }

    /**
     * Returns the first position whose letter is the given one, or -1 when no item has it.
     */
    @Override
    public int getPositionForSection(int section) {
        for (int i = 0; i < getCount(); i++) {
            // The int section is compared with the char letter, so section 'B' is 66; each call
            // scans from the top, linear in the item count.
            if (getItem(i).getSortLetter() == section) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getSectionForPosition(int position) {
        return getItem(position).getSortLetter();
    }
}
