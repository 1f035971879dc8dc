/*
 * Parses the response body as a JSON object and hands it to the subclass's parseJson; text that
 * isn't valid JSON is logged and yields null.
 */
package com.nortetia.flyme.weather.source;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonWeatherSource extends WeatherSource {

    @Override
    protected WeatherInfo parseResponse(final String result) {
        WeatherInfo data = null;
        try {
            JSONObject json = new JSONObject(result);
            data = parseJson(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Returns null when a needed field is missing.
     */
    protected abstract WeatherInfo parseJson(JSONObject json);

    public JsonWeatherSource(Context context, String cityCode, String cityInfo) {
        super(context, cityCode, cityInfo);
    }
}
