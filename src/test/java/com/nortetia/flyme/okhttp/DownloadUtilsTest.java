/*
 * Checks that DownloadUtils treats HTTP error statuses as failures rather than delivering the
 * body. A 404 on download must reach onFailure and leave no target file, and a 500 on fetchUrl
 * must return null. MockWebServer serves queued responses in order, so download must make its
 * request first and take the 404, and fetchUrl then takes the 500.
 */
package com.nortetia.flyme.okhttp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.nortetia.flyme.okhttp.callback.ResponseCallback;
import com.nortetia.flyme.tools.AppTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadUtilsTest {

    @Test
    public void httpErrorsFailInsteadOfDeliveringTheBody() throws Exception {
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setResponseCode(404).setBody("missing"));
        server.enqueue(new MockResponse().setResponseCode(500).setBody("error"));
        server.start();
        final List<String> events = new ArrayList<>();
        File target = new File(System.getProperty("java.io.tmpdir"), "download-utils-test.bin");
        // The target is deleted first, so the later exists check reflects only this download.
        target.delete();
        DownloadUtils.download(server.url("/a").toString(), target, new ResponseCallback<String>() {
            @Override
            public void onFailure(Call call, Exception e) {
                events.add("failure");
            }

            @Override
            public void onSuccess(String result) {
                events.add("success");
            }
        });
        // download reports through the callback asynchronously, so the test waits until exactly
        // one event has been recorded.
        AppTestSupport.waitFor(() -> events.size() == 1);
        assertEquals("failure", events.get(0));
        // The failed download must not create the target file.
        assertFalse(target.exists());
        // This is the second queued response, the 500.
        assertNull(DownloadUtils.fetchUrl(server.url("/b").toString()));
        server.shutdown();
    }
}
