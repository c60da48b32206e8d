/*
 * Runs the SDK under Robolectric with one Activity, NewsActivity, which sets up and starts
 * CCTVAgent in onCreate, registers a user and the page's content, passes onResume and onPause to
 * the agent, and records a player session and a share event. The test starts a StubCollector
 * before anything else, because onCreate reads its URLs from the static collector field. It then
 * builds the Activity, makes the process look like it is no longer in the foreground, pauses and
 * stops the Activity, waits for an upload on the APP path and prints each payload as indented
 * JSON.
 */
package com.pelvania.analysis.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;

import collector.StubCollector;

import com.pelvania.analysis.sdk.CCTVAgent;
import com.pelvania.analysis.sdk.CCTVC;
import com.pelvania.analysis.sdk.CCTVContent;
import com.pelvania.analysis.sdk.CCTVEvent;
import com.pelvania.analysis.sdk.CCTVPlayerStatus;
import com.pelvania.analysis.sdk.CCTVPlayerTracker;
import com.pelvania.analysis.sdk.CCTVUser;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The SDK as an app uses it: one Activity that reports its page, an event and a player to the
 * stand-in collector (stubs/). Robolectric plays Android: it opens the Activity, then sends the
 * app to the background, so the SDK uploads. Run with: mvn -B -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    /**
     * Static because Robolectric creates NewsActivity itself, so the Activity can only reach the
     * collector through this field; run must assign it before the Activity is built.
     */
    static StubCollector collector;

    public static class NewsActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            CCTVAgent.setDebug(true);
            // Both addresses point at the collector started in run; the second is the address the
            // SDK uses for error uploads.
            CCTVAgent.setServerURL(collector.url(StubCollector.APP), collector.url(StubCollector.ERROR));
            CCTVAgent.setAppkey("example-key");
            CCTVAgent.setChannel("example-channel");
            // The settings come before init, because init can already upload cached data to the
            // server URL set above.
            CCTVAgent.init(this);

            CCTVUser user = new CCTVUser();
            user.id = "user-42";
            CCTVAgent.setUserInfo(user);
            CCTVContent content = new CCTVContent();
            content.name = "Evening news";
            content.type = CCTVC.ContentType.VOD;
            content.link = "https://tv.example/v/VIDE123.shtml";
            // The content is registered against this Activity; page records take content_id from
            // the link's last path segment without its extension, so this link gives VIDE123.
            CCTVAgent.setContentInfo(content, this);
        }

        @Override
        protected void onResume() {
            super.onResume();
            // Passing onResume lets the SDK start timing this page.
            CCTVAgent.onResume(this);
        }

        @Override
        protected void onPause() {
            super.onPause();
            // The SDK ends the page here; when the process is no longer in the foreground, as run
            // arranges before pausing, this pause also triggers the upload.
            CCTVAgent.onPause(this);
        }

        void watchAndShare() {
            CCTVPlayerTracker player = new CCTVPlayerTracker(this);
            player.contentId = "VIDE123";
            player.name = "Evening news";
            CCTVPlayerStatus status = new CCTVPlayerStatus();
            status.rate = "1.0";
            status.url = "https://tv.example/v/VIDE123.m3u8";
            player.setStatus(CCTVC.PlayerStatus.PLAYING, status);
            // This status has no rate or URL; the tracker carries them over from the PLAYING
            // status, as JobsTest.playerTracking checks.
            player.setStatus(CCTVC.PlayerStatus.PAUSE, new CCTVPlayerStatus());
            player.endPlayer();

            CCTVEvent event = new CCTVEvent(this);
            event.eventId = CCTVC.EventId.SHARE;
            event.eventType = CCTVC.EventType.WECHAT;
            event.contentId = "VIDE123";
            CCTVAgent.onEvent(this, event);
        }
    }

    @Test
    public void run() throws Exception {
        collector = new StubCollector("example-key");
        try {
            // setup() runs create, start and resume, so onCreate configures the SDK before
            // onResume starts the page.
            ActivityController<NewsActivity> page = Robolectric.buildActivity(NewsActivity.class).setup();
            page.get().watchAndShare();

            // The user presses Home: the process is no longer in the foreground.
            Context app = page.get().getApplicationContext();
            // CommonUtils.isLeave looks for this package in the running-process list and treats
            // any importance other than IMPORTANCE_FOREGROUND as leaving, so this one-entry list
            // makes the pause below count as leaving the app.
            ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                    app.getPackageName(), 0, new String[]{app.getPackageName()});
            process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
            shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                    .setProcesses(Collections.singletonList(process));
            page.pause().stop();

            // Waits for one upload on the APP path, with 10_000 as the time limit.
            List<String> received = collector.await(StubCollector.APP, 1, 10_000);
            System.out.println("The collector received " + received.size() + " upload(s):");
            for (String payload : received) {
                System.out.println(new JSONObject(payload).toString(2));
            }
        } finally {
            // This is in finally so the collector is stopped even when the wait or the printing
            // throws.
            collector.stop();
        }
    }
}
