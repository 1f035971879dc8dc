/*
 * Checks that DownListActivity fetches its list from the server set through
 * AppTestSupport.useServer. The first test serves one entry, reads it back from the ListView row
 * and checks that the loading layout is hidden afterwards. The second test sends the request to a
 * server that has already been shut down and expects the network error toast.
 */
package com.nortetia.flyme.tools.download;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.nortetia.flyme.tools.AppTestSupport;
import com.nortetia.flyme.tools.R;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownListActivityTest {
    /**
     * Each test instance gets its own server, and tearDown shuts it down.
     */
    private final MockWebServer server = new MockWebServer();

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void downloadListShowsTheServersEntries() throws Exception {
        // One entry, whose title is expected to appear in the row's text1.
        server.enqueue(new MockResponse().setBody("[{\"title\":\"Icons\",\"icon\":\"icons.png\",\"url\":\"icons.zip\"}]"));
        server.start();
        AppTestSupport.useServer(server);
        DownListActivity activity = Robolectric.setupActivity(DownListActivity.class);
        final ListView list = (ListView) activity.findViewById(android.R.id.list);
        AppTestSupport.waitFor(() -> list.getAdapter().getCount() > 0);

        // This is the first request the activity makes, a fixed path under the server base.
        assertEquals("/download/list.json", server.takeRequest().getPath());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Icons", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.loadingViewLayout).getVisibility());
    }

    @Test
    public void aFailedRequestSaysSo() throws Exception {
        server.start();
        AppTestSupport.useServer(server);
        // The server is started first so useServer gets a real address, then shut down so the
        // activity's request fails to connect.
        server.shutdown();
        DownListActivity activity = Robolectric.setupActivity(DownListActivity.class);
        // The test waits for any toast to appear, then compares its text with network_erro.
        AppTestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.network_erro), ShadowToast.getTextOfLatestToast());
    }
}
