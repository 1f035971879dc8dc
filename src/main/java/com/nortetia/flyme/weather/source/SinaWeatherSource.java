/*
 * Weather source that requests XML by city name and walks it with a pull parser. Recording starts
 * only after a Weather start tag, and city, status1, temperature2 and temperature1 are taken from
 * their element text. Parsing stops at the first Weather end tag and returns what was gathered.
 */
package com.nortetia.flyme.weather.source;

import android.content.Context;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SinaWeatherSource extends XmlWeatherSource {
    @Override
    protected String buildUrl(String cityCode, String cityName) {
        String url = null;
        try {
            // The city name is encoded as GB2312 bytes in the query string; if that charset is
            // unsupported the exception is logged and null is returned.
            url = "http://php.weather.sina.com.cn/xml.php?city=" + URLEncoder.encode(cityName, "gb2312")
                    + "&password=YOUR_PASSWORD&day=0";
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return url;
    }

    @Override
    protected WeatherInfo parseXml(XmlPullParser pullParser) {
        WeatherInfo data = null;
        String temperature1 = null;
        String temperature2 = null;
        try {
            int eventType = pullParser.getEventType();
            while (eventType!=XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        String nodeName = pullParser.getName();
                        // node的分割
                        if(nodeName.equals("Weather")){
                            // Each Weather start tag begins a new result, but the temperature
                            // locals keep values from earlier blocks.
                            data = new WeatherInfo();
                        }
                        // Tags before the first Weather element are skipped because there is no
                        // object to fill yet.
                        if(data==null){
                            break;
                        }

                        // nextText reads the element's text and leaves the parser on its end tag,
                        // so the next() at the loop bottom moves past it.
                        if(nodeName.equals("city")){
                            // 记录解析出来的值
                            data.city = pullParser.nextText();
                        }
                        if(nodeName.equals("status1")){
                            // 记录解析出来的值
                            data.weather = pullParser.nextText();
                        }
                        if(nodeName.equals("temperature2")){
                            // 记录解析出来的值
                            temperature2 = pullParser.nextText()+"℃";
                        }
                        if(nodeName.equals("temperature1")){
                            // 记录解析出来的值
                            temperature1 = pullParser.nextText()+"℃";
                        }
                        // 记录解析出来的值
                        if(data.temperature==null && temperature2!=null && temperature1!=null){
                            // Set once, when both values are known, as temperature2~temperature1;
                            // temperature2 5 and temperature1 12 give "5℃~12℃". Later tags never
                            // overwrite it.
                            data.temperature = temperature2+"~"+temperature1;
                        }

                        break;
                    case XmlPullParser.END_TAG:
                        String name=pullParser.getName();
                        if(name.equals("Weather")){
                            // Returning at the first Weather end tag means any later Weather
                            // blocks are never read.
                            return data;
                        }
                        break;
                    default:
                        break;
                }
                eventType = pullParser.next(); // 跳到下一个事件
            }
            // With no Weather end tag, the document end returns whatever was gathered, possibly
            // null.
            return data;
        } catch (XmlPullParserException e) {
            // Malformed XML or a read error is logged and yields null.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public SinaWeatherSource(Context context, String cityCode, String cityInfo) {
        super(context, cityCode, cityInfo);

    }
}
