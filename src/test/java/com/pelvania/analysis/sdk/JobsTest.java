/*
 * Starts each SDK feature through its public entry points under Robolectric and checks what ends
 * up in the local cache, read with cached(node), or at the collector, read with upload(n). The
 * helpers open, drain, network, sendToBackground, app, cacheFile and waitFor come from
 * SdkTestCase. Most tests call drain after the SDK calls and before reading the cache.
 */
package com.pelvania.analysis.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Bundle;

import collector.StubCollector;

import java.security.Permission;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** One test for each job in JOBS.md, started the way an app starts it. */
public class JobsTest extends SdkTestCase {

    /**
     * The content is registered against the Activity before setup, so the first page record
     * already carries it, and pause ends that page. prev_page is empty because no page came before
     * it.
     */
    @Test
    public void pageStatistics() throws Exception {
        network(ConnectivityManager.TYPE_WIFI, "WIFI");
        CCTVUser user = new CCTVUser();
        user.id = "user-1";
        CCTVAgent.setUserInfo(user);
        ActivityController<PageActivity> page = Robolectric.buildActivity(PageActivity.class);
        CCTVContent content = new CCTVContent();
        // content_id is expected to be VIDE123, because linkToId drops the query and the .shtml
        // extension.
        content.link = "https://tv.example/v/VIDE123.shtml?x=1";
        content.name = "news";
        CCTVAgent.setContentInfo(content, page.get());
        page.setup().pause();
        drain();

        JSONObject record = cached(Config.JSON_PAGE_NODE).getJSONObject(0);
        assertNotNull(record.getString("session_id"));
        assertNotNull(record.getString("session_start_time"));
        assertNotNull(record.getString("page_start_time"));
        assertTrue(record.getLong("duration") >= 0);
        assertEquals(PageActivity.class.getName(), record.getString("cur_page"));
        assertEquals("", record.getString("prev_page"));
        assertEquals("VIDE123", record.getString("content_id"));
        assertEquals("news", record.getString("content_name"));
        assertEquals("user-1", record.getString("user_id"));
        assertEquals("WIFI", record.getString("network_type"));
        // Only the presence of the coordinates is checked, since this test sets no location.
        assertTrue(record.has("longitude") && record.has("latitude"));

        // The next page's duration runs from its own start, not from the previous page's end.
        Thread.sleep(500);
        open(OtherPageActivity.class).pause();
        drain();
        assertTrue(cached(Config.JSON_PAGE_NODE).getJSONObject(1).getLong("duration") < 500);
    }

    /**
     * sendToBackground makes the app count as leaving, so pausing ends the page and sends one
     * upload holding the page record and the open player record. Afterwards the session ID, the
     * content map and the stored page start time are all reset.
     */
    @Test
    public void leavingTheAppUploadsAndResets() throws Exception {
        ActivityController<? extends PageActivity> page = open(PageActivity.class);
        CCTVAgent.setContentInfo(new CCTVContent(), page.get());
        CCTVPlayerTracker player = new CCTVPlayerTracker(page.get());
        player.setStatus(CCTVC.PlayerStatus.PLAYING, new CCTVPlayerStatus());
        sendToBackground();
        page.pause();
        drain();

        JSONObject sent = upload(1);
        assertEquals(1, sent.getJSONArray(Config.JSON_PAGE_NODE).length());
        assertEquals(1, sent.getJSONArray(Config.JSON_PLAYER_NODE).length());
        assertNull(Config.SESSION_ID);
        assertTrue(Config.contentMap.isEmpty());
        assertEquals(0, CommonUtils.getPageStartTime(app()));
        // Polled rather than asserted at once, since the file can be removed after pause returns.
        assertTrue(waitFor(() -> !cacheFile().exists()));
    }

    /**
     * With a 300 ms period the timer fires while upload(1) waits: it ends the open page, which is
     * uploaded, and starts a new session, so SESSION_ID is set again but differs from the first
     * one.
     */
    @Test
    public void sessionExpiryStartsANewSession() throws Exception {
        Config.TIMER_DELAY_MILLIS = 300;
        open(PageActivity.class);
        drain();
        String first = Config.SESSION_ID;

        JSONObject sent = upload(1);
        // Stops further ticks so the session ID cannot change again before the assertions.
        CommonUtils.stopTimer();
        drain();
        assertEquals(PageActivity.class.getName(), sent.getJSONArray(Config.JSON_PAGE_NODE).getJSONObject(0).getString("cur_page"));
        assertNotNull(Config.SESSION_ID);
        assertNotEquals(first, Config.SESSION_ID);
    }

    /**
     * endPage without a started page writes nothing, so no cache file is created; one startPage
     * and endPage pair writes exactly one page record.
     */
    @Test
    public void fragmentPages() throws Exception {
        CCTVAgent.endPage(app());
        assertFalse(cacheFile().exists());
        CCTVAgent.startPage(app());
        CCTVAgent.endPage(app());
        assertEquals(1, cached(Config.JSON_PAGE_NODE).length());
    }

    /**
     * An event with only contentId set is recorded with event_id SUM and event_num "1".
     */
    @Test
    public void events() throws Exception {
        CCTVEvent event = new CCTVEvent(app());
        event.contentId = "c1";
        CCTVAgent.onEvent(app(), event);
        drain();

        JSONObject record = cached(Config.JSON_EVENT_NODE).getJSONObject(0);
        assertEquals("SUM", record.getString("event_id"));
        assertEquals("1", record.getString("event_num"));
        assertEquals("c1", record.getString("content_id"));
    }

    /**
     * The error type and stack text passed to onError are stored unchanged.
     */
    @Test
    public void manualErrors() throws Exception {
        CCTVAgent.onError(app(), "NullPointerException", "at Example.run");
        drain();

        JSONObject record = cached(Config.JSON_APP_ERROR_NODE).getJSONObject(0);
        assertEquals("NullPointerException", record.getString("error_type"));
        assertEquals("at Example.run", record.getString("stacktrace"));
    }

    /**
     * Once the handler is installed, an uncaught exception on any thread is saved and uploaded
     * before the process exits, and error_type holds the exception's toString().
     */
    @Test
    public void crashIsSavedBeforeTheFlush() throws Exception {
        CCTVAgent.setCatchUncaughtExceptions(true);
        open(PageActivity.class);
        drain();
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);

        // CrashHandler ends with System.exit(1): counted and refused here so the test JVM lives on.
        AtomicInteger exits = new AtomicInteger();
        // checkPermission is left empty so that installing this manager blocks nothing else; only
        // checkExit refuses.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exits.incrementAndGet();
                throw new SecurityException("exit refused in test");
            }
        });
        try {
            crash();
            JSONArray errors = upload(1).getJSONArray(Config.JSON_APP_ERROR_NODE);
            assertEquals("java.lang.IllegalStateException: boom", errors.getJSONObject(0).getString("error_type"));
            assertTrue(errors.getJSONObject(0).getString("stacktrace").contains("boom"));

            // A cache file that can't be read still lets the app exit.
            CommonUtils.writeFile(cacheFile().getPath(), "{");
            crash();
            // Two exits, one per crash: the second crash still exits even though the cache file
            // cannot be read.
            assertEquals(2, exits.get());
        } finally {
            System.setSecurityManager(null);
        }
    }

    /**
     * The exception is thrown from a new thread so that the default uncaught-exception handler
     * receives it rather than JUnit; join waits up to WAIT for that thread to end.
     */
    private static void crash() throws Exception {
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        crashing.start();
        crashing.join(WAIT);
        drain();
    }

    /**
     * Two setStatus calls give two player_action entries in call order, so the PAUSE entry is at
     * index 1.
     */
    @Test
    public void playerTracking() throws Exception {
        CCTVPlayerTracker player = new CCTVPlayerTracker(app());
        player.contentId = "v1";
        CCTVPlayerStatus playing = new CCTVPlayerStatus();
        playing.rate = "1.5";
        playing.url = "https://tv.example/v1.m3u8";
        player.setStatus(CCTVC.PlayerStatus.PLAYING, playing);
        player.setStatus(CCTVC.PlayerStatus.PAUSE, new CCTVPlayerStatus());
        player.endPlayer();

        JSONObject record = cached(Config.JSON_PLAYER_NODE).getJSONObject(0);
        assertEquals("v1", record.getString("content_id"));
        JSONArray actions = record.getJSONArray("player_action");
        assertEquals(2, actions.length());
        assertEquals("PAUSE", actions.getJSONObject(1).getString("player_status"));
        // rate and url carried forward from the earlier status
        assertEquals("1.5", actions.getJSONObject(1).getString("player_rate"));
        assertEquals("https://tv.example/v1.m3u8", actions.getJSONObject(1).getString("player_url"));
    }

    /**
     * An event is cached first. init then uploads it with a non-empty send_time in the common
     * block, deletes the cache file, and raises today's submitted_count to 1 in the separate
     * _SUBMITTED preferences.
     */
    @Test
    public void initUploadsTheCache() throws Exception {
        CCTVAgent.onEvent(app(), new CCTVEvent(app()));
        drain();
        CCTVAgent.init(app());

        JSONObject sent = upload(1);
        assertEquals(1, sent.getJSONArray(Config.JSON_EVENT_NODE).length());
        assertFalse(sent.getJSONObject("common").getString("send_time").isEmpty());
        assertTrue(waitFor(() -> !cacheFile().exists()));
        assertEquals(1, app().getSharedPreferences(Config.CTVIT_SHARED_PREFERENCES + "_SUBMITTED", Context.MODE_PRIVATE)
                .getInt("submitted_count", 0));
    }

    /**
     * Values from the setters are used first. Once the app key is set to an empty string and the
     * channel to null, getCommonData falls back to the CCTV_APPKEY and CCTV_CHANNEL manifest
     * metadata.
     */
    @Test
    public void commonBlockFromSettersAndManifest() throws Exception {
        CCTVAgent.setUmengId("umeng-1");
        CCTVAgent.setGetuiId("getui-1");
        JSONObject common = Data.getCommonData(app());
        assertEquals(KEY, common.getString("app_key"));
        assertEquals("test-channel", common.getString("channel"));
        assertEquals("umeng-1", common.getString("umeng_id"));
        assertEquals("getui-1", common.getString("getui_id"));
        // Resolution must be two numbers joined by '*', such as 480*800.
        assertTrue(common.getString("resolution").matches("\\d+\\*\\d+"));
        assertTrue(common.has("device_id") && common.has("manufacturer") && common.has("os_version"));

        Bundle metaData = new Bundle();
        metaData.putString("CCTV_APPKEY", "manifest-key");
        metaData.putString("CCTV_CHANNEL", "manifest-channel");
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).applicationInfo.metaData = metaData;
        CCTVAgent.setAppkey("");
        CCTVAgent.setChannel(null);
        common = Data.getCommonData(app());
        assertEquals("manifest-key", common.getString("app_key"));
        assertEquals("manifest-channel", common.getString("channel"));
    }

    /**
     * The first post is made before setVdnUploadData(true) and must send nothing. After one upload
     * arrives, a 300 ms wait confirms that no second upload follows.
     */
    @Test
    public void vdnPostsOnlyWhenSwitchedOn() throws Exception {
        VdnEntity entity = new VdnEntity();
        entity.contentId = "vdn-1";
        VdnData.post(app(), entity);
        CCTVAgent.setVdnUploadData(true);
        VdnData.post(app(), entity);

        JSONObject sent = new JSONObject(collector.await(StubCollector.VDN, 1, WAIT).get(0));
        assertEquals(KEY, sent.getJSONObject("common").getString("app_key"));
        assertEquals("vdn-1", sent.getJSONArray("video").getJSONObject(0).getString("content_id"));
        Thread.sleep(300);
        assertEquals(1, collector.received(StubCollector.VDN).size());
    }

    /**
     * Fine location is granted and only the network provider is enabled, so GPS has no fix; the
     * network fix of 116.4 and 39.9 is stored and then copied into the next page record.
     */
    @Test
    public void locationGoesIntoPageRecords() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLongitude(116.4);
        location.setLatitude(39.9);
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);

        AppInfo.getLongitudeAndLatitudeOrCell(app());
        open(PageActivity.class).pause();
        drain();

        JSONObject record = cached(Config.JSON_PAGE_NODE).getJSONObject(0);
        assertEquals(116.4, record.getDouble("longitude"), 1e-9);
        assertEquals(39.9, record.getDouble("latitude"), 1e-9);
    }

    /**
     * With debug off, a full start and end pair logs nothing under the CCTVAgent tag; once debug
     * is on, even an endPage with no open page writes a log line.
     */
    @Test
    public void debugLogOnlyWhenOn() throws Exception {
        CCTVAgent.setDebug(false);
        CCTVAgent.startPage(app());
        CCTVAgent.endPage(app());
        assertTrue(ShadowLog.getLogsForTag("CCTVAgent").isEmpty());

        CCTVAgent.setDebug(true);
        CCTVAgent.endPage(app());
        assertFalse(ShadowLog.getLogsForTag("CCTVAgent").isEmpty());
    }

    /**
     * Using received rather than await checks that the upload had already finished when
     * onKillProcess returned; the session is cleared afterwards.
     */
    @Test
    public void killProcessFlushes() throws Exception {
        open(PageActivity.class);
        CCTVAgent.onKillProcess(app());
        // The app may kill its process as soon as onKillProcess returns.
        assertEquals(1, collector.received(StubCollector.APP).size());

        JSONObject sent = upload(1);
        assertEquals(1, sent.getJSONArray(Config.JSON_PAGE_NODE).length());
        assertNull(Config.SESSION_ID);
    }
}
