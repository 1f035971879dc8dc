/*
 * Builds a text line for the current date from a pattern. setTime feeds one instant to both a
 * Gregorian Calendar and ICU's ChineseCalendar and precomputes whether the lunar day is the year's
 * last. format then replaces each token through token(), appends the festival and solar-term
 * lookups, and returns the text. setTime or refreshDate must run before format, since both
 * calendars otherwise keep the time of construction and lastDayOfYear stays false. The calendars
 * are fields reused on every call, so one instance holds one date at a time.
 */
package com.nortetia.flyme.common.alphabet;

import android.icu.util.ChineseCalendar;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Formats the current date of the Chinese lunar calendar. Pattern tokens: "mm" lunar month,
 * "dd" lunar day, "MM" and "DD" the sexagenary (干支) month and day, "yy" the zodiac year; the rest
 * is copied. The calendar arithmetic is ICU's ChineseCalendar; solar terms follow the 21st-century
 * rule day = [Y * 0.2422 + C] - [L / 4].
 */
public class LunarFormatter {
    private static final String STEMS = "甲乙丙丁戊己庚辛壬癸";
    private static final String BRANCHES = "子丑寅卯辰巳午未申酉戌亥";
    private static final String ZODIAC = "鼠牛虎兔龙蛇马羊猴鸡狗猪";
    private static final String NUMBERS = "一二三四五六七八九十";
    private static final String[] TERMS = {"小寒", "大寒", "立春", "雨水", "惊蛰", "春分", "清明", "谷雨",
            "立夏", "小满", "芒种", "夏至", "小暑", "大暑", "立秋", "处暑", "白露", "秋分", "寒露", "霜降",
            "立冬", "小雪", "大雪", "冬至"};
    /**
     * One constant per entry of TERMS, in the same order, two per Gregorian month starting with
     * January; solarTerm picks them by month * 2 and month * 2 + 1.
     */
    private static final double[] TERM_C = {5.4055, 20.12, 3.87, 18.73, 5.63, 20.646, 4.81, 20.1,
            5.52, 21.04, 5.678, 21.37, 7.108, 22.83, 7.5, 23.13, 7.646, 23.042, 8.318, 23.438,
            7.438, 22.36, 7.18, 21.94};
    /** month * 100 + day, then the name. */
    private static final Object[] LUNAR_FESTIVALS = {101, "春节", 115, "元宵节", 202, "龙抬头", 505, "端午节",
            707, "七夕", 715, "中元节", 815, "中秋节", 909, "重阳节", 1208, "腊八节"};
    /**
     * Same layout as the lunar table, keyed by Gregorian month and day; for example 1001 is
     * October 1.
     */
    private static final Object[] SOLAR_FESTIVALS = {101, "元旦", 214, "情人节", 308, "妇女节", 312, "植树节",
            501, "劳动节", 504, "青年节", 601, "儿童节", 701, "建党节", 801, "建军节", 910, "教师节",
            1001, "国庆节", 1225, "圣诞节"};
    private static final Pattern TOKENS = Pattern.compile("mm|dd|MM|DD|yy");

    private final int monthStyle;
    private final boolean leapMark;
    private final boolean dayPrefix;
    private final int dayStyle;
    private final boolean ganzhiYear;
    private final Calendar solar = Calendar.getInstance();
    private final ChineseCalendar lunar = new ChineseCalendar();
    /**
     * Set by setTime; the lunar festival lookup in format shows 除夕 for it instead of a table
     * entry.
     */
    private boolean lastDayOfYear;

    /**
     * @param monthStyle 1 names months 1, 11 and 12 正, 冬 and 腊; 0 numbers them
     * @param leapMark   puts 闰 before a leap month
     * @param dayPrefix  writes days 1 to 10 as 初一..初十
     * @param dayStyle   1 writes days 21 to 29 as 廿一..廿九; 0 as 二十一..
     * @param ganzhiYear "yy" gives the sexagenary year before the zodiac (丙午马年)
     */
    public LunarFormatter(int monthStyle, boolean leapMark, boolean dayPrefix, int dayStyle, boolean ganzhiYear) {
        this.monthStyle = monthStyle;
        this.leapMark = leapMark;
        this.dayPrefix = dayPrefix;
        this.dayStyle = dayStyle;
        this.ganzhiYear = ganzhiYear;
    }

    /** Takes the current date. */
    public void refreshDate() {
        setTime(System.currentTimeMillis());
    }

    void setTime(long millis) {
        solar.setTimeInMillis(millis);
        lunar.setTimeInMillis(millis);
        ChineseCalendar next = new ChineseCalendar();
        next.setTimeInMillis(millis);
        // Adding one day to a copy tells whether tomorrow starts month 0, so a twelfth month of 29
        // or 30 days is handled without knowing its length.
        next.add(Calendar.DATE, 1);
        // 除夕 is the last day of the twelfth month, the day before the new year.
        lastDayOfYear = lunar.get(Calendar.MONTH) == 11 && next.get(Calendar.MONTH) == 0;
    }

    private static String number(int n) {
        // Example: 7 gives 七, 15 gives 十五, 20 gives 二十, 23 gives 二十三; n must be from 1 to 99.
        return n <= 10 ? String.valueOf(NUMBERS.charAt(n - 1))
                : (n < 20 ? "十" : NUMBERS.charAt(n / 10 - 1) + "十") + (n % 10 == 0 ? "" : String.valueOf(NUMBERS.charAt(n % 10 - 1)));
    }

    private String monthName() {
        int month = lunar.get(Calendar.MONTH) + 1;
        // ChineseCalendar months are 0-based, hence the + 1; the named months apply only with
        // monthStyle 1.
        String name = monthStyle == 1 && month == 1 ? "正" : monthStyle == 1 && month == 11 ? "冬"
                : monthStyle == 1 && month == 12 ? "腊" : number(month);
        return (leapMark && lunar.get(ChineseCalendar.IS_LEAP_MONTH) == 1 ? "闰" : "") + name;
    }

    private String dayName() {
        int day = lunar.get(Calendar.DAY_OF_MONTH);
        // The 初 form is checked first, so day 10 becomes 初十; days 20 and 30 stay 二十 and 三十 in
        // either day style.
        if (day <= 10 && dayPrefix) {
            return "初" + number(day);
        }
        if (day > 20 && day < 30 && dayStyle == 1) {
            return "廿" + number(day - 20);
        }
        return number(day);
    }

    private static String ganzhi(int index) {
        // The cycle index gives stem index % 10 and branch index % 12; example: 17 gives 辛 (stem
        // 7) and 巳 (branch 5).
        return "" + STEMS.charAt(index % 10) + BRANCHES.charAt(index % 12);
    }

    private String token(String token) {
        // ICU's YEAR field counts years within the 60-year cycle from 1, so subtracting 1 gives
        // the 0-based cycle index that ganzhi and ZODIAC expect.
        int cycleYear = lunar.get(Calendar.YEAR) - 1;
        switch (token) {
            case "mm":
                return monthName();
            case "dd":
                return dayName();
            case "MM": {
                // The month follows the lunar month: 正月 of a 甲 or 己 year is 丙寅.
                int month = lunar.get(Calendar.MONTH) + 1;
                // Each year stem moves the first-month stem by 2; example: in a 乙 year (cycle
                // index 1) month 1 gives (2 + 1 + 1) % 10 = 4, 戊, with branch (1 + 1) % 12 = 2, 寅.
                int stem = (cycleYear % 10 * 2 + month + 1) % 10;
                int branch = (month + 1) % 12;
                return "" + STEMS.charAt(stem) + BRANCHES.charAt(branch) + "月";
            }
            case "DD": {
                // Days since 1970-01-01, a 辛巳 day (17 in the cycle).
                GregorianCalendar utc = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
                // Clearing zeroes the time fields, so set gives midnight UTC of the local date, an
                // exact multiple of a day; example: 1970-01-02 gives epoch day 1 and index 18, 壬午.
                utc.clear();
                utc.set(solar.get(Calendar.YEAR), solar.get(Calendar.MONTH), solar.get(Calendar.DAY_OF_MONTH));
                long epochDay = Math.floorDiv(utc.getTimeInMillis(), 86400000L);
                return ganzhi((int) Math.floorMod(epochDay + 17, 60)) + "日";
            }
            default:
                // "yy" is the only token left for default. Example: cycle index 42 gives 丙午 and
                // ZODIAC[42 % 12 = 6], 马.
                return (ganzhiYear ? ganzhi(cycleYear) : "") + ZODIAC.charAt(cycleYear % 12) + "年";
        }
    }

    private static String find(Object[] table, int key) {
        for (int i = 0; i < table.length; i += 2) {
            // Keys sit at even indexes with their names right after them; no match gives null,
            // which format leaves out.
            if ((Integer) table[i] == key) {
                return (String) table[i + 1];
            }
        }
        return null;
    }

    private String solarTerm() {
        int year = solar.get(Calendar.YEAR);
        int month = solar.get(Calendar.MONTH);
        // Example for June 2024 (month 5, so k = 10, 芒种): y = 24, 24 * 0.2422 + 5.678 = 11.49,
        // floor 11, minus 24 / 4 = 6 gives June 5.
        int y = year % 100;
        for (int k = month * 2; k <= month * 2 + 1; k++) {
            // The January and February terms count the leap years up to the year before.
            int day = (int) Math.floor(y * 0.2422 + TERM_C[k]) - Math.floorDiv(k < 4 ? y - 1 : y, 4);
            if (day == solar.get(Calendar.DAY_OF_MONTH)) {
                return TERMS[k];
            }
        }
        return null;
    }

    /**
     * Fills the pattern, then adds the lunar festival, the solar festival and the solar term of the
     * day when asked for and there is one, each cut to maxLength characters.
     */
    public String format(String pattern, int maxLength, boolean solarFest, boolean fest, boolean term) {
        StringBuffer out = new StringBuffer();
        Matcher m = TOKENS.matcher(pattern);
        while (m.find()) {
            // appendReplacement treats '$' and '\' in the replacement text as special; the token
            // texts never contain either.
            m.appendReplacement(out, token(m.group()));
        }
        m.appendTail(out);
        String[] extras = new String[3];
        // No lunar festival is looked up in a leap month, so a leap month carrying a festival's
        // month and day shows none.
        if (fest && lunar.get(ChineseCalendar.IS_LEAP_MONTH) == 0) {
            // The key is month * 100 + day, so the 15th of the eighth month gives 815, 中秋节.
            extras[0] = lastDayOfYear ? "除夕"
                    : find(LUNAR_FESTIVALS, (lunar.get(Calendar.MONTH) + 1) * 100 + lunar.get(Calendar.DAY_OF_MONTH));
        }
        if (solarFest) {
            extras[1] = find(SOLAR_FESTIVALS, (solar.get(Calendar.MONTH) + 1) * 100 + solar.get(Calendar.DAY_OF_MONTH));
        }
        if (term) {
            extras[2] = solarTerm();
        }
        for (String extra : extras) {
            if (extra != null) {
                // Extras always come in the order lunar festival, solar festival, solar term, each
                // after one space; maxLength must not be negative.
                out.append(' ').append(extra.length() > maxLength ? extra.substring(0, maxLength) : extra);
            }
        }
        return out.toString();
    }
}
