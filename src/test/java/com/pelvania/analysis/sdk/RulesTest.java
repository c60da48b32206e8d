/*
 * Checks the rules behind the jobs by calling SDK internals such as Data.sendToServer,
 * Collect.endPage and AppInfo.getDeviceId directly, then reading the cache or the collector.
 */
package com.pelvania.analysis.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import collector.StubCollector;

import java.net.ServerSocket;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** The rules the jobs rest on: upload replies, only-Wi-Fi, page duration, prev_page, device id. */
public class RulesTest extends SdkTestCase {

    @Test
    public void uploadReplyPaths() throws Exception {
        // An unknown app key gets succeed "0": the data goes to the error URL and the cache is dropped.
        CCTVAgent.setAppkey("unknown-key");
        CCTVAgent.onError(app(), "E", "stack");
        drain();
        Data.sendToServer(app());
        assertEquals(1, collector.received(StubCollector.APP).size());
        assertEquals(1, collector.received(StubCollector.ERROR).size());
        assertFalse(cacheFile().exists());

        // No reply at all keeps the cache for the next upload.
        int closedPort;
        // Binding port 0 picks a free port, and closing the socket leaves nothing listening on it,
        // so the next upload cannot connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        CCTVAgent.setServerURL("http://127.0.0.1:" + closedPort + StubCollector.APP, collector.url(StubCollector.ERROR));
        CCTVAgent.onError(app(), "E", "stack");
        drain();
        // With the connection refused, post returns null: the cache file stays and the error
        // address still has only its earlier upload.
        Data.sendToServer(app());
        assertTrue(cacheFile().exists());
        assertEquals(1, collector.received(StubCollector.ERROR).size());
    }

    /**
     * While onlyWifi is on and the network is mobile, init keeps the cached error; after switching
     * to WIFI, init uploads it and the cache file is removed.
     */
    @Test
    public void onlyWifiHoldsUploadsBackOffWifi() throws Exception {
        CCTVAgent.setOnlyWifi(true);
        network(ConnectivityManager.TYPE_MOBILE, "MOBILE");
        CCTVAgent.onError(app(), "E", "stack");
        drain();
        CCTVAgent.init(app());
        // A fixed wait, after which nothing may have arrived at the collector.
        Thread.sleep(500);
        assertTrue(collector.received(StubCollector.APP).isEmpty());
        assertTrue(cacheFile().exists());

        network(ConnectivityManager.TYPE_WIFI, "WIFI");
        CCTVAgent.init(app());
        upload(1);
        assertTrue(waitFor(() -> !cacheFile().exists()));
    }

    @Test
    public void pageDurationIsAbsoluteAndCappedAtFiveHours() throws Exception {
        long now = System.currentTimeMillis();
        CommonUtils.setPageStartTime(app(), now + 60_000);
        Collect.endPage(app());
        CommonUtils.setPageStartTime(app(), now - 6 * 60 * 60 * 1000L);
        Collect.endPage(app());

        long reversed = cached(Config.JSON_PAGE_NODE).getJSONObject(0).getLong("duration");
        assertTrue(reversed > 55_000 && reversed <= 60_000);
        assertEquals(0, cached(Config.JSON_PAGE_NODE).getJSONObject(1).getLong("duration"));
    }

    /**
     * Pausing, resuming and pausing OtherPageActivity again gives two page records in one session.
     * Both name the first Activity as prev_page with its link as prev_link, so resuming the same
     * screen does not make it its own previous page.
     */
    @Test
    public void sessionAndPrevPageStayOnPauseAndResumeOfTheSameScreen() throws Exception {
        ActivityController<? extends PageActivity> first = open(PageActivity.class);
        CCTVContent content = new CCTVContent();
        content.link = "https://tv.example/first";
        CCTVAgent.setContentInfo(content, first.get());
        first.pause();
        ActivityController<? extends PageActivity> second = open(OtherPageActivity.class);
        second.pause();
        second.resume();
        second.pause();
        drain();

        String session = cached(Config.JSON_PAGE_NODE).getJSONObject(0).getString("session_id");
        for (int i : new int[]{1, 2}) {
            JSONObject record = cached(Config.JSON_PAGE_NODE).getJSONObject(i);
            assertEquals(session, record.getString("session_id"));
            assertEquals(OtherPageActivity.class.getName(), record.getString("cur_page"));
            assertEquals(PageActivity.class.getName(), record.getString("prev_page"));
            assertEquals("https://tv.example/first", record.getString("prev_link"));
        }
    }

    /**
     * The ID from TelephonyManager is returned while permission is granted. After the second
     * device ID is set, ANDROID_ID is returned instead, and one further ANDROID_ID value makes
     * getDeviceId return Build.SERIAL.
     */
    @Test
    public void deviceIdFallbackChain() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager tm = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setDeviceId("861234567890123");
        assertEquals("861234567890123", AppInfo.getDeviceId(app()));

        shadowOf(tm).setDeviceId("000000000000000");
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals("a1b2c3", AppInfo.getDeviceId(app()));

        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        assertEquals(Build.SERIAL, AppInfo.getDeviceId(app()));
    }
}
