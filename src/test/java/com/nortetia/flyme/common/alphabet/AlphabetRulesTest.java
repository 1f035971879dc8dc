/*
 * Checks the order ItemComparator produces and the section lookup of IndexedAdapter. The tests run
 * under Robolectric because the adapter needs an application context.
 */
package com.nortetia.flyme.common.alphabet;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlphabetRulesTest {

    private static ContactItem item(String name) {
        ContactItem item = new ContactItem();
        item.setName(name);
        return item;
    }

    @Test
    public void chineseNamesSortByPinyinAndOthersGoLast() {
        // The input mixes Chinese names, a Latin name and two names led by a digit or an
        // underscore.
        List<ContactItem> items = new ArrayList<>(Arrays.asList(
                item("相机"), item("1Password"), item("Browser"), item("计算器"), item("_tools"), item("北京")));
        Collections.sort(items, new ItemComparator());

        StringBuilder letters = new StringBuilder();
        for (ContactItem i : items) {
            letters.append(i.getSortLetter());
        }
        // From the sorted list: 北京 and Browser both give B, with 北京 first, then 计算器 gives J and 相机
        // gives X. The digit- and underscore-led names take # and come last, so Chinese and Latin
        // names interleave by letter.
        assertEquals("BBJX##", letters.toString());
        assertEquals("beijing", items.get(0).getPinyin());
        assertEquals("Browser", items.get(1).getName());
        assertEquals("jisuanqi", items.get(2).getPinyin());
    }

    @Test
    public void sectionLookupFindsFirstItemOrNone() {
        List<ContactItem> items = new ArrayList<>(Arrays.asList(item("北京"), item("Browser"), item("相机")));
        IndexedAdapter<ContactItem> adapter = new IndexedAdapter<>(RuntimeEnvironment.getApplication(),
                items, android.R.layout.simple_list_item_1);

        // 'B' gives the first B row, 0; 'X' gives 相机 at 2; no item has 'Q', so the result is -1.
        assertEquals(0, adapter.getPositionForSection('B'));
        assertEquals(2, adapter.getPositionForSection('X'));
        assertEquals(-1, adapter.getPositionForSection('Q'));
    }
}
