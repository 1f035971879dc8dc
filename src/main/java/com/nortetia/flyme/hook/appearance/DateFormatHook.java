/*
 * When the twelve-hour preference is on, rewrites the morning/afternoon marker in formatted times
 * for Chinese-language locales into a finer period name picked by hour of day from hourPeriods.
 * Two independent hooks do this. One runs after
 * android.text.format.DateFormat.format(CharSequence, Calendar) and swaps the marker in the
 * returned text. The other runs after SimpleDateFormat.append and swaps it inside the output
 * buffer. Both take the hour from the Calendar being formatted and use it to index hourPeriods,
 * and the first keeps a lock-guarded cache of the marker strings for the current default locale.
 */
package com.nortetia.flyme.hook.appearance;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.SpannableString;

import com.nortetia.flyme.common.utils.ConstUtils;
import com.nortetia.flyme.xposed.HookEntrance;

import de.robv.android.xposed.IXposedHookZygoteInit;
import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedHelpers;

import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class DateFormatHook implements HookEntrance.HookLifecycle {

    /**
     * Marker strings for the cached locale, indexed by Calendar.AM_PM (0 or 1); only read and
     * written inside the synchronized block of the DateFormat hook.
     */
    private String[] amPmStrings;
    /**
     * Looked up once at class initialization; if the lookup fails the trace is printed and the
     * field stays null. Only the DateFormat hook uses it.
     */
    private static Class<?> localeDataClass;
    /**
     * Locale that amPmStrings was loaded for; null until the first format call, so that first call
     * always loads the strings.
     */
    private Locale locale;

    static {
        try {
            localeDataClass = Class.forName("libcore.icu.LocaleData");
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Exactly 24 entries, indexed by Calendar.HOUR_OF_DAY (0 to 23); for example a time of 14:30
     * selects index 14, "下午".
     */
    private static String[] hourPeriods = {"午夜", "凌晨", "凌晨", "凌晨", "黎明",
            "拂晓", "清晨", "早晨", "早晨", "上午", "上午", "中午", "中午", "中午",
            "下午", "下午", "下午", "黄昏", "傍晚", "傍晚", "晚上", "晚上", "晚上", "午夜"};

    /**
     * Hook格式化时间的方法
     */
    @Override
    public void initZygote(IXposedHookZygoteInit.StartupParam startupParam, SharedPreferences pref, Resources res) {
        // The preference is read once here, so later changes to it neither add nor remove hooks
        // that were already decided at this point.
        if (pref.getBoolean(ConstUtils.TWELVE_HOUR_FORMAT, false)) {
            // 1. DateFormat.format(CharSequence, Calendar)：把上午/下午替换为按小时划分的时段
            try {
                Class<?> dateFormatClass = XposedHelpers.findClass(
                        "android.text.format.DateFormat", null);
                XposedHelpers.findAndHookMethod(dateFormatClass, "format",
                        CharSequence.class, Calendar.class,
                        new XC_MethodHook() {
                            @Override
                            protected void afterHookedMethod(
                                    final MethodHookParam param)
                                    throws Throwable {
                                String systemLanguage = Locale.getDefault().getLanguage();
                                // 仅处理中文
                                if (!systemLanguage.equals("zh")) {
                                    return;
                                }
                                CharSequence formatString = (CharSequence) param.args[0];
                                // Only a pattern containing an 'a' character is rewritten; the
                                // scan stops at the first one and replaces once, and a pattern
                                // with no 'a' leaves the original result untouched.
                                for (int i = 0, len = formatString.length(); i < len; ++i) {
                                    if (formatString.charAt(i) == 'a') {
                                        Calendar calendar = (Calendar) param.args[1];
                                        // amPmStrings is cached per default locale and reloaded
                                        // from LocaleData only when that locale changes, so
                                        // repeated formatting skips the lookup. Threads format
                                        // at once, so the pair is read and written under a lock.
                                        String amPm;
                                        synchronized (DateFormatHook.this) {
                                            if (!Locale.getDefault().equals(locale)) {
                                                locale = Locale.getDefault();
                                                Object localeData = XposedHelpers.callStaticMethod(localeDataClass, "get", Locale.getDefault());
                                                amPmStrings = (String[]) XposedHelpers.getObjectField(localeData, "amPm");
                                            }
                                            amPm = amPmStrings[calendar.get(Calendar.AM_PM)];
                                        }
                                        int hour = calendar.get(Calendar.HOUR_OF_DAY);
                                        boolean isSpannableString = param.getResult() instanceof SpannableString;
                                        // Every occurrence of the marker in the result is
                                        // replaced; for example at 06:15 the marker "上午" becomes
                                        // "清晨", index 6 of hourPeriods.
                                        String changeText = param.getResult().toString().replaceAll(amPm, hourPeriods[hour]);
                                        // The result keeps its type: a SpannableString result
                                        // comes back as a new SpannableString built from the
                                        // rewritten plain text, and anything else comes back as a
                                        // String.
                                        if (isSpannableString) {
                                            param.setResult(new SpannableString(changeText));
                                        } else {
                                            param.setResult(changeText);
                                        }
                                        return;
                                    }
                                }
                            }
                        });
            } catch (Throwable e) {
                // A failed lookup or hook is only printed, so the SimpleDateFormat hook below is
                // still attempted.
                e.printStackTrace();
            }

            // 2. SimpleDateFormat.append：替换已写入缓冲区的上午/下午
            try {
                XC_MethodHook appendHook = new XC_MethodHook() {
                    @Override
                    protected void afterHookedMethod(final MethodHookParam param)
                            throws Throwable {
                        // The language comes from the formatter's own formatData locale, not the
                        // default locale, so the decision follows each SimpleDateFormat instance.
                        Object formatData = XposedHelpers.getObjectField(param.thisObject, "formatData");
                        Locale loc = (Locale) XposedHelpers.getObjectField(formatData, "locale");
                        if (!loc.getLanguage().equals("zh")) {
                            return;
                        }
                        // args[3] is the pattern character being appended; its index in
                        // PATTERN_CHARS identifies the field, and only index 14 continues.
                        String ch = param.args[3].toString();
                        StringBuffer formatBuffer = (StringBuffer) param.args[0];
                        String patternChars = (String) XposedHelpers.getStaticObjectField(SimpleDateFormat.class, "PATTERN_CHARS");
                        int pos = patternChars.indexOf(ch);
                        if (pos != 14) {
                            // 只处理上午/下午字段
                            return;
                        }
                        // Both the marker index and the hour are read from the formatter's
                        // calendar field.
                        Calendar calendar = (Calendar) XposedHelpers.getObjectField(param.thisObject, "calendar");
                        String amPm = ((String[]) XposedHelpers.getObjectField(formatData, "ampms"))[calendar.get(Calendar.AM_PM)];
                        int hour = calendar.get(Calendar.HOUR_OF_DAY);
                        // The first occurrence of the marker anywhere in the buffer is replaced;
                        // when indexOf gives -1 the buffer is left as it is.
                        int amPmBeginIndex = formatBuffer.indexOf(amPm);
                        if (amPmBeginIndex != -1) {
                            formatBuffer = formatBuffer.replace(amPmBeginIndex, amPmBeginIndex + amPm.length(), hourPeriods[hour]);
                            param.args[0] = formatBuffer;
                        }
                    }
                };

                // append is matched by its exact parameter list; if the runtime lacks that
                // signature the lookup throws and the error is only printed.
                XposedHelpers.findAndHookMethod(SimpleDateFormat.class, "append", StringBuffer.class, FieldPosition.class, List.class,
                        char.class, int.class, appendHook);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

}
