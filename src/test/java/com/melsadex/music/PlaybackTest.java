/*
 * Playback from the page: the media service's session, notification, locks and artwork, and the
 * controls that come back to the page, each started as the app starts it.
 */
package com.melsadex.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;

import java.io.ByteArrayOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Drives the media service through the bridge the page uses. Each test sends a JSON payload or a
 * flag through MelsadexAndroidBridge. deliver then takes the intent the app started the service
 * with and runs onStartCommand on a fresh or a running service. The assertions read the service's
 * session, notification, locks and artwork. Playback state is read from the framework
 * MediaSession's private field. Controls are sent in as the system, a notification intent or a
 * broadcast would send them, and read back as the script the page last received.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    MainActivity activity;
    MainActivity.MelsadexAndroidBridge bridge;

    @Before
    public void start() {
        // The bridge comes from the started activity, so the calls below take the same path as the
        // page's script.
        this.activity = TestApp.start();
        this.bridge = TestApp.bridge(this.activity);
    }

    // The intent the app last started the media service with, delivered to a running service.
    MelsadexMediaService deliver(MelsadexMediaService service) {
        // Takes the next queued start intent, not the latest one. With two updates and one
        // deliver, the older update would be the one delivered.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Null builds and creates a new service, as a first start does; passing a service back
        // models one that is already running.
        if (service == null) {
            service = Robolectric.buildService(MelsadexMediaService.class).create().get();
        }
        // The start id is always 1 here; the controls test calls onStartCommand itself when it
        // needs other ids.
        service.onStartCommand(intent, 0, 1);
        return service;
    }

    // The state the service last gave its session, as the session keeps it.
    static PlaybackState sessionState(MelsadexMediaService service) {
        // Reads the framework's private mPlaybackState, so a platform rename of that field breaks
        // this helper.
        return ReflectionHelpers.getField(service.mediaSession, "mPlaybackState");
    }

    @Test
    public void updateMediaPublishesSessionNotificationAndLocks() {
        // The payload gives a negative position and a fractional duration in seconds.
        this.bridge.updateMedia("{\"title\":\"Song\",\"artist\":\"Band\",\"album\":\"Disc\",\"duration\":215.5,\"position\":-3,\"playing\":true}");
        MelsadexMediaService service = deliver(null);
        PlaybackState state = sessionState(service);
        assertEquals(PlaybackState.STATE_PLAYING, state.getState());
        // The position of -3 is stored as 0.
        assertEquals(0, state.getPosition());
        // A duration of 215.5 seconds becomes 215500 ms.
        assertEquals(215500, service.durationMs);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(1001, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("Song|Band|Disc", notification.extras.getString(Notification.EXTRA_TITLE) + "|"
                + notification.extras.getString(Notification.EXTRA_TEXT) + "|" + notification.extras.getString(Notification.EXTRA_SUB_TEXT));
        assertEquals("Previous|Pause|Next", notification.actions[0].title + "|" + notification.actions[1].title + "|" + notification.actions[2].title);
        // Playing holds both locks and registers the receiver; the update with playing false below
        // checks that all three are released.
        assertTrue(service.wakeLock.isHeld() && service.wifiLock.isHeld() && service.receiverRegistered);

        // A payload with only a title and playing false keeps the notification, now with Play as
        // its middle action.
        this.bridge.updateMedia("{\"title\":\"Song\",\"playing\":false}");
        deliver(service);
        assertEquals("Play", shadowOf(service).getLastForegroundNotification().actions[1].title.toString());
        assertFalse(service.wakeLock.isHeld() || service.wifiLock.isHeld() || service.receiverRegistered);
    }

    @Test
    public void blankTitleStopsAndBlankPayloadEndsIdleService() {
        this.bridge.updateMedia("{\"title\":\"Song\",\"playing\":true}");
        MelsadexMediaService service = deliver(null);
        // A title of only spaces counts as nothing playing. The session stops and goes inactive,
        // and the foreground is dropped, yet the service does not stop itself.
        this.bridge.updateMedia("{\"title\":\"  \",\"playing\":true}");
        deliver(service);
        assertEquals(PlaybackState.STATE_STOPPED, sessionState(service).getState());
        assertFalse(service.mediaSession.isActive());
        assertFalse(service.wakeLock.isHeld() || service.foregroundStarted);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertFalse(shadowOf(service).isStoppedBySelf());

        // A blank payload delivered to a newly created service, with nothing playing, makes that
        // service stop itself.
        this.bridge.updateMedia(" ");
        MelsadexMediaService idle = deliver(null);
        assertTrue(shadowOf(idle).isStoppedBySelf());
    }

    @Test
    public void artworkIsFetchedLocallyAndAppliedWhileCurrent() throws Exception {
        // An 8 x 8 PNG encoded in memory, served by the local host as a valid cover.
        Bitmap image = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        try (TestHosts hosts = new TestHosts()) {
            hosts.bodies.put("/art/cover.png", png.toByteArray());
            hosts.bodies.put("/art/huge.png", new byte[4194305]);
            String cover = "http://127.0.0.1:" + hosts.port() + "/art/cover.png";
            this.bridge.updateMedia("{\"title\":\"Song\",\"playing\":true,\"cover\":\"" + cover + "\"}");
            MelsadexMediaService service = deliver(null);
            // Waits for the fetch, then runs the main looper so the result posted back is applied
            // to the service and its notification.
            service.artworkFuture.get();
            TestApp.idle(0);
            assertNotNull(service.artwork);
            assertNotNull(shadowOf(service).getLastForegroundNotification().getLargeIcon());

            // Though the URL names a public host, the requests check shows TestHosts serves it.
            // The oversized body is fetched, but no artwork is set.
            this.bridge.updateMedia("{\"title\":\"Song\",\"playing\":true,\"cover\":\"https://lh3.googleusercontent.com/art/huge.png\"}");
            deliver(service);
            service.artworkFuture.get();
            TestApp.idle(0);
            assertTrue(hosts.requests.contains("/art/huge.png"));
            assertNull(service.artwork);

            // Three covers are refused before any fetch: a different host, a path through a
            // dot-named directory, and the local host written as localhost instead of 127.0.0.1.
            // Each leaves artworkFuture null.
            for (String rejected : new String[]{"https://evil.example/art/cover.png", "http://127.0.0.1:" + hosts.port() + "/.hidden/x.png",
                    "http://localhost:" + hosts.port() + "/art/cover.png"}) {
                this.bridge.updateMedia("{\"title\":\"Song\",\"playing\":true,\"cover\":\"" + rejected + "\"}");
                deliver(service);
                assertNull(service.artworkFuture);
            }
        }
    }

    @Test
    public void staleArtworkIsNotApplied() {
        this.bridge.updateMedia("{\"title\":\"Song\",\"playing\":true,\"cover\":\"https://lh3.googleusercontent.com/new.png\"}");
        MelsadexMediaService service = deliver(null);
        // A setter for the old URL runs after the service moved on to the new cover, so its bitmap
        // must not be applied.
        new unnamed.ArtworkSetter(service, "https://lh3.googleusercontent.com/old.png", Bitmap.createBitmap(2, 2, Bitmap.Config.RGB_565), 3).run();
        assertNull(service.artwork);
    }

    @Test
    public void playbackActiveKeepsPageRunningAndHoldsLocks() {
        // setPlaybackActive starts the service as well, which is why deliver finds an intent here.
        this.bridge.setPlaybackActive(true);
        assertTrue(this.activity.backgroundPlayback);
        MelsadexMediaService service = deliver(null);
        assertTrue(service.wakeLock.isHeld() && service.wifiLock.isHeld());
        // Pausing both the page's WebView and the activity while playback is active still ends
        // with onResume called on the WebView.
        this.activity.webView.onPause();
        this.activity.onPause();
        assertTrue(shadowOf(this.activity.webView).wasOnResumeCalled());
        this.bridge.setPlaybackActive(false);
        deliver(service);
        assertFalse(service.wakeLock.isHeld() || service.wifiLock.isHeld());
    }

    @Test
    public void controlsReachThePage() {
        this.bridge.updateMedia("{\"title\":\"Song\",\"playing\":true}");
        MelsadexMediaService service = deliver(null);
        // mCbStub is the session's private framework stub. Calling onSeekTo on it enters as the
        // system UI would, and the seek of 90500 ms reaches the page as 90.5 seconds.
        MediaSession.CallbackStub system = ReflectionHelpers.getField(service.mediaSession, "mCbStub");
        system.onSeekTo("com.android.systemui", 1, 1000, 90500);
        TestApp.idle(0);
        assertEquals("window.__MELSADEX_MEDIA_ACTION__ && window.__MELSADEX_MEDIA_ACTION__(\"seek\", 90.5);", TestApp.pageScript(this.activity));
        // Notification actions arrive as intents to onStartCommand, and the page script already
        // shows this one without idling.
        service.onStartCommand(new Intent("com.melsadex.music.action.NEXT"), 0, 2);
        assertTrue(TestApp.pageScript(this.activity).contains("(\"next\", undefined)"));
        // The noisy-audio broadcast turns into a pause only after the main looper runs.
        service.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        TestApp.idle(0);
        assertTrue(TestApp.pageScript(this.activity).contains("(\"pause\", undefined)"));

        // With no activity reference, PREVIOUS reaches no page, so the last script is still the
        // pause.
        MainActivity.activityRef = null;
        service.onStartCommand(new Intent("com.melsadex.music.action.PREVIOUS"), 0, 3);
        assertTrue(TestApp.pageScript(this.activity).contains("(\"pause\", undefined)"));
    }
}
