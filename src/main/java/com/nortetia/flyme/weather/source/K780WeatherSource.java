/*
 * Weather source that queries the weather.today endpoint by city code and builds a WeatherInfo
 * from the result object's citynm, weather, temp_low and temp_high fields.
 */
package com.nortetia.flyme.weather.source;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class K780WeatherSource extends JsonWeatherSource {
    @Override
    protected String buildUrl(String cityCode, String cityName) {
        return "http://api.k780.com:88/?app=weather.today&weaid=" + cityCode
                + "&appkey=YOUR_APP_KEY&sign=YOUR_SIGN&format=json";
    }

    @Override
    protected WeatherInfo parseJson(JSONObject json) {
        try {
            WeatherInfo info = new WeatherInfo();
            JSONObject jsonObject = json.getJSONObject("result");
            info.city = jsonObject.getString("citynm");
            info.weather = jsonObject.getString("weather");
            // Appends ℃ to each bound, e.g. temp_low 5 and temp_high 12 give "5℃~12℃".
            info.temperature = jsonObject.getString("temp_low") + "℃~"
                    + jsonObject.getString("temp_high")+"℃";
            return info;
        } catch (JSONException e) {
            // Any missing field or non-object result falls through to return null.
            e.printStackTrace();
        }
        return null;
    }

    public K780WeatherSource(Context context, String cityCode, String cityInfo) {
        super(context, cityCode, cityInfo);
    }
}
