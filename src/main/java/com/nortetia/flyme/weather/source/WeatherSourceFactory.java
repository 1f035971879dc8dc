/*
 * Splits a "code|info" city string at its first | and picks a source by key: cdn, wnl and k78 map
 * to their own sources, and any other key maps to SinaWeatherSource.
 */
package com.nortetia.flyme.weather.source;

import android.content.Context;

import com.nortetia.flyme.common.utils.StringUtils;

public class WeatherSourceFactory {
    public static WeatherSource create(Context context, String source, String cityStr) {
        // "abc|def" gives code "abc" and info "def". A string without | makes indexOf return -1,
        // and substring then throws StringIndexOutOfBoundsException.
        String cityCode = cityStr.substring(0, cityStr.indexOf("|"));
        String cityInfo = cityStr.substring(cityStr.indexOf("|") + 1);
        if (StringUtils.safeEquals(source, "cdn")) {
            return new CdnWeatherSource(context, cityCode, cityInfo);
        } else if (StringUtils.safeEquals(source, "wnl")){
            return new WnlWeatherSource(context, cityCode, cityInfo);
        } else if (StringUtils.safeEquals(source, "k78")) {
            return new K780WeatherSource(context, cityCode, cityInfo);
        } else {
            return new SinaWeatherSource(context, cityCode, cityInfo);
        }
    }
}
