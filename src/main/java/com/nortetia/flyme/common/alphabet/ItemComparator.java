/*
 * Comparator that puts items sectioned under '#' last and orders the rest, and the '#' items among
 * themselves, by plain String comparison of their pinyin.
 */
package com.nortetia.flyme.common.alphabet;

import java.util.Comparator;

/**
 * Orders items by their pinyin; items whose section letter is '#' come after all lettered ones.
 */
public class ItemComparator implements Comparator<ContactItem> {
    @Override
    public int compare(ContactItem left, ContactItem right) {
        boolean leftOther = left.getSortLetter() == '#';
        boolean rightOther = right.getSortLetter() == '#';
        if (leftOther != rightOther) {
            return leftOther ? 1 : -1;
        }
        return left.getPinyin().compareTo(right.getPinyin());
    }
}
