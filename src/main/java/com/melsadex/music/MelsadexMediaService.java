/*
 * Runs as a started Android service that mirrors the app's playback status into a MediaSession, a
 * media-style foreground notification and system locks. UPDATE intents carry a JSON payload whose
 * values are copied into the shared title, artist, album, duration, position and playing fields,
 * and refreshPlaybackState then publishes those fields to the session and the notification.
 * Controls from the session, the notification buttons or unplugged headphones are not acted on
 * here; they are forwarded as named events through MainActivity.Companion.emitEvent. Wake lock,
 * Wi-Fi lock, noisy-audio receiver and foreground status are taken while playing and dropped
 * together by tearDown, and the locks stay null when their system service is unavailable.
 */
package com.melsadex.music;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;

import unnamed.CompatApi;
import unnamed.DispatchTask;
import unnamed.ReceiverCompat;
import unnamed.ForegroundCompat;
import unnamed.ObjectUtil;
import unnamed.StringJoiner;
import unnamed.StringMatcher;

public final class MelsadexMediaService extends Service {
    /**
     * One background thread for artwork jobs, so they run off the main thread and one at a time;
     * onDestroy shuts it down with shutdownNow.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Main-thread handler used to schedule wakeLockRenewer; onDestroy clears everything queued on
     * it.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public MediaSession mediaSession;
    /**
     * Pending artwork job for artworkUrl; it is cancelled when the cover changes, when the track
     * is cleared, or when the service is destroyed.
     */
    public Future artworkFuture;
    public WifiManager.WifiLock wifiLock;
    public PowerManager.WakeLock wakeLock;
    /**
     * Prevents registering becomingNoisyReceiver twice or unregistering it when it was never
     * registered, since unregisterReceiver throws for an unknown receiver.
     */
    public boolean receiverRegistered;
    /**
     * Becomes true only after a startForeground call returns without throwing, so tearDown calls
     * stopForeground once per foreground period.
     */
    public boolean foregroundStarted;
    /**
     * Set first in onDestroy so a renewer run that is already in flight stops rescheduling itself.
     */
    public boolean destroyed;
    /**
     * Set by acquireLocks and cleared by releaseLocks; wakeLockRenewer checks it, so a renewal
     * queued before the release does nothing.
     */
    public boolean playbackActive;
    /**
     * The text fields start as empty strings, so the blank-title checks treat the service as
     * having no track until the first UPDATE that carries a title.
     */
    public String title = "";
    public String artist = "";
    public String album = "";
    /**
     * Cover string the current artwork belongs to; each incoming cover is compared with it to
     * decide whether to drop the bitmap and start a new job.
     */
    public String artworkUrl;
    /**
     * Both durations are stored in milliseconds and are never negative, although the payload gives
     * seconds.
     */
    public long durationMs;
    public long positionMs;
    public boolean playing;
    public Bitmap artwork;
    // Re-acquires the 6-hour wake lock every 5 hours while playback stays active.
    public final Runnable wakeLockRenewer = new Runnable() {
        @Override
        public final void run() {
            // Returns without reposting, so the chain of renewals ends once playback stops or the
            // service is destroyed.
            if (destroyed || !playbackActive) return;
            try {
                PowerManager.WakeLock lk = wakeLock;
                if (lk != null) {
                    // Six hours is 21,600,000 ms and the next run comes after five hours, so the
                    // new timeout starts before the old one expires.
                    lk.acquire(6 * 60 * 60 * 1000L);
                }
            } catch (Throwable ignored) {
            }
            handler.postDelayed(this, 5 * 60 * 60 * 1000L);
        }
    };
    public final BroadcastReceiver becomingNoisyReceiver =
            new BroadcastReceiver() {
                @Override
                public final void onReceive(Context ctx, Intent intent) {
                    String action = intent != null ? intent.getAction() : null;
                    // The system sends this broadcast when audio is about to switch to the
                    // speaker, such as when headphones are unplugged; a pause is forwarded only if
                    // the last update said the track was playing.
                    if (ObjectUtil.areEqual(action, AudioManager.ACTION_AUDIO_BECOMING_NOISY)
                            && playing) {
                        MainActivity.Companion.emitEvent("pause", null);
                    }
                }
            };

    public
    static final class Companion {
    }

    @Override
    public final IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind, so the service is driven only by intents
        // handled in onStartCommand.
        return null;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        int sdk = Build.VERSION.SDK_INT;
        // Notification channels exist only from API 26; IMPORTANCE_LOW shows the playback
        // notification without sound.
        if (sdk >= 26) {
            StringJoiner.prepare();
            NotificationChannel channel = new NotificationChannel(
                    "melsadex_playback_channel",
                    "Melsadex Music Playback",
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setDescription("Background audio playback and lockscreen controls");
            channel.setShowBadge(false);
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm != null) {
                nm.createNotificationChannel(channel);
            }
        }

        Object powerSvc = getSystemService(POWER_SERVICE);
        PowerManager pm = powerSvc instanceof PowerManager ? (PowerManager) powerSvc : null;
        // A partial wake lock keeps the CPU running with the screen off, and because it is not
        // reference-counted, one release frees it no matter how many acquires came before.
        wakeLock = pm != null ? pm.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "MelsadexMusic::AudioPlaybackWakeLock"
        ) : null;
        if (wakeLock != null) {
            wakeLock.setReferenceCounted(false);
        }

        Object wifiSvc = getApplicationContext().getSystemService(WIFI_SERVICE);
        WifiManager wm = wifiSvc instanceof WifiManager ? (WifiManager) wifiSvc : null;
        // API 29 and later use the low-latency Wi-Fi mode, and older versions fall back to the
        // high-performance mode.
        int wifiLockType = sdk >= 29
                ? WifiManager.WIFI_MODE_FULL_LOW_LATENCY
                : WifiManager.WIFI_MODE_FULL_HIGH_PERF;
        wifiLock = wm != null ? wm.createWifiLock(wifiLockType, "MelsadexMusic::AudioWifiLock") : null;
        if (wifiLock != null) {
            wifiLock.setReferenceCounted(false);
        }

        MediaSession ms = new MediaSession(this, "MelsadexMediaSession");
        // Session callbacks only forward event names to the app; seek positions arrive in
        // milliseconds and leave in seconds, so 90500 becomes 90.5.
        ms.setCallback(new MediaSession.Callback() {
            @Override
            public final void onPlay() {
                MainActivity.Companion.emitEvent("play", null);
            }

            @Override
            public final void onPause() {
                MainActivity.Companion.emitEvent("pause", null);
            }

            @Override
            public final void onSkipToNext() {
                MainActivity.Companion.emitEvent("next", null);
            }

            @Override
            public final void onSkipToPrevious() {
                MainActivity.Companion.emitEvent("previous", null);
            }

            @Override
            public final void onStop() {
                MainActivity.Companion.emitEvent("stop", null);
            }

            @Override
            public final void onSeekTo(long posMs) {
                MainActivity.Companion.emitEvent("seek", posMs / 1000.0);
            }
        });
        // The session is marked active so the system sends media buttons and lockscreen controls
        // to it.
        ms.setActive(true);
        mediaSession = ms;
    }

    @Override
    public final void onDestroy() {
        // Setting destroyed and clearing the handler before tearDown releases the locks stops a
        // pending renewer from taking the wake lock again afterwards.
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
        Future f = artworkFuture;
        if (f != null) {
            f.cancel(true);
        }
        tearDown();
        if (mediaSession != null) {
            mediaSession.release();
        }
        mediaSession = null;
        // shutdownNow interrupts a running artwork job and discards any queued ones.
        executor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no action to handle, so the service stops itself.
        if (intent == null) {
            stopSelf();
            return Service.START_NOT_STICKY;
        }
        String action = intent.getAction();
        if (action != null) {
            // Every branch ends with START_NOT_STICKY, so the system does not recreate the service
            // after killing it.
            switch (action) {
                // Notification buttons reach this switch through createServiceIntent; the
                // transport actions only forward an event and change no state until the app sends
                // its next UPDATE.
                case "com.melsadex.music.action.PREVIOUS":
                    MainActivity.Companion.emitEvent("previous", null);
                    return Service.START_NOT_STICKY;
                case "com.melsadex.music.action.NEXT":
                    MainActivity.Companion.emitEvent("next", null);
                    return Service.START_NOT_STICKY;
                case "com.melsadex.music.action.PLAY":
                    MainActivity.Companion.emitEvent("play", null);
                    return Service.START_NOT_STICKY;
                case "com.melsadex.music.action.PAUSE":
                    MainActivity.Companion.emitEvent("pause", null);
                    break;
                // Stop forwards the event, then drops the receiver, the locks and foreground
                // status and ends the service; the MediaSession stays until onDestroy.
                case "com.melsadex.music.action.STOP":
                    MainActivity.Companion.emitEvent("stop", null);
                    tearDown();
                    stopSelf();
                    return Service.START_NOT_STICKY;
                case "com.melsadex.music.action.ACTIVE":
                    // The boolean extra "active" lets the app hold or drop the locks directly, and
                    // a missing extra counts as false.
                    if (intent.getBooleanExtra("active", false)) {
                        acquireLocks();
                    } else {
                        releaseLocks();
                    }
                    return Service.START_NOT_STICKY;
                case "com.melsadex.music.action.UPDATE":
                    String payload = intent.getStringExtra("payload");
                    // A missing or blank payload changes nothing, and a service that never went
                    // foreground stops itself.
                    if (payload == null || StringMatcher.isBlank(payload)) {
                        if (!foregroundStarted) {
                            stopSelf();
                        }
                        break;
                    }
                    // This test runs on the raw text before parsing, so only the exact substring
                    // "playing":true with no space after the colon triggers the placeholder
                    // notification; below API 29 it uses the same id 1001 as refreshPlaybackState,
                    // which replaces it.
                    if (!foregroundStarted && StringMatcher.contains(payload, "\"playing\":true", false)) {
                        if (Build.VERSION.SDK_INT >= 26) {
                            StringJoiner.prepare();
                        }
                        Notification.Builder bootstrap = Build.VERSION.SDK_INT >= 26
                                ? CompatApi.createBuilder(this)
                                : new Notification.Builder(this);
                        Notification hold = bootstrap
                                .setSmallIcon(getApplicationInfo().icon)
                                .setContentTitle("Melsadex Music")
                                .setOngoing(true)
                                .setVisibility(Notification.VISIBILITY_PUBLIC)
                                .build();
                        try {
                            if (Build.VERSION.SDK_INT >= 29) {
                                ForegroundCompat.startForegroundCompat(this, hold);
                            } else {
                                startForeground(1001, hold);
                            }
                            // If the start throws, foregroundStarted stays false and a later call
                            // tries again.
                            foregroundStarted = true;
                        } catch (Throwable ignored) {
                        }
                    }
                    try {
                        JSONObject json = new JSONObject(payload);
                        String nextTitle = json.optString("title", "");
                        String nextArtist = json.optString("artist", "");
                        String nextAlbum = json.optString("album", "");
                        // A JSON null and a blank string both become null, which means no cover.
                        String cover = json.isNull("cover") ? null : json.optString("cover", "");
                        if (cover != null && StringMatcher.isBlank(cover)) {
                            cover = null;
                        }
                        double durationSeconds = json.optDouble("duration", 0.0);
                        // Infinite values are rejected; NaN passes this test but casts to 0 below.
                        if (Math.abs(durationSeconds) > Double.MAX_VALUE) durationSeconds = 0.0;
                        double positionSeconds = json.optDouble("position", 0.0);
                        if (Math.abs(positionSeconds) > Double.MAX_VALUE) positionSeconds = 0.0;
                        boolean nextPlaying = json.optBoolean("playing", false);
                        title = nextTitle;
                        artist = nextArtist;
                        album = nextAlbum;
                        // Seconds are turned into whole milliseconds and clamped at zero, so 215.5
                        // becomes 215500 and -3 becomes 0.
                        long dur = (long) (durationSeconds * 1000.0);
                        durationMs = dur < 0 ? 0 : dur;
                        long pos = (long) (positionSeconds * 1000.0);
                        positionMs = pos < 0 ? 0 : pos;
                        playing = nextPlaying;

                        // A blank title means there is no track: state drops to STOPPED at
                        // position 0, the session goes inactive and tearDown releases its
                        // resources, while the service keeps running.
                        if (StringMatcher.isBlank(nextTitle)) {
                            playing = false;
                            artworkUrl = null;
                            artwork = null;
                            if (artworkFuture != null) {
                                artworkFuture.cancel(true);
                            }
                            artworkFuture = null;
                            if (mediaSession != null) {
                                mediaSession.setMetadata(null);
                            }
                            if (mediaSession != null) {
                                mediaSession.setPlaybackState(
                                        new PlaybackState.Builder()
                                                .setState(PlaybackState.STATE_STOPPED, 0, 0f)
                                                .build()
                                );
                            }
                            if (mediaSession != null) {
                                mediaSession.setActive(false);
                            }
                            tearDown();
                            break;
                        }

                        // The locks and the noisy receiver follow the parsed playing flag on every
                        // update, so pausing releases them even while the notification remains.
                        if (nextPlaying) {
                            acquireLocks();
                            if (!receiverRegistered) {
                                try {
                                    IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
                                    if (Build.VERSION.SDK_INT >= 33) {
                                        ReceiverCompat.register(this, becomingNoisyReceiver, filter);
                                    } else {
                                        registerReceiver(becomingNoisyReceiver, filter);
                                    }
                                    receiverRegistered = true;
                                } catch (Throwable ignored) {
                                }
                            }
                        } else {
                            releaseLocks();
                            if (receiverRegistered) {
                                receiverRegistered = false;
                                try {
                                    unregisterReceiver(becomingNoisyReceiver);
                                } catch (Throwable ignored) {
                                }
                            }
                        }

                        // Artwork is reloaded only when the cover string changes, so the same
                        // cover keeps the current bitmap and any job still running; a new job
                        // starts only for covers that AndroidArtworkPolicy.normalizeArtworkUri
                        // accepts.
                        if (!ObjectUtil.areEqual(cover, artworkUrl)) {
                            if (artworkFuture != null) {
                                artworkFuture.cancel(true);
                            }
                            artworkFuture = null;
                            artworkUrl = cover;
                            artwork = null;
                            if (cover != null
                                    && !StringMatcher.isBlank(cover)
                                    && AndroidArtworkPolicy.normalizeArtworkUri(cover) != null) {
                                artworkFuture = executor.submit(new DispatchTask(8, cover, this));
                            }
                        }
                        // The session and notification are republished on every valid update, even
                        // when no value changed.
                        refreshPlaybackState();
                    } catch (Throwable parseErr) {
                        if (StringMatcher.isBlank(title)) {
                            tearDown();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        return Service.START_NOT_STICKY;
    }

    /**
     * Can be called repeatedly: each call restarts the renewal timer and takes the six-hour wake
     * lock again, and the Wi-Fi lock is acquired only when not already held.
     */
    public final void acquireLocks() {
        playbackActive = true;
        handler.removeCallbacks(wakeLockRenewer);
        try {
            if (wakeLock != null) {
                wakeLock.acquire((long) (6 * 60 * 60 * 1000));
            }
            handler.postDelayed(wakeLockRenewer, 5 * 60 * 60 * 1000L);
            if (wifiLock != null && !wifiLock.isHeld()) {
                if (wifiLock != null) {
                    wifiLock.acquire();
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Each lock is released only if held, so a call with nothing held just clears playbackActive
     * and the pending renewal.
     */
    public final void releaseLocks() {
        playbackActive = false;
        handler.removeCallbacks(wakeLockRenewer);
        try {
            if (wakeLock != null && wakeLock.isHeld()) {
                if (wakeLock != null) {
                    wakeLock.release();
                }
            }
            if (wifiLock != null && wifiLock.isHeld()) {
                if (wifiLock != null) {
                    wifiLock.release();
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Each step is guarded by its own flag or lock check, so repeated calls do no harm; the
     * MediaSession and the service itself are left running.
     */
    public final void tearDown() {
        if (receiverRegistered) {
            receiverRegistered = false;
            try {
                unregisterReceiver(becomingNoisyReceiver);
            } catch (Throwable ignored) {
            }
        }
        releaseLocks();
        if (foregroundStarted) {
            foregroundStarted = false;
            try {
                stopForeground(Service.STOP_FOREGROUND_REMOVE);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Needs a session and a non-blank title; without them nothing is published and the service
     * does not go foreground from here.
     */
    public final void refreshPlaybackState() {
        final MediaSession ms = mediaSession;
        if (ms == null || StringMatcher.isBlank(title)) {
            return;
        }
        ms.setActive(true);
        MediaMetadata.Builder meta = new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, title)
                .putString(MediaMetadata.METADATA_KEY_ARTIST, artist)
                .putString(MediaMetadata.METADATA_KEY_ALBUM, album)
                .putLong(MediaMetadata.METADATA_KEY_DURATION, durationMs);
        Bitmap art = artwork;
        if (art != null) {
            meta.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, art);
        }
        ms.setMetadata(meta.build());

        // Only the actions listed in this mask are shown and delivered by the system's media
        // controls.
        long actions = PlaybackState.ACTION_PLAY
                | PlaybackState.ACTION_PAUSE
                | PlaybackState.ACTION_PLAY_PAUSE
                | PlaybackState.ACTION_SKIP_TO_NEXT
                | PlaybackState.ACTION_SKIP_TO_PREVIOUS
                | PlaybackState.ACTION_STOP
                | PlaybackState.ACTION_SEEK_TO;
        // A speed of 1 while playing and 0 while paused lets the system advance the shown position
        // from positionMs only during playback.
        ms.setPlaybackState(
                new PlaybackState.Builder()
                        .setActions(actions)
                        .setState(
                                playing ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED,
                                positionMs,
                                playing ? 1f : 0f)
                        .build()
        );

        Intent openIntent = new Intent(this, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the front instead of
        // stacking a new one, and FLAG_IMMUTABLE is required for PendingIntents from API 31 on.
        openIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                0,
                openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        // Request codes 1, 2 and 3 keep the button PendingIntents apart; Play and Pause share code
        // 2 with different actions, and FLAG_UPDATE_CURRENT refreshes whichever one matches.
        Notification.Action prevAction = new Notification.Action.Builder(
                android.R.drawable.ic_media_previous,
                "Previous",
                createServiceIntent(1, "com.melsadex.music.action.PREVIOUS")
        ).build();
        Notification.Action playPauseAction = playing
                ? new Notification.Action.Builder(
                        android.R.drawable.ic_media_pause,
                        "Pause",
                        createServiceIntent(2, "com.melsadex.music.action.PAUSE")
                ).build()
                : new Notification.Action.Builder(
                        android.R.drawable.ic_media_play,
                        "Play",
                        createServiceIntent(2, "com.melsadex.music.action.PLAY")
                ).build();
        Notification.Action nextAction = new Notification.Action.Builder(
                android.R.drawable.ic_media_next,
                "Next",
                createServiceIntent(3, "com.melsadex.music.action.NEXT")
        ).build();

        // Compact indices 0, 1 and 2 refer to the actions in the order they are added below:
        // previous, play/pause and next.
        Notification.MediaStyle mediaStyle = new Notification.MediaStyle()
                .setMediaSession(ms.getSessionToken())
                .setShowActionsInCompactView(0, 1, 2);
        if (Build.VERSION.SDK_INT >= 26) {
            StringJoiner.prepare();
        }
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                ? CompatApi.createBuilder(this)
                : new Notification.Builder(this);
        // setOngoing(playing) makes the notification dismissible only while paused.
        builder.setStyle(mediaStyle)
                .setSmallIcon(getApplicationInfo().icon)
                .setContentTitle(title)
                .setContentText(artist)
                .setSubText(album)
                .setContentIntent(pendingIntent)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setOngoing(playing)
                .addAction(prevAction)
                .addAction(playPauseAction)
                .addAction(nextAction);
        if (artwork != null) {
            builder.setLargeIcon(artwork);
        }
        Notification notification = builder.build();
        // Each refresh calls startForeground again, which replaces the shown notification; a
        // failure is ignored and leaves the flag unchanged.
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                ForegroundCompat.startForegroundCompat(this, notification);
            } else {
                startForeground(1001, notification);
            }
            foregroundStarted = true;
        } catch (Throwable ignored) {
        }
    }

    public static Bitmap decodeArtwork(byte[] bytes) {
        // The first pass reads only the dimensions, and data it cannot decode yields non-positive
        // sizes and a null result.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        int width = bounds.outWidth;
        int height = bounds.outHeight;
        if (width <= 0 || height <= 0) {
            return null;
        }

        // Double the sample size while either half-dimension is still at least 512 px.
        int halfWidth = width / 2;
        int halfHeight = height / 2;
        // For 3000x2000 the halves are 1500 and 1000, so the size goes 1, 2, 4 and stops once 375
        // and 250 are both below 512, decoding at about 750x500.
        int sampleSize = 1;
        while (halfWidth / sampleSize >= 512 || halfHeight / sampleSize >= 512) {
            sampleSize *= 2;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize >= 1 ? sampleSize : 1;
        // RGB_565 uses 2 bytes per pixel and drops alpha, half the memory of ARGB_8888.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    }

    public final PendingIntent createServiceIntent(int requestCode, String action) {
        // An explicit intent back to this service, whose action onStartCommand handles like any
        // other start command.
        Intent intent = new Intent(this, MelsadexMediaService.class);
        intent.setAction(action);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pending = PendingIntent.getService(this, requestCode, intent, flags);
        pending.getClass();
        return pending;
    }
}
