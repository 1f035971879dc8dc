/*
 * Tests each weather source that WeatherSourceFactory makes from a source name, with the test
 * class as the listener. Before each test the JVM HTTP proxy properties point at a MockWebServer,
 * so requests to the real host names arrive there and their request lines show the full URL. fetch
 * queues one body, builds a source, takes the request and polls the main looper until a result
 * arrives or the time runs out. The tests check each source's URL and its formatted result, and
 * that bodies missing the expected fields produce no callback.
 */
package com.nortetia.flyme.weather.source;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WeatherSourceTest implements WeatherSource.WeatherListener {
    private final Context context = RuntimeEnvironment.getApplication();
    private final MockWebServer server = new MockWebServer();
    /**
     * The last weather delivered to this listener; fetch resets it before each call.
     */
    private WeatherSource.WeatherInfo result;

    @Before
    public void pointTheHostsHere() throws Exception {
        server.start();
        // For plain HTTP, the proxy properties send absolute-URL requests to the mock server, so
        // the host and query show up in the request line.
        System.setProperty("http.proxyHost", server.getHostName());
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
    }

    @After
    public void stop() throws Exception {
        // Cleared so later tests in the same JVM connect directly again.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.shutdown();
    }

    @Override
    public void onWeatherUpdated(Context context, WeatherSource.WeatherInfo weather) {
        // Only stores the value; fetch's loop checks it to tell that a result arrived.
        result = weather;
    }

    /** Creates the source for the setting's name, serves body and returns the request line. */
    private String fetch(String source, String body) throws Exception {
        // Reset so the polling loop waits for this call's result, and a source that never reports
        // leaves null.
        result = null;
        server.enqueue(new MockResponse().setBody(body));
        // The city argument is a code and a name joined by '|', the same shape as the city picker
        // result.
        WeatherSource weatherSource = WeatherSourceFactory.create(context, source, "101010100|北京");
        weatherSource.addListener(this);
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        // Polls at most 50 × 50 ms = 2.5 s, idling the main looper each time so posted callbacks
        // run. It stops early once result is set.
        for (int i = 0; i < 50 && result == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return request.getRequestLine();
    }

    @Test
    public void eachSourceParsesItsResponse() throws Exception {
        assertTrue(fetch("cdn", "{\"data\":{\"city\":\"北京\",\"forecast\":[{\"low\":\"低温 3℃\",\"high\":\"高温 12℃\",\"type\":\"晴\"}]}}")
                .contains("wthrcdn.etouch.cn/weather_mini?citykey=101010100"));
        // The cdn source strips the prefixes from the low and high strings and writes the low
        // value first.
        assertEquals("北京 3℃~12℃ 晴", result.toString());

        assertTrue(fetch("wnl", "{\"weatherinfo\":{\"city\":\"北京\",\"temp1\":\"12℃~3℃\",\"weather1\":\"多云\"}}")
                .contains("weather.51wnl.com/weatherinfo/GetMoreWeather?cityCode=101010100"));
        // The wnl source passes temp1 through unchanged, so its "12℃~3℃" order stays.
        assertEquals("北京 12℃~3℃ 多云", result.toString());

        assertTrue(fetch("k78", "{\"result\":{\"citynm\":\"北京\",\"weather\":\"阴\",\"temp_low\":\"3\",\"temp_high\":\"12\"}}")
                .contains("api.k780.com:88/?app=weather.today&weaid=101010100"));
        // The k78 source gets bare numbers and adds ℃ to each.
        assertEquals("北京 3℃~12℃ 阴", result.toString());

        // Any other name, the default "sina" included, is Sina; the city goes as GB2312.
        assertTrue(fetch("sina", "<?xml version=\"1.0\"?><Profiles><Weather><city>北京</city><status1>小雨</status1>"
                + "<temperature1>12</temperature1><temperature2>3</temperature2></Weather></Profiles>")
                .contains("php.weather.sina.com.cn/xml.php?city=%B1%B1%BE%A9"));
        assertEquals("北京 3℃~12℃ 小雨", result.toString());
    }

    @Test
    public void aResponseWithoutTheFieldsTellsNoListener() throws Exception {
        // An empty forecast and a body that is not JSON both leave result null after the full
        // polling time.
        fetch("cdn", "{\"data\":{\"city\":\"北京\",\"forecast\":[]}}");
        assertNull(result);
        fetch("wnl", "not json");
        assertNull(result);
    }
}
