/*
 * Weather source that requests GetMoreWeather by city code and copies city, temp1 and weather1
 * from the weatherinfo object unchanged.
 */
package com.nortetia.flyme.weather.source;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class WnlWeatherSource extends JsonWeatherSource {
    @Override
    protected String buildUrl(String cityCode, String cityName) {
        return "http://weather.51wnl.com/weatherinfo/GetMoreWeather?cityCode=" + cityCode + "&weatherType=0";
    }

    @Override
    protected WeatherInfo parseJson(JSONObject json) {
        WeatherInfo result = null;
        try {
            result = new WeatherInfo();
            JSONObject weatherinfo = json.getJSONObject("weatherinfo");
            result.city = weatherinfo.getString("city");
            result.temperature = weatherinfo.getString("temp1");
            result.weather=weatherinfo.getString("weather1");
        } catch (JSONException e) {
            e.printStackTrace();
            // Any missing field discards the partly filled object, so null is returned.
            result = null;
        }

        return result;
    }

    public WnlWeatherSource(Context context, String cityCode, String cityInfo) {
        super(context, cityCode, cityInfo);
    }
}
