/*
 * Base class for Robolectric tests of the SDK. Before each test it clears Config's static fields,
 * starts a StubCollector on a free local port, and points the SDK's app, error and VDN URLs and
 * its key and channel at it. After each test it stops the timer, drains the executor and stops the
 * collector. Tests drive CCTVAgent through PageActivity's lifecycle hooks, fake network or
 * background state through Robolectric shadows, and check results in the cache file or in the
 * collector's received uploads.
 */
package com.pelvania.analysis.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import collector.StubCollector;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * Shared set-up: Config's static state reset, a stand-in collector on 127.0.0.1 as SERVER_URL,
 * and Activities that call the SDK from their lifecycle the way an app does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestCase {

    static final String KEY = "test-app-key";
    /**
     * Timeout in milliseconds shared by drain, waitFor and upload.
     */
    static final long WAIT = 10_000;

    public static class PageActivity extends Activity {
        @Override
        protected void onResume() {
            super.onResume();
            CCTVAgent.onResume(this);
        }

        @Override
        protected void onPause() {
            super.onPause();
            CCTVAgent.onPause(this);
        }
    }

    /**
     * A second Activity class with the same hooks, so a test can move from one page to another.
     */
    public static class OtherPageActivity extends PageActivity {
    }

    StubCollector collector;

    @Before
    public void resetSdk() throws Exception {
        // Config keeps static state that would otherwise carry over from one test into the next,
        // so every field is put back before the SDK is configured again.
        Config.SESSION_ID = null;
        Config.SESSION_START_TIME = null;
        Config.LONGITUDE = 0;
        Config.LATITUDE = 0;
        Config.TIMER_DELAY_MILLIS = 3 * 60 * 1000;
        Config.CUR_CONTEXT = null;
        Config.PREV_CONTEXT = null;
        Config.PREV_LINK = null;
        Config.tempPrevContext = null;
        Config.tempPrevLink = null;
        Config.START_PAGE = false;
        Config.DEBUG_ENABLED = false;
        Config.ONLY_WIFI = false;
        Config.CATCH_UNCAUGHT_EXCEPTIONS = false;
        Config.ON_ERROR = false;
        Config.APPKEY = null;
        Config.CHANNEL = null;
        Config.UMENG_ID = null;
        Config.GETUI_ID = null;
        Config.userInfo = null;
        Config.contentMap.clear();
        Config.appInfo = null;
        Config.VDN_UPLOAD_DATA = false;

        // Each test gets a new collector on a new port, so the URLs must be set again after the
        // reset above.
        collector = new StubCollector(KEY);
        CCTVAgent.setServerURL(collector.url(StubCollector.APP), collector.url(StubCollector.ERROR));
        Config.VDN_URL = collector.url(StubCollector.VDN);
        CCTVAgent.setAppkey(KEY);
        CCTVAgent.setChannel("test-channel");
    }

    @After
    public void stopSdk() throws Exception {
        // The timer is stopped before draining, and the queue is drained before the collector
        // stops, so queued uploads still reach an open port.
        CommonUtils.stopTimer();
        drain();
        collector.stop();
        // Clears any default handler installed during the test so it cannot affect later tests.
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    /** Waits until every task queued on the SDK's executor so far has run. */
    static void drain() throws Exception {
        // An empty task is submitted and awaited; on a single-thread executor it runs only after
        // everything queued before it. Throws TimeoutException after WAIT.
        Config.singleThreadExecutor.submit(() -> { }).get(WAIT, TimeUnit.MILLISECONDS);
    }

    static ActivityController<? extends PageActivity> open(Class<? extends PageActivity> page) {
        // setup() runs create, start and resume, so PageActivity's onResume hook calls the SDK.
        return Robolectric.buildActivity(page).setup();
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The process leaves the foreground, as when the user presses Home. */
    static void sendToBackground() {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                app().getPackageName(), 0, new String[]{app().getPackageName()});
        // The shadow's process list is replaced with one entry for this package at
        // IMPORTANCE_CACHED, which is not a foreground importance.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        ActivityManager am = (ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setProcesses(Collections.singletonList(process));
    }

    static void network(int type, String name) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, true);
        // newInstance leaves the type name unset, so it is written by reflection. For example,
        // network(ConnectivityManager.TYPE_WIFI, "WIFI") reports a connected Wi-Fi network.
        ReflectionHelpers.setField(info, "mTypeName", name);
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(info);
    }

    static File cacheFile() {
        return new File(CommonUtils.getCachedFile(app()));
    }

    /** The records of one array in the cache file; empty when there is no file. */
    static JSONArray cached(String key) throws Exception {
        File file = cacheFile();
        if (!file.exists())
            return new JSONArray();
        // Throws if the file exists but has no array under key.
        return new JSONObject(CommonUtils.readFile(file.getPath())).getJSONArray(key);
    }

    static boolean waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + WAIT;
        // Polls every 20 ms until the condition holds or WAIT runs out. The last check returns
        // false on timeout instead of throwing.
        while (!condition.call() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return condition.call();
    }

    /** Waits for the count-th upload to the collector and returns it. */
    JSONObject upload(int count) throws Exception {
        // count is 1-based: upload(2) waits for two posts to the app path and returns the second
        // one. Posts after count are ignored, and fewer than count by the deadline fails the test.
        List<String> got = collector.await(StubCollector.APP, count, WAIT);
        if (got.size() < count)
            throw new AssertionError("the collector received " + got.size() + " uploads, not " + count);
        return new JSONObject(got.get(count - 1));
    }
}
