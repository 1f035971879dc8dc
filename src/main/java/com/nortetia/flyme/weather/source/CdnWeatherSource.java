/*
 * Weather source that fetches the mini weather JSON by city code. It reads the city name and
 * today's entry into a WeatherInfo, where today's entry is the first element of data.forecast.
 */
package com.nortetia.flyme.weather.source;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CdnWeatherSource extends JsonWeatherSource {

    @Override
    protected String buildUrl(String cityCode, String cityName) {
        return "http://wthrcdn.etouch.cn/weather_mini?citykey=" + cityCode;
    }

    @Override
    protected WeatherInfo parseJson(JSONObject json) {
        WeatherInfo result = null;
        try {
            result = new WeatherInfo();

            JSONObject data = json.getJSONObject("data");
            result.city = data.getString("city");
            JSONArray forecast = data.getJSONArray("forecast");
            JSONObject forecast0 = forecast.getJSONObject(0);
            String low = forecast0.getString("low");
            // Keeps only the text after the first space, so "low 5℃" becomes "5℃"; with no space,
            // indexOf gives -1 and substring(0) keeps the whole string.
            low = low.substring(low.indexOf(" ") + 1).trim();
            String high = forecast0.getString("high");
            high = high.substring(high.indexOf(" ") + 1).trim();

            result.weather = forecast0.getString("type");
            // Builds low~high, e.g. "5℃~12℃".
            result.temperature = low + '~' + high;
        } catch (JSONException e) {
            e.printStackTrace();
            result = null;
        } catch (Throwable e) {
            e.printStackTrace();
            result = null;
        }

        return result;
    }

    public CdnWeatherSource(Context context, String cityCode, String cityInfo) {
        super(context, cityCode, cityInfo);
    }
}
