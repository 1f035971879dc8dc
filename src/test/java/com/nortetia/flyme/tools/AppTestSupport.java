/*
 * Shared helpers for the Robolectric tests. They point the app's static server settings at a local
 * MockWebServer, register an account and device id on the shadow system services, and drive the
 * main looper until an asynchronous result appears. useServer rewrites static state, so it has to
 * run before the screen under test is built. startNotFoundServer combines starting a server with
 * useServer.
 */
package com.nortetia.flyme.tools;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.nortetia.flyme.common.utils.ConstUtils;
import com.nortetia.flyme.tools.play.OssClient;
import com.nortetia.flyme.tools.policy.UpdateChecker;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/** Test helpers: the content server on this machine, a device with an account, waiting. */
public final class AppTestSupport {
    private AppTestSupport() {
    }

    /** Points the content server URL and the OSS endpoint at the given server; forgets any config. */
    public static void useServer(MockWebServer server) throws Exception {
        // The config map is static and lives as long as the JVM, so it is emptied by reflection.
        // Otherwise config fetched from an earlier test's server would still be seen.
        Field config = UpdateChecker.class.getDeclaredField("configMap");
        config.setAccessible(true);
        ((Map<?, ?>) config.get(null)).clear();
        // server.url("/") yields the server's root URL ending in a slash, so relative paths such
        // as download/list.json can be appended directly.
        ConstUtils.NORTETIA_URL = server.url("/").toString();
        OssClient.endPoint = ConstUtils.NORTETIA_URL;
        // Setting the static singleton to null drops any client that was built while the endpoint
        // named an earlier server.
        Field instance = OssClient.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** A started content server that answers 404 (no content, no licence) and is in use. */
    public static MockWebServer startNotFoundServer() throws Exception {
        MockWebServer server = new MockWebServer();
        // Each queued response answers exactly one request, so twenty 404s cover the requests a
        // single test makes.
        for (int i = 0; i < 20; i++) {
            server.enqueue(new MockResponse().setResponseCode(404));
        }
        server.start();
        useServer(server);
        return server;
    }

    /** A Meizu account and a device id, which the licence check needs. */
    public static void addAccount(Context context) {
        // The account and device id are registered on Robolectric's shadow AccountManager and
        // TelephonyManager, which hand them to the app as a device would.
        shadowOf(AccountManager.get(context)).addAccount(new Account("12345678", "com.meizu.account"));
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");
    }

    /** Runs the main looper (its clock too) until the condition holds, for at most 15 s. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline uses wall-clock time, because the looper's own clock is moved forward
        // artificially inside the loop.
        long end = System.currentTimeMillis() + 15000;
        // The condition is checked before the first round, so a condition that already holds
        // returns at once without idling.
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Each round advances the main looper's clock by 20 ms and runs whatever is now due.
            // It then sleeps 20 ms of real time so background threads can finish and post back to
            // the main thread.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }
}
