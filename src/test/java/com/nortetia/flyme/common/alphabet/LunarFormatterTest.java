/*
 * Formats fixed dates with LunarFormatter and compares the whole output string, so each case pins
 * both the token replacement and the festival or solar term appended after it.
 */
package com.nortetia.flyme.common.alphabet;

import static org.junit.Assert.assertEquals;

import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LunarFormatterTest {

    private static LunarFormatter at(LunarFormatter formatter, int year, int month, int day) {
        // The month is 1-based here and shifted for GregorianCalendar's 0-based month; noon keeps
        // a time-zone offset of a few hours from moving the date to another day.
        formatter.setTime(new GregorianCalendar(year, month - 1, day, 12, 0).getTimeInMillis());
        return formatter;
    }

    private static LunarFormatter traditional(int year, int month, int day) {
        return at(new LunarFormatter(1, true, true, 1, true), year, month, day);
    }

    @Test
    public void newYearGivesEveryTokenAndTheFestival() {
        // Token by token: mm gives 正月, dd gives 初一, MM gives 丙寅月, DD gives 甲辰日 and yy gives 甲辰龙年,
        // while the literal text stays; 春节 is then appended after a space.
        assertEquals("农历正月初一 丙寅月 甲辰日 甲辰龙年 春节",
                traditional(2024, 2, 10).format("农历mm月dd MM DD yy", 5, true, true, true));
        // The day before is the last of the twelfth month.
        assertEquals("农历腊月三十 除夕", traditional(2024, 2, 9).format("农历mm月dd", 5, false, true, false));
        // The same date with the third boolean false drops 除夕, so that flag controls this
        // festival.
        assertEquals("农历腊月三十", traditional(2024, 2, 9).format("农历mm月dd", 5, false, false, false));
    }

    @Test
    public void leapMonthAndPlainNumbering() {
        assertEquals("闰二月初一", traditional(2023, 3, 22).format("mm月dd", 5, true, true, true));
        // Other constructor arguments drop the leap mark and the 初 day form, and yy gives only the
        // animal year.
        assertEquals("二月一 兔年", at(new LunarFormatter(0, false, false, 0, false), 2023, 3, 22)
                .format("mm月dd yy", 5, true, true, true));
    }

    @Test
    public void solarFestivalsAndTermsAreCutToTheLength() {
        assertEquals("八月廿九 国庆", traditional(2024, 10, 1).format("mm月dd", 2, true, true, true));
        // Only the fourth constructor argument differs from traditional: a 0 writes day 29 as 二十九
        // instead of 廿九. With all flags false, no festival is added.
        assertEquals("八月二十九", at(new LunarFormatter(1, true, true, 0, true), 2024, 10, 1)
                .format("mm月dd", 5, false, false, false));
        assertEquals("二月廿六 清明", traditional(2024, 4, 4).format("mm月dd", 5, true, true, true));
        // January and February terms count leap years up to the year before.
        assertEquals(" 立春", traditional(2026, 2, 4).format("", 5, false, false, true));
        // An empty pattern leaves only the term with its leading space; only the last flag is
        // true, so that flag alone brings in the solar term.
        assertEquals(" 小寒", traditional(2025, 1, 5).format("", 5, false, false, true));
    }
}
