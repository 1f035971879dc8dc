/*
 * Supplies ClockFormatBase with a time-format field name, "timeFormat_Hm" when 24-hour is
 * requested and "timeFormat_hm" otherwise.
 */
package com.nortetia.flyme.hook.appearance;

public class TwentyFourHourClockHook extends ClockFormatBase {
    /**
     * 根据传递过来的“是否24小时制”标记，返回对应的timeFormatString系统字符串函数名字
     *
     * @param is24Hour 是否24小时制
     * @return 应对24小时制的timeFormatString系统字符串函数名字
     */
    @Override
    protected String getTimeFormatField(boolean is24Hour) {
        return is24Hour ? "timeFormat_Hm" : "timeFormat_hm";
    }
}
