/*
 * Covers three lock-screen hooks: ClockHook on KeyguardStatusView, CarrierNameHook on CarrierText
 * and LockScreenHook on KeyguardBottomAreaView. Each test writes settings, installs the hook on
 * the class and builds the view. It then runs the hooked onFinishInflate or updateCarrierText
 * through call and checks size, alpha, visibility or the children the hook added. The weather test
 * also sends HTTP through a MockWebServer set as proxy, and polls the main looper until the
 * background fetch fills in the text.
 */
package com.nortetia.flyme.hook.keyguard;

import static com.nortetia.flyme.hook.HookTests.call;
import static com.nortetia.flyme.hook.HookTests.defaultPrefs;
import static com.nortetia.flyme.hook.HookTests.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AnalogClock;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.android.keyguard.CarrierText;
import com.android.keyguard.KeyguardStatusView;
import com.android.systemui.statusbar.phone.KeyguardBottomAreaView;
import com.nortetia.flyme.common.utils.ConstUtils;
import com.nortetia.flyme.hook.controls.KeyguardLunarView;
import com.nortetia.flyme.hook.keyguard.carrier.CarrierNameHook;
import com.nortetia.flyme.tools.policy.ShareManager;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeyguardHooksTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void clockHookAppliesSizeTransparencySecondsAndAnalogClock() throws Throwable {
        // The size is stored as the string "120" and the transparency as the int 50.
        new ClockHook().installHooks(KeyguardStatusView.class, null, write(defaultPrefs(),
                ConstUtils.KEYGUARD_CLOCK_SIZE, "120", ConstUtils.KEYGUARD_CLOCK_TRANSPARENCY, 50,
                ConstUtils.KEYGUARD_CLOCK_SHOW_SECOND, true, ConstUtils.KEYGUARD_ANALOG_CLOCK, true), null);
        KeyguardStatusView view = new KeyguardStatusView(context);
        call(KeyguardStatusView.class.getMethod("onFinishInflate"), view);

        assertEquals(120f, view.mClockView.getTextSize(), 0.01f);
        // A transparency of 50 becomes an alpha of 0.5.
        assertEquals(0.5f, view.mClockView.getAlpha(), 0.01f);
        assertEquals("H:mm:ss", view.mClockView.getFormat24Hour().toString());
        // With the analog clock on, the digital clock is hidden and an AnalogClock is inserted as
        // child 0, with the clock size 120 as its width.
        assertEquals(View.GONE, view.mClockView.getVisibility());
        assertTrue(view.getChildAt(0) instanceof AnalogClock);
        assertEquals(120, view.getChildAt(0).getLayoutParams().width);
    }

    @Test
    public void carrierTextFollowsTheHideSettingLive() throws Throwable {
        // A fresh receiver on this test's application.
        de.robv.android.xposed.XposedHelpers.setStaticObjectField(ShareManager.class, "instance", null);
        // The config permission is granted before the hook installs, as in the colour test.
        shadowOf((android.app.Application) context).grantPermissions(ShareManager.CONFIG_PERMISSION);
        new CarrierNameHook().installHooks(CarrierText.class, null,
                write(defaultPrefs(), ConstUtils.HIDE_CARRIER_TEXT, true), null);
        CarrierText carrier = new CarrierText(context);
        // With hiding on, updateCarrierText leaves the view GONE.
        call(CarrierText.class.getMethod("updateCarrierText"), carrier);
        assertEquals(View.GONE, carrier.getVisibility());

        context.sendBroadcast(new Intent(ShareManager.CHANGE_ACTION)
                .putExtra("name", ConstUtils.HIDE_CARRIER_TEXT).putExtra("value", "0"));
        // Once the "0" broadcast is delivered the view is VISIBLE again, with no second
        // updateCarrierText call.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, carrier.getVisibility());
    }

    @Test
    public void lockScreenShowsLunarDateAndTheWeatherOfTheChosenCity() throws Throwable {
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody("<Profiles><Weather><city>上海</city><status1>晴</status1>"
                + "<temperature1>12</temperature1><temperature2>3</temperature2></Weather></Profiles>"));
        // The server must be started before its host name and port are read for the proxy
        // properties.
        server.start();
        // The weather hosts are reached through this machine, as a proxy.
        System.setProperty("http.proxyHost", server.getHostName());
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        try {
            new LockScreenHook().installHooks(KeyguardBottomAreaView.class, null, write(defaultPrefs(),
                    ConstUtils.KEYGUARD_LUNAR_SHOW, true, ConstUtils.KEYGUARD_WEATHER_SOURCE, "sina",
                    ConstUtils.KEYGUARD_WEATHER_CITY_CODE, "101010100|北京", ConstUtils.KEYGUARD_WEATHER_CITY_NAME, "上海",
                    ConstUtils.KEYGUARD_WEATHER_SHOW_ICON, true), context.getResources());
            KeyguardBottomAreaView area = new KeyguardBottomAreaView(context);
            call(KeyguardBottomAreaView.class.getMethod("onFinishInflate"), area);

            // takeRequest returns null after five seconds with no request, and this line then
            // throws.
            assertTrue(server.takeRequest(5, TimeUnit.SECONDS).getRequestLine().contains("php.weather.sina.com.cn/xml.php?city=%C9%CF%BA%A3"));
            // The hook adds a LinearLayout as the area's first child, holding the lunar view at
            // index 0 and the weather text at index 1.
            LinearLayout box = (LinearLayout) area.getChildAt(0);
            assertEquals(View.VISIBLE, box.getChildAt(0).getVisibility());
            assertTrue(box.getChildAt(0) instanceof KeyguardLunarView);
            TextView weather = (TextView) box.getChildAt(1);
            // Polls up to 50 times, 100 ms apart (about five seconds), idling the main looper so
            // the result posted from the fetch is applied.
            for (int i = 0; i < 50 && weather.getVisibility() != View.VISIBLE; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // The text is city, low~high in ℃, then status: temperature2 gives 3 and temperature1
            // gives 12.
            assertEquals("上海 3℃~12℃ 晴", weather.getText().toString());
            // With the icon setting on, a left compound drawable is set.
            assertTrue(weather.getCompoundDrawables()[0] != null);
        } finally {
            // Clears the proxy and stops the server even on failure, so later tests connect
            // directly.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            server.shutdown();
        }
    }
}
