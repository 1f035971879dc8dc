/*
 * For each display name, keeps a lower-case pinyin spelling built by toPinyin and a section letter
 * taken from it. setName recomputes both, so they always match the current name. The shared
 * pinyin4j format asks for lower case, no tone marks and 'v' for ü, and is set once in the static
 * block before any conversion. ItemComparator sorts by the pinyin and IndexedAdapter groups by the
 * letter.
 */
package com.nortetia.flyme.common.alphabet;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;

/**
 * A list item with a display name, its pinyin (used for sorting and filtering) and its section
 * letter: the first letter of the pinyin, upper case, or '#' when that is not A-Z.
 */
public class ContactItem {
    private static final HanyuPinyinOutputFormat FORMAT = new HanyuPinyinOutputFormat();

    static {
        FORMAT.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        FORMAT.setVCharType(HanyuPinyinVCharType.WITH_V);
    }

    private String name;
    private String pinyin = "";
    private char sortLetter = '#';

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
        this.pinyin = toPinyin(name);
        char first = pinyin.length() > 0 ? Character.toUpperCase(pinyin.charAt(0)) : '#';
        // Example: a name starting with a digit yields '#', and a null or empty name gives empty
        // pinyin and '#' as well.
        this.sortLetter = first >= 'A' && first <= 'Z' ? first : '#';
    }

    public String getPinyin() {
        return pinyin;
    }

    public char getSortLetter() {
        return sortLetter;
    }

    /**
     * Chinese characters become their pinyin (first reading, no tone); other characters are kept,
     * lower-cased.
     */
    static String toPinyin(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            String[] readings = null;
            // Only characters in the CJK range U+4E00..U+9FA5 are looked up; when pinyin4j throws
            // or has no reading, the character itself is kept, lower-cased.
            if (c >= 0x4e00 && c <= 0x9fa5) {
                try {
                    readings = PinyinHelper.toHanyuPinyinStringArray(c, FORMAT);
                } catch (Exception e) {
                    readings = null;
                }
            }
            if (readings != null && readings.length > 0) {
                sb.append(readings[0]);
            } else {
                sb.append(Character.toLowerCase(c));
            }
        }
        return sb.toString();
    }
}
