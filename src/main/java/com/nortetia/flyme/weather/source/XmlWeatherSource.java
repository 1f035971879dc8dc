/*
 * Feeds the response text into an Android pull parser and lets the subclass's parseXml walk it; an
 * error while setting up the parser is logged and yields null.
 */
package com.nortetia.flyme.weather.source;

import android.content.Context;
import android.util.Xml;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class XmlWeatherSource extends WeatherSource {

    @Override
    protected WeatherInfo parseResponse(String result) {
        WeatherInfo data = null;
        try {
            XmlPullParser pullParser = Xml.newPullParser();
            // A fresh parser starts at START_DOCUMENT, which is the first event parseXml sees.
            pullParser.setInput(new StringReader(result));
            data = parseXml(pullParser);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }
        return data;
    }

    protected abstract WeatherInfo parseXml(XmlPullParser pullParser);

    public XmlWeatherSource(Context context, String cityCode, String cityInfo) {
        super(context, cityCode, cityInfo);
    }
}
