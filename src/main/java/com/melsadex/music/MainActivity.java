/*
 * Hosts the app's WebView and connects it to Android. It installs a JavaScript bridge whose calls
 * are mostly handed to the main thread as task objects. It switches system bars, orientation and
 * WebView pause/resume according to the playback, fullscreen, clip and car flags. It listens for
 * Bluetooth disconnect broadcasts and audio-device removals, and schedules ActivityTask variants
 * on mainHandler in response. Static helpers run a Google sign-in dialog: its WebViewClient and a
 * polling runnable call checkSignInState, which inspects the URL and auth cookies, then either
 * reloads (at most twice per counter) or calls finishSignIn. Update requests and build info go
 * through the AndroidUpdateController singleton.
 */
package com.melsadex.music;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import org.json.JSONObject;

import unnamed.ActivityTask;
import unnamed.ArrayCollection;
import unnamed.BackResultCallback;
import unnamed.BoolHolder;
import unnamed.ByteArrays;
import unnamed.ByteFormatter;
import unnamed.ClearCookiesTask;
import unnamed.DispatchTask;
import unnamed.DownloadTask;
import unnamed.FlagHolder;
import unnamed.FlagTask;
import unnamed.Holder;
import unnamed.InsetsController;
import unnamed.InsetsControllerApi26;
import unnamed.InsetsControllerImpl;
import unnamed.InsetsHelper;
import unnamed.JsonBroadcast;
import unnamed.ListUtil;
import unnamed.ObjectUtil;
import unnamed.ReceiverCompat;
import unnamed.ReloadTask;
import unnamed.ResumeTask;
import unnamed.SignInFinishTask;
import unnamed.StreamCloser;
import unnamed.StringMatcher;
import unnamed.Invokable;
import unnamed.UpdateTask;

/**
 * The two static weak references let the bridge, the Companion helpers and the lifecycle methods
 * reach the current activity and WebView without keeping either alive after destruction.
 */
public final class MainActivity extends TauriActivity {
    /**
     * Set in onWebViewCreate and read by getActiveWebView and the lifecycle methods. It is null
     * until the first WebView exists, and its referent can be cleared at any time, so every reader
     * checks both.
     */
    public static WeakReference<WebView> webViewRef;
    /**
     * Set in onCreate; emitEvent drops events silently while it is null or cleared.
     */
    public static WeakReference<MainActivity> activityRef;
    /**
     * Read on the main thread in onPause and onStop; volatile because it may be written from
     * another thread. When true, the WebView is left resumed with running timers.
     */
    public volatile boolean backgroundPlayback;
    /**
     * If any of these three flags is true, applySystemBars adds window flag 128 and requests
     * orientation 10; when all are false it clears the flag and requests orientation 1.
     */
    public boolean videoFullscreen;
    public boolean clipMode;
    public boolean carMode;
    /**
     * Overwritten in onCreate from the melsadex_car_prefs key auto_off_bt; it stays true when the key
     * is absent or the read throws.
     */
    public boolean autoOffBluetooth = true;

    // ── Bluetooth auto-off: dynamic BroadcastReceiver + AudioDeviceCallback ──
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set only after registration did not throw, so onDestroy unregisters only a receiver that was
     * really registered. It is cleared before unregistering so a repeated onDestroy does not
     * unregister twice.
     */
    public boolean receiverRegistered;
    /**
     * Kept so onDestroy can unregister the same instance. It stays null when no AudioManager was
     * available or registration threw.
     */
    public AudioOutputCallback audioDeviceCallback;

    /**
     * Handles the three actions added to the filter in onCreate. Reactions go to mainHandler as
     * delayed ActivityTask variants: 2 after 350 ms for an ACL disconnect, and 1 after 300 ms for
     * a profile state of 0. Because they are posted to mainHandler, onDestroy's
     * removeCallbacksAndMessages cancels any still pending.
     */
    public final BroadcastReceiver bluetoothDisconnectReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            MainActivity activity = MainActivity.this;
            Handler handler = activity.mainHandler;
            // A broadcast with no intent or no action is ignored.
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            if (action.equals("android.bluetooth.device.action.ACL_DISCONNECTED")) {
                handler.postDelayed(new ActivityTask(activity, 2), 350L);
                return;
            }
            if (action.equals(ACTION_A2DP_CONNECTION_STATE_CHANGED)
                    || action.equals(ACTION_HEADSET_PROFILE_CONNECTION_STATE_CHANGED)) {
                // State 0 means the profile got disconnected.
                if (intent.getIntExtra("android.bluetooth.profile.extra.STATE", -1) == 0) {
                    handler.postDelayed(new ActivityTask(activity, 1), 300L);
                }
            }
        }
    };

    /**
     * The same constants build the IntentFilter in onCreate, so the filter and the checks in
     * onReceive stay in step.
     */
    private static final String ACTION_A2DP_CONNECTION_STATE_CHANGED = "android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED";
    private static final String ACTION_HEADSET_PROFILE_CONNECTION_STATE_CHANGED = "android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED";

    /**
     * Decides, on each poll tick or delayed page-finished check, whether Google sign-in has
     * completed. Only trusted URLs are considered. A music.youtube.com home page finishes sign-in
     * when the music cookie holds an auth cookie. YouTube pages other than /signin and /account,
     * and Google account pages, trigger ReloadTask variants instead. retryCountAlt counts reloads
     * caused by a music auth cookie and retryCount those caused by a Google auth cookie. Each is
     * capped at 2, and both counters are shared across branches.
     */
    public static final void checkSignInState(DispatchTask timeoutRunnable, Holder authUser, Holder pageId,
            BoolHolder finishedFlag, BoolHolder pageLoading, BoolHolder dismissFlag, BoolHolder signInFlowActive,
            BoolHolder cookieReady, BoolHolder spinnerShown, FlagHolder retryCount, FlagHolder retryCountAlt,
            Dialog dialog, Handler handler, CookieManager cookieManager, WebView webView,
            LinearLayout spinnerLayout, TextView continueButton, MainActivity activity, String pageUrl,
            boolean accountChooser) {
        // Nothing runs while finished, while a page is loading, or while a finish is pending
        // (dismissFlag). This keeps the poll path and the page-finished path from starting a
        // second finish or stacking reloads during a load.
        if (finishedFlag.value || pageLoading.value || dismissFlag.value) {
            return;
        }
        String url;
        // A null pageUrl falls back to the WebView's current URL, and to an empty string if that
        // is null too.
        if (pageUrl == null) {
            url = webView.getUrl();
            if (url == null) {
                url = "";
            }
        } else {
            url = pageUrl;
        }
        if (!AndroidSecurityPolicy.isTrustedGoogleServiceUrl(url)) {
            return;
        }
        // Only a non-empty URL updates the flow flags and the authuser/pageId hints.
        if (url.length() > 0) {
            trackSignInUrl(accountChooser, signInFlowActive, cookieReady, authUser, pageId, url);
        }
        String musicCookie = cookieManager.getCookie("https://music.youtube.com/");
        if (musicCookie == null) {
            musicCookie = "";
        }
        // The status text gets visibility 0 only when the flow is active, the account-chooser case
        // has a cookie-ready signal, an auth cookie exists either for music.youtube.com or for a
        // Google host, and no page is loading. Otherwise it gets 4.
        continueButton.setVisibility(signInFlowActive.value && (!accountChooser || cookieReady.value)
                && (hasAuthCookie(musicCookie) || hasGoogleAuthCookie(cookieManager, url)) && !pageLoading.value
                        ? 0
                        : 4);
        // Without an active flow, or in account-chooser mode without a cookie-ready signal,
        // nothing is reloaded or finished. Merely showing the chooser therefore never closes the
        // dialog.
        if (!signInFlowActive.value || accountChooser && !cookieReady.value) {
            return;
        }
        String cookie = cookieManager.getCookie("https://music.youtube.com/");
        if (cookie == null) {
            cookie = "";
        }
        if (isMusicHomeUrl(url)) {
            if (hasAuthCookie(cookie)) {
                finishSignIn(timeoutRunnable, authUser, pageId, finishedFlag, dismissFlag, spinnerShown, dialog,
                        handler, cookieManager, webView, spinnerLayout, activity);
                return;
            }
            // The counter goes 0 to 1 to 2. Once it reaches 2, this branch does nothing more and
            // only the 7 s spinner timeout remains pending.
            if (retryCount.value < 2 && hasGoogleAuthCookie(cookieManager, url)) {
                retryCount.value++;
                cookieReady.value = true;
                showSpinner(finishedFlag, spinnerShown, spinnerLayout, handler, timeoutRunnable);
                handler.post(new ReloadTask(finishedFlag, webView, 0));
            }
            return;
        }
        // Handles youtube.com hosts (www, m, bare, music) outside /signin and /account. Any other
        // host, those paths, or a parse failure breaks out to the Google-account branch below.
        youtubePage: {
            if (AndroidSecurityPolicy.isTrustedGoogleServiceUrl(url)) {
                try {
                    Uri uri = Uri.parse(url);
                    String host = uri.getHost();
                    String normalizedHost = (host == null ? "" : host).toLowerCase(Locale.ROOT);
                    String path = uri.getPath();
                    if (path == null) {
                        path = "";
                    }
                    if (!normalizedHost.equals("music.youtube.com") && !normalizedHost.equals("www.youtube.com")
                            && !normalizedHost.equals("m.youtube.com") && !normalizedHost.equals("youtube.com")
                            || path.startsWith("/signin")) {
                        break youtubePage;
                    }
                    if (path.startsWith("/account")) {
                        break youtubePage;
                    }
                } catch (Throwable e) {
                    break youtubePage;
                }
                // A music auth cookie takes priority: it reloads with variant 1 and returns, so
                // the Google-cookie reload is not also tried in the same pass.
                if (hasAuthCookie(cookie) && retryCountAlt.value < 2) {
                    retryCountAlt.value++;
                    showSpinner(finishedFlag, spinnerShown, spinnerLayout, handler, timeoutRunnable);
                    handler.post(new ReloadTask(finishedFlag, webView, 1));
                    return;
                }
                if (retryCount.value < 2 && hasGoogleAuthCookie(cookieManager, url)) {
                    retryCount.value++;
                    cookieReady.value = true;
                    showSpinner(finishedFlag, spinnerShown, spinnerLayout, handler, timeoutRunnable);
                    handler.post(new ReloadTask(finishedFlag, webView, 2));
                }
                return;
            }
        }
        // Google account pages qualify as: myaccount.google.com with any path; a www Google host
        // with an empty or "/" path; or an accounts Google host whose path contains
        // /ManageAccount, starts with /SignOutOptions, or is "/". For example,
        // accounts.google.com/ServiceLogin returns here without any reload.
        if (AndroidSecurityPolicy.isTrustedGoogleServiceUrl(url)) {
            try {
                Uri uri = Uri.parse(url);
                String host = uri.getHost();
                String normalizedHost = (host == null ? "" : host).toLowerCase(Locale.ROOT);
                String path = uri.getPath();
                if (path == null) {
                    path = "";
                }
                boolean accountsHost = normalizedHost.equals("accounts.google.com")
                        || normalizedHost.startsWith("accounts.") && AndroidSecurityPolicy.isGoogleCountryHost(normalizedHost);
                boolean wwwHost = normalizedHost.equals("www.google.com")
                        || normalizedHost.startsWith("www.") && AndroidSecurityPolicy.isGoogleCountryHost(normalizedHost);
                if (!normalizedHost.equals("myaccount.google.com")
                        && (!wwwHost || path.length() != 0 && !path.equals("/"))) {
                    if (!accountsHost) {
                        return;
                    }
                    if (!path.startsWith("/ManageAccount") && !StringMatcher.contains(path, "/ManageAccount", false)
                            && !path.startsWith("/SignOutOptions") && !path.equals("/")) {
                        return;
                    }
                }
            } catch (Throwable e) {
                // A URL that cannot be parsed ends this check without reloading.
                return;
            }
            // The same two-step rule as the YouTube branch, using variants 3 and 4. Because the
            // counters are shared, two reloads already spent there leave none here.
            if (hasAuthCookie(cookie) && retryCountAlt.value < 2) {
                retryCountAlt.value++;
                showSpinner(finishedFlag, spinnerShown, spinnerLayout, handler, timeoutRunnable);
                handler.post(new ReloadTask(finishedFlag, webView, 3));
                return;
            }
            if (hasGoogleAuthCookie(cookieManager, url) && retryCount.value < 2) {
                retryCount.value++;
                cookieReady.value = true;
                showSpinner(finishedFlag, spinnerShown, spinnerLayout, handler, timeoutRunnable);
                handler.post(new ReloadTask(finishedFlag, webView, 4));
            }
        }
    }

    // Reads the authuser and pageId hints from a URL and from its nested continue/next URLs.
    public static final void extractAccountParams(Holder authUser, Holder pageId, Uri uri, int depth) {
        // Depths 0, 1 and 2 are processed and depth 3 returns. The URL itself plus at most two
        // levels of nested continue/next URLs are read, which also bounds the recursion on
        // self-nesting URLs.
        if (depth > 2) {
            return;
        }
        try {
            String path = uri.getPath();
            if (path == null) {
                path = "";
            }
            // An untrusted URL contributes nothing, and neither do any URLs nested inside it.
            if (!AndroidSecurityPolicy.isTrustedGoogleServiceUrl(uri.toString())) {
                return;
            }
            String authUserParam = uri.getQueryParameter("authuser");
            // Blank parameters are skipped. Non-blank ones overwrite earlier values, and nested
            // URLs are read after this one, so a value found deeper wins.
            if (authUserParam != null && !StringMatcher.isBlank(authUserParam)) {
                authUser.value = authUserParam;
            }
            String pageIdParam = uri.getQueryParameter("pageId");
            if (pageIdParam != null && !StringMatcher.isBlank(pageIdParam)) {
                pageId.value = pageIdParam;
            }
            // Takes the first path segment after /u/ or /b/ only if it is all digits. For example,
            // /u/1/explore gives "1". /u/abc/ and /u// are skipped, and the first prefix that
            // matches ends the loop.
            prefixes: for (String prefix : (List<String>) ListUtil.listOf(new String[]{"/u/", "/b/"})) {
                if (!path.startsWith(prefix)) {
                    continue;
                }
                String segment = path.substring(prefix.length());
                int slash = segment.indexOf('/', 0);
                if (slash != -1) {
                    segment = segment.substring(0, slash);
                }
                if (segment.length() <= 0) {
                    continue;
                }
                for (int i = 0; i < segment.length(); i++) {
                    if (!Character.isDigit(segment.charAt(i))) {
                        continue prefixes;
                    }
                }
                authUser.value = segment;
                break;
            }
            // continue is read before next, so next's values overwrite continue's when both are
            // present.
            for (String key : (List<String>) ListUtil.listOf(new String[]{"continue", "next"})) {
                String nested = uri.getQueryParameter(key);
                if (nested != null && !StringMatcher.isBlank(nested)) {
                    extractAccountParams(authUser, pageId, Uri.parse(nested), depth + 1);
                }
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Updates the sign-in flow flags from one trusted URL and records its account hints. Both
     * flags are only ever set to true here, never cleared. In account-chooser mode, any trusted
     * page other than the AccountChooser one marks the flow active. Sign-in-related paths, or the
     * accounts.youtube.com and music.youtube.com hosts, mark cookies as ready.
     */
    public static final void trackSignInUrl(boolean accountChooser, BoolHolder signInFlowActive,
            BoolHolder cookieReady, Holder authUser, Holder pageId, String url) {
        if (!AndroidSecurityPolicy.isTrustedGoogleServiceUrl(url)) {
            return;
        }
        try {
            Uri uri = Uri.parse(url);
            String host = uri.getHost();
            String normalizedHost = (host == null ? "" : host).toLowerCase(Locale.ROOT);
            String path = uri.getPath();
            if (path == null) {
                path = "";
            }
            // Example in chooser mode: .../AccountChooser leaves the flow inactive. A following
            // .../challenge/pwd page sets both flags.
            if (accountChooser && !StringMatcher.contains(path, "AccountChooser", true)) {
                signInFlowActive.value = true;
            }
            if (path.startsWith("/signin") || StringMatcher.contains(path, "SetSID", true)
                    || StringMatcher.contains(path, "CheckCookie", true)
                    || StringMatcher.contains(path, "InteractiveLogin", true)
                    || StringMatcher.contains(path, "/challenge/", true)
                    || normalizedHost.equals("accounts.youtube.com") || normalizedHost.equals("music.youtube.com")) {
                cookieReady.value = true;
            }
            // Parse failures are swallowed, leaving both holders with whatever they already held.
            extractAccountParams(authUser, pageId, uri, 0);
        } catch (Throwable e) {
        }
    }

    /**
     * Runs at most once per dialog. Setting dismissFlag first makes checkSignInState return early
     * from then on. The cookies are flushed before SignInFinishTask runs 450 ms later, and the
     * spinner is shown, which also starts the 7 s timeout.
     */
    public static final void finishSignIn(DispatchTask timeoutRunnable, Holder authUser, Holder pageId,
            BoolHolder finishedFlag, BoolHolder dismissFlag, BoolHolder spinnerShown, Dialog dialog,
            Handler handler, CookieManager cookieManager, WebView webView, LinearLayout spinnerLayout,
            MainActivity activity) {
        if (!finishedFlag.value && !dismissFlag.value) {
            dismissFlag.value = true;
            showSpinner(finishedFlag, spinnerShown, spinnerLayout, handler, timeoutRunnable);
            cookieManager.flush();
            handler.postDelayed(new SignInFinishTask(timeoutRunnable, authUser, pageId, finishedFlag, dismissFlag,
                    spinnerShown, dialog, handler, cookieManager, webView, spinnerLayout, activity), 450L);
        }
    }

    /**
     * Each step has its own try, so one failing step does not skip the others. The WebView is
     * destroyed last, after it has been stopped, detached from its parent and the dialog
     * dismissed.
     */
    public static final void closeSignInDialog(WebView webView, Dialog dialog) {
        try {
            webView.stopLoading();
        } catch (Throwable e) {
        }
        try {
            ViewParent parent = webView.getParent();
            ViewGroup group = parent instanceof ViewGroup ? (ViewGroup) parent : null;
            if (group != null) {
                group.removeView(webView);
            }
        } catch (Throwable e) {
        }
        try {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Throwable e) {
        }
        try {
            webView.destroy();
        } catch (Throwable e) {
        }
    }

    /**
     * Only the first call while the spinner is hidden has an effect. Removing the callback before
     * posting keeps a single pending timeout. After onPageStarted hides the spinner, a later call
     * shows it again with a fresh 7000 ms timeout.
     */
    public static final void showSpinner(BoolHolder finishedFlag, BoolHolder spinnerShown,
            LinearLayout spinnerLayout, Handler handler, DispatchTask timeoutRunnable) {
        if (!finishedFlag.value && !spinnerShown.value) {
            spinnerShown.value = true;
            spinnerLayout.setVisibility(View.VISIBLE);
            handler.removeCallbacks(timeoutRunnable);
            handler.postDelayed(timeoutRunnable, 7000L);
        }
    }

    /**
     * Streams the file through SHA-256 in 64 KiB chunks and formats the digest with ByteFormatter.
     * It returns null if the digest or stream cannot be created, if a read fails, or if closing
     * fails.
     */
    public static String computeSha256(File file) {
        MessageDigest digest;
        FileInputStream stream;
        try {
            digest = MessageDigest.getInstance("SHA-256");
            stream = new FileInputStream(file);
        } catch (Throwable e) {
            return null;
        }
        try {
            byte[] buffer = new byte[65536];
            while (true) {
                int read = stream.read(buffer);
                if (read == -1) {
                    break;
                }
                digest.update(buffer, 0, read);
            }
        } catch (Throwable e) {
            try {
                StreamCloser.closeFinally(stream, e);
            } catch (Throwable ignored) {
            }
            return null;
        }
        try {
            stream.close();
            return ByteArrays.join(digest.digest(), new ByteFormatter(0));
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Blank input gives false. Otherwise any of the three cookie names appearing anywhere in the
     * header string counts as signed in.
     */
    public static boolean hasAuthCookie(String cookie) {
        return !StringMatcher.isBlank(cookie) && (StringMatcher.contains(cookie, "SAPISID=", false)
                || StringMatcher.contains(cookie, "__Secure-3PAPISID=", false)
                || StringMatcher.contains(cookie, "__Secure-1PAPISID=", false));
    }

    /**
     * Checks the devices from getDevices(2) for types 8, 26, 27 or 30. A null manager or any
     * exception yields false.
     */
    public static boolean hasBluetoothOutput(AudioManager audioManager) {
        try {
            AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            for (AudioDeviceInfo info : devices) {
                if (info.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP || info.getType() == AudioDeviceInfo.TYPE_BLE_HEADSET
                        || info.getType() == AudioDeviceInfo.TYPE_BLE_SPEAKER || info.getType() == AudioDeviceInfo.TYPE_BLE_BROADCAST) {
                    return true;
                }
            }
        } catch (Throwable e) {
        }
        return false;
    }

    public static boolean hasGoogleAuthCookie(CookieManager cookieManager, String url) {
        ArrayList<String> urls = new ArrayList<String>(new ArrayCollection(
                new String[]{"https://www.google.com/", "https://accounts.google.com/"}, true));
        if (!StringMatcher.isBlank(url) && AndroidSecurityPolicy.isTrustedGoogleServiceUrl(url)) {
            try {
                String host = Uri.parse(url).getHost();
                if (host != null && !StringMatcher.isBlank(host)) {
                    urls.add("https://" + host + "/");
                }
            } catch (Throwable e) {
            }
        }
        for (int i = 0; i < urls.size(); i++) {
            String cookie = cookieManager.getCookie(urls.get(i));
            if (cookie == null) {
                cookie = "";
            }
            if (hasAuthCookie(cookie)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True for music.youtube.com pages except those whose path starts with /signin or /account.
     * "/" and "/library" count as home; "/accounts" does not, because it also starts with
     * /account.
     */
    public static boolean isMusicHomeUrl(String url) {
        if (AndroidSecurityPolicy.isTrustedGoogleServiceUrl(url)) {
            try {
                Uri uri = Uri.parse(url);
                String host = uri.getHost();
                String normalizedHost = (host == null ? "" : host).toLowerCase(Locale.ROOT);
                String path = uri.getPath();
                if (path == null) {
                    path = "";
                }
                if (normalizedHost.equals("music.youtube.com") && !path.startsWith("/signin")
                        && !path.startsWith("/account")) {
                    return true;
                }
            } catch (Throwable e) {
            }
        }
        return false;
    }

    /**
     * Each setup step sits in its own try, so a failure in the preferences or bar colours does not
     * stop the audio callback or receiver from being registered. The update controller is fetched
     * last, and its result is discarded.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityRef = new WeakReference<>(this);

        try {
            this.autoOffBluetooth = this.getSharedPreferences("melsadex_car_prefs", 0).getBoolean("auto_off_bt", true);
            this.setRequestedOrientation(1);
            int barColor = Color.parseColor("#07070B");
            this.getWindow().setStatusBarColor(barColor);
            this.getWindow().setNavigationBarColor(barColor);
        } catch (Throwable e) {
        }

        try {
            Object service = this.getSystemService("audio");
            AudioManager audioManager = service instanceof AudioManager ? (AudioManager) service : null;
            if (audioManager != null) {
                // The callback is registered on mainHandler, so its removal events arrive on the
                // main thread.
                this.audioDeviceCallback = new AudioOutputCallback(this, audioManager);
                audioManager.registerAudioDeviceCallback(this.audioDeviceCallback, this.mainHandler);
            }
        } catch (Throwable e) {
        }

        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
            filter.addAction(ACTION_A2DP_CONNECTION_STATE_CHANGED);
            filter.addAction(ACTION_HEADSET_PROFILE_CONNECTION_STATE_CHANGED);
            int sdkInt = Build.VERSION.SDK_INT;
            BroadcastReceiver receiver = this.bluetoothDisconnectReceiver;
            // On SDK 33 and later registration goes through ReceiverCompat; older releases use the
            // plain registerReceiver overload.
            if (sdkInt >= 33) {
                ReceiverCompat.register(this, receiver, filter);
            } else {
                this.registerReceiver(receiver, filter);
            }

            this.receiverRegistered = true;
        } catch (Throwable e) {
        }

        AndroidUpdateController.Companion.getInstance(this);
    }

    /**
     * Detaches from the update controller, then cancels every pending mainHandler task, including
     * delayed Bluetooth reactions, so none runs against a destroyed activity. It then unregisters
     * the audio callback and the receiver, and calls super last.
     */
    @Override
    public final void onDestroy() {
        AndroidUpdateController.Companion.getInstance(this).detachActivity(this);
        this.mainHandler.removeCallbacksAndMessages(null);

        try {
            Object service = this.getSystemService("audio");
            AudioManager audioManager = service instanceof AudioManager ? (AudioManager) service : null;
            AudioOutputCallback callback = this.audioDeviceCallback;
            if (audioManager != null && callback != null) {
                audioManager.unregisterAudioDeviceCallback(callback);
            }

            this.audioDeviceCallback = null;
        } catch (Throwable e) {
        }

        if (this.receiverRegistered) {
            this.receiverRegistered = false;

            try {
                this.unregisterReceiver(this.bluetoothDisconnectReceiver);
            } catch (Throwable e) {
            }
        }

        super.onDestroy();
    }

    /**
     * Stores the WebView for the static helpers and lets media start without a user gesture. It
     * turns off file and content access, sets mixed-content mode 1, and installs the bridge under
     * the window name __MELSADEX_ANDROID__.
     */
    @Override
    public final void onWebViewCreate(RustWebView webView) {
        webViewRef = new WeakReference<>(webView);
        WebSettings settings = webView.getSettings();
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(1);
        webView.addJavascriptInterface(new MainActivity.MelsadexAndroidBridge(), "__MELSADEX_ANDROID__");
    }

    /**
     * The URL check in getActiveWebView needs the main thread. Called on the main thread, it
     * checks directly, because waiting on the latch there would block the very thread that must
     * count it down.
     */
    public final boolean hasActiveWebView() {
        if (ObjectUtil.areEqual(Looper.myLooper(), Looper.getMainLooper())) {
            return Companion.getActiveWebView() != null;
        }
        // Off the main thread: ask the main thread and wait briefly for its answer.
        AtomicBoolean result = new AtomicBoolean(false);
        CountDownLatch latch = new CountDownLatch(1);
        this.mainHandler.post(new DispatchTask(3, result, latch));
        try {
            // If the main thread does not answer within 250 ms, or the wait is interrupted, the
            // result is false even when a WebView is active, and the bridge getters then return
            // "{}".
            return latch.await(250L, TimeUnit.MILLISECONDS) && result.get();
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * runOnUiThread runs the task immediately when already on the main thread and queues it
     * otherwise.
     */
    public final void postToMain(Invokable block) {
        this.runOnUiThread(new ResumeTask(5, block));
    }

    /**
     * Detaches from the update controller before the superclass pause. With backgroundPlayback
     * set, the WebView and its timers are resumed again afterwards, so they stay running while the
     * activity is paused.
     */
    @Override
    public final void onPause() {
        AndroidUpdateController.Companion.getInstance(this).detachActivity(this);
        super.onPause();
        if (this.backgroundPlayback) {
            WebView webView;
            if (webViewRef != null) {
                webView = webViewRef.get();
                if (webView != null) {
                    webView.onResume();
                }
            }

            if (webViewRef != null) {
                webView = webViewRef.get();
                if (webView != null) {
                    webView.resumeTimers();
                }
            }
        }

    }

    /**
     * Always resumes the WebView and its timers. It then re-attaches this activity to the update
     * controller and, under the controller's lock, turns a pending recheckOnResume into
     * checkCompleted = false. Finally it runs ResumeTask variant 1 on the controller's executor.
     */
    @Override
    public final void onResume() {
        super.onResume();
        WebView webView;
        if (webViewRef != null) {
            webView = webViewRef.get();
            if (webView != null) {
                webView.onResume();
            }
        }

        if (webViewRef != null) {
            webView = webViewRef.get();
            if (webView != null) {
                webView.resumeTimers();
            }
        }

        AndroidUpdateController controller = AndroidUpdateController.Companion.getInstance(this);
        controller.activityRef = new WeakReference<>(this);
        synchronized (controller.lock) {
            if (controller.promptInterrupted) {
                controller.promptActive = false;
                controller.promptInterrupted = false;
            }
        }
        controller.executor.execute(new ResumeTask(1, controller));
    }

    /**
     * Same rule as onPause: when backgroundPlayback is set, the WebView is resumed after the
     * superclass stop.
     */
    @Override
    public final void onStop() {
        super.onStop();
        if (this.backgroundPlayback) {
            WebView webView;
            if (webViewRef != null) {
                webView = webViewRef.get();
                if (webView != null) {
                    webView.onResume();
                }
            }

            if (webViewRef != null) {
                webView = webViewRef.get();
                if (webView != null) {
                    webView.resumeTimers();
                }
            }
        }

    }

    /**
     * If no WebView is showing the app page, the task moves to the back. Otherwise the page's back
     * handler is asked for a decision. A missing handler or one that throws yields 'minimize', and
     * BackResultCallback receives the result. super.onBackPressed is not called here.
     */
    @Override
    public final void onBackPressed() {
        final WebView webView = Companion.getActiveWebView();
        if (webView == null) {
            this.moveTaskToBack(true);
        } else {
            webView.evaluateJavascript("(function() { try { return window." + "__MELSADEX_ON_ANDROID_BACK__" + " ? window." + "__MELSADEX_ON_ANDROID_BACK__" + "() : 'minimize'; } catch (e) { return 'minimize'; } })()",
                    new BackResultCallback(webView, this));
        }
    }

    /**
     * Chooses the insets controller by SDK level: 30 and above use InsetsControllerImpl variant 1,
     * 26 to 29 use InsetsControllerApi26, and older releases use InsetsControllerImpl variant 0.
     * Car mode hides the bars and lets a swipe reveal them; every other case shows them. Any
     * exception leaves the window as it was.
     */
    public final void applySystemBars() {
        try {
            if (!this.videoFullscreen && !this.clipMode && !this.carMode) {
                this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                this.setRequestedOrientation(1);
            } else {
                this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                this.setRequestedOrientation(10);
            }
            Window window = this.getWindow();
            View decorView = this.getWindow().getDecorView();
            InsetsHelper helper = new InsetsHelper(decorView);
            int sdkInt = Build.VERSION.SDK_INT;
            InsetsController controller;
            if (sdkInt >= 30) {
                controller = new InsetsControllerImpl(window, helper, 1);
            } else if (sdkInt >= 26) {
                controller = new InsetsControllerApi26(window, helper, 0);
            } else {
                controller = new InsetsControllerImpl(window, helper, 0);
            }
            if (this.carMode) {
                controller.hideSystemBars();
                controller.showBarsOnSwipe();
                return;
            }
            controller.showSystemBars();
        } catch (Throwable e) {
        }
    }

    /**
     * The cast truncates. For example, 10 dp at density 2.625 gives 26.25, which becomes 26.
     */
    public final int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(1, (float) dp, this.getResources().getDisplayMetrics());
    }

    /**
     * Reuses a stored hash while the key lastUpdateTime:length:lastModified is unchanged. For
     * example, values 5, 100 and 7 give "5:100:7", and any change forces a rehash and a new stored
     * pair. It returns "" when there is no source path, the path is not a file, hashing fails or
     * anything throws.
     */
    public final String getApkSha256Cached(long lastUpdateTime) {
        try {
            ApplicationInfo applicationInfo = this.getApplicationInfo();
            if (applicationInfo != null) {
                String sourceDir = applicationInfo.sourceDir;
                if (sourceDir != null) {
                    File apkFile = new File(sourceDir);
                    if (apkFile.isFile()) {
                        String versionKey = lastUpdateTime + ":" + apkFile.length() + ":" + apkFile.lastModified();
                        SharedPreferences prefs = this.getSharedPreferences("melsadex_update_prefs", 0);
                        if (ObjectUtil.areEqual(prefs.getString("apk_cache_key", null), versionKey)) {
                            String cached = prefs.getString("apk_sha256", null);
                            if (cached != null && !StringMatcher.isBlank(cached)) {
                                return cached;
                            }
                        }
                        String hash = computeSha256(apkFile);
                        if (hash != null) {
                            // apply writes asynchronously, so the hash is returned before the
                            // preferences reach disk.
                            prefs.edit().putString("apk_cache_key", versionKey).putString("apk_sha256", hash).apply();
                            return hash;
                        }
                    }
                }
            }
        } catch (Throwable e) {
        }
        return "";
    }

    public static final class Companion {
        /**
         * Runs DispatchTask variant 5 with the event and value on the UI thread. Events are
         * dropped silently when no live activity is referenced.
         */
        public static void emitEvent(String event, Double value) {
            WeakReference<MainActivity> reference = MainActivity.activityRef;
            if (reference != null) {
                Activity activity = reference.get();
                if (activity != null) {
                    activity.runOnUiThread(new DispatchTask(5, event, value));
                }
            }
        }

        // Returns the WebView only while it shows the app's own tauri.localhost page.
        public static WebView getActiveWebView() {
            WeakReference<WebView> reference = MainActivity.webViewRef;
            if (reference != null) {
                WebView webView = reference.get();
                if (webView != null) {
                    String url = webView.getUrl();
                    // A URL that parseHttpUri rejects means no active WebView.
                    URI uri = AndroidSecurityPolicy.parseHttpUri(url == null ? "" : url);
                    if (uri != null) {
                        String host = uri.getHost().toLowerCase(Locale.ROOT);
                        String scheme = uri.getScheme().toLowerCase(Locale.ROOT);
                        if (host.equals("tauri.localhost") && (uri.getPort() == -1
                                || scheme.equals("http") && uri.getPort() == 80
                                || scheme.equals("https") && uri.getPort() == 443)) {
                            return webView;
                        }
                    }
                }
            }
            return null;
        }
    }

    /**
     * Methods callable from page JavaScript. They are not called on the main thread, so anything
     * that touches views or activity state is handed over through postToMain or runOnUiThread. The
     * getters read controller state under its lock and return "{}" unless the app page is active.
     * The five setters pass their value to FlagTask variants 0 to 4.
     */
    public final class MelsadexAndroidBridge {
        @JavascriptInterface
        public final void setPlaybackActive(boolean active) {
            MainActivity.this.postToMain(new FlagTask(MainActivity.this, active, 0));
        }

        @JavascriptInterface
        public final void setVideoFullscreen(boolean active) {
            MainActivity.this.postToMain(new FlagTask(MainActivity.this, active, 1));
        }

        @JavascriptInterface
        public final void setCarModeAutoOffBluetooth(boolean enabled) {
            MainActivity.this.postToMain(new FlagTask(MainActivity.this, enabled, 2));
        }

        @JavascriptInterface
        public final void setClipMode(boolean active) {
            MainActivity.this.postToMain(new FlagTask(MainActivity.this, active, 3));
        }

        @JavascriptInterface
        public final void setCarMode(boolean active) {
            MainActivity.this.postToMain(new FlagTask(MainActivity.this, active, 4));
        }

        @JavascriptInterface
        public final void updateMedia(String payload) {
            // The payload is passed unchanged to UrlTask variant 0.
            MainActivity.this.postToMain(new UrlTask(payload, MainActivity.this, 0));
        }

        /**
         * Only URLs that parseHttpUri accepts and whose scheme is https (in any case) are
         * forwarded; anything else is ignored without error.
         */
        @JavascriptInterface
        public final void openExternalUrl(String url) {
            URI uri = AndroidSecurityPolicy.parseHttpUri(url);
            if (uri == null || !StringMatcher.equalsIgnoreCase(uri.getScheme(), "https")) {
                return;
            }
            MainActivity.this.postToMain(new UrlTask(url, MainActivity.this, 1));
        }

        @JavascriptInterface
        public final void refreshYoutubeCookies(String authuser) {
            // The whole argument must be 1 to 12 ASCII digits. For example, "0" and "12" pass,
            // while "", "1a" and a 13-digit string are ignored.
            if (Pattern.compile("[0-9]{1,12}").matcher(authuser).matches()) {
                MainActivity activity = MainActivity.this;
                activity.runOnUiThread(new JsonBroadcast(activity, authuser));
            }
        }

        @JavascriptInterface
        public final void openAuth(String authuser) {
            MainActivity activity = MainActivity.this;
            // The argument goes to DispatchTask variant 4 on the UI thread.
            activity.runOnUiThread(new DispatchTask(4, activity, authuser));
        }

        @JavascriptInterface
        public final void openStoreListing() {
            MainActivity.this.postToMain(new UpdateTask(MainActivity.this, this));
        }

        @JavascriptInterface
        public final void clearCookies() {
            MainActivity.this.postToMain(new ClearCookiesTask());
        }

        @JavascriptInterface
        public final void downloadAndInstallUpdate(String downloadUrl, String expectedSha256) {
            // Both strings go unchanged to DownloadTask on the main thread.
            MainActivity.this.postToMain(new DownloadTask(MainActivity.this, downloadUrl, expectedSha256));
        }

        @JavascriptInterface
        public final void installPreparedUpdate() {
            // The remaining update actions map to UpdateTask variants: install 3, retry
            // confirmation 4, cancel 2, dismiss 0.
            MainActivity.this.postToMain(new UpdateTask(MainActivity.this, 3));
        }

        @JavascriptInterface
        public final void retryUpdateConfirmation() {
            MainActivity.this.postToMain(new UpdateTask(MainActivity.this, 4));
        }

        @JavascriptInterface
        public final void cancelUpdate() {
            MainActivity.this.postToMain(new UpdateTask(MainActivity.this, 2));
        }

        @JavascriptInterface
        public final void dismissUpdateResult() {
            MainActivity.this.postToMain(new UpdateTask(MainActivity.this, 0));
        }

        @JavascriptInterface
        public final String getUpdateState() {
            if (!MainActivity.this.hasActiveWebView()) {
                return "{}";
            }
            AndroidUpdateController controller = AndroidUpdateController.Companion.getInstance(MainActivity.this);
            String value;
            // The snapshot is taken under the controller's lock so the JSON is not read while
            // another thread is changing it.
            synchronized (controller.lock) {
                value = controller.state.toString();
            }
            return value;
        }

        @JavascriptInterface
        public final String getUpdateDiagnostics() {
            // Returns the diagnostics' lastResult, the last terminal stage, read under the
            // controller's lock.
            if (!MainActivity.this.hasActiveWebView()) {
                return "{}";
            }
            AndroidUpdateController controller = AndroidUpdateController.Companion.getInstance(MainActivity.this);
            String value;
            synchronized (controller.lock) {
                AndroidUpdateDiagnostics diagnostics = controller.diagnostics;
                value = diagnostics.lastResult;
            }
            return value;
        }

        @JavascriptInterface
        public final String getAppBuildInfo() {
            MainActivity activity = MainActivity.this;
            if (!activity.hasActiveWebView()) {
                return "{}";
            }
            String result = "{}";
            try {
                PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                String versionName = packageInfo.versionName;
                if (versionName == null) {
                    versionName = "";
                }

                int sdkInt = Build.VERSION.SDK_INT;
                // From SDK 28 the long version code is read; earlier releases widen the int
                // versionCode.
                long versionCode = sdkInt >= 28 ? packageInfo.getLongVersionCode() : packageInfo.versionCode;
                long lastUpdateTime = packageInfo.lastUpdateTime;
                String apkSha256 = activity.getApkSha256Cached(lastUpdateTime);
                AndroidDistributionPolicy.DistributionDecision distributionDecision =
                        AndroidUpdateController.Companion.getInstance(activity).distributionDecision();
                String installerPackage = null;
                String initiatingPackage = null;
                String updateOwner = null;

                try {
                    // Before SDK 30 only the installer name is available. From 30,
                    // InstallSourceInfo also gives the initiating package, and from 34 the update
                    // owner. Each missing value is written as "".
                    if (sdkInt < 30) {
                        installerPackage = activity.getPackageManager()
                                .getInstallerPackageName(activity.getPackageName());
                    } else {
                        InstallSourceInfo sourceInfo = activity.getPackageManager()
                                .getInstallSourceInfo(activity.getPackageName());
                        installerPackage = sourceInfo.getInstallingPackageName();
                        try {
                            initiatingPackage = sourceInfo.getInitiatingPackageName();
                            if (sdkInt >= 34) {
                                try {
                                    updateOwner = sourceInfo.getUpdateOwnerPackageName();
                                } catch (Throwable e) {
                                }
                            }
                        } catch (Throwable e) {
                        }
                    }
                } catch (Throwable e) {
                    // Only the installer is reset here, so an initiating package or update owner
                    // read before the failure is still reported.
                    installerPackage = null;
                }

                JSONObject json = new JSONObject();
                json.put("versionName", versionName);
                json.put("versionCode", versionCode);
                json.put("lastUpdateTime", lastUpdateTime);
                json.put("apkSha256", apkSha256);
                json.put("androidSdk", Build.VERSION.SDK_INT);
                json.put("androidRelease", Build.VERSION.RELEASE);
                json.put("deviceManufacturer", Build.MANUFACTURER);
                json.put("deviceModel", Build.MODEL);
                json.put("installingPackageName", installerPackage != null ? installerPackage : "");
                json.put("initiatingPackageName", initiatingPackage != null ? initiatingPackage : "");
                json.put("updateOwnerPackageName", updateOwner != null ? updateOwner : "");
                json.put("distributionFlavor", distributionDecision.flavor);
                json.put("isStoreManaged", distributionDecision.isStoreManaged);
                json.put("allowsApkSideload", distributionDecision.allowsDirectApkSideload);
                json.put("storeKind", distributionDecision.storeKind);
                json.put("storeName", distributionDecision.storeName);
                result = json.toString();
            } catch (Throwable e) {
            }
            // result stays "{}" when any put or lookup threw.
            return result;
        }
    }
}
