/*
 * Runs one of nine small jobs, chosen by the integer kind; each case casts the two untyped
 * arguments to the types it expects. Several cases work with the activity's active WebView: they
 * record whether it exists, forward a media action into page script, or build a full-screen
 * sign-in dialog. The dialog's listeners, web client and poll runnable all share one set of
 * mutable holders created there. Kind 2 is built by kind 4 and handed to those collaborators, so
 * they can clear spinnerShown and hide the finishing overlay. Any other kind falls to the
 * default, which downloads artwork under size limits and posts the bitmap to the media service.
 */
package unnamed;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melsadex.music.AndroidArtworkPolicy;
import com.melsadex.music.MainActivity;
import com.melsadex.music.SignInChromeClient;
import com.melsadex.music.SignInPollRunnable;
import com.melsadex.music.SignInWebViewClient;
import com.melsadex.music.MelsadexMediaService;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Runnable that performs one of several small tasks, selected by {@code kind}.
 */
public final class DispatchTask implements Runnable {
    /**
     * Selects the case in run; any value outside 0 to 7 takes the default artwork download, so a
     * caller's kind and argument types must match the case.
     */
    public final int kind;
    /**
     * First argument; its type depends on kind, for example a ScopedLock for 0, a MainActivity for
     * 4 or an artwork URL string for the default case, and a mismatch fails with
     * ClassCastException inside run.
     */
    public final Object first;
    public final Object second;
    public DispatchTask(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

/**
 * Every case returns directly, so exactly one job runs per call; nothing here stops a caller from
 * running the same task more than once.
 */
@Override
    public final void run() {
        byte[] artworkBytes = null;
        HttpURLConnection httpURLConnection = null;
        Object first = this.first;
        Object second = this.second;
        switch (this.kind) {
            case 0:
                ScopedLock scopedLock = (ScopedLock) first;
                try {
                    ((Runnable) second).run();
                } finally {
                    // The lock is released even when the wrapped runnable throws; the exception
                    // still propagates to the caller after the release.
                    scopedLock.release();
                }
                return;
            case 1:
                Dispatcher dispatcher = (Dispatcher) first;
                CallRegistry registry = (CallRegistry) second;
                // Only hands a SessionTask over to the dispatcher's executor, so the session work
                // runs on whatever thread that executor supplies, not on this one.
                dispatcher.executor.execute(new SessionTask(registry, dispatcher));
                return;
            case 2:
                BoolHolder visibleFlag = (BoolHolder) first;
                LinearLayout overlayLayout = (LinearLayout) second;
                // Kind 4 builds this case with its spinnerShown holder and the finishing
                // overlay, so running it clears that flag before the overlay is hidden.
                visibleFlag.value = false;
                // GONE, so the overlay also stops taking up layout space and stops catching
                // touches.
                overlayLayout.setVisibility(View.GONE);
                return;
            case 3:
                AtomicBoolean atomicBoolean = (AtomicBoolean) first;
                CountDownLatch countDownLatch = (CountDownLatch) second;
                // The flag is set before the count-down, so a thread blocked in await on this
                // latch reads the finished value once it wakes.
                atomicBoolean.set(MainActivity.Companion.getActiveWebView() != null);
                countDownLatch.countDown();
                return;
            case 4:
                MainActivity mainActivity = (MainActivity) first;
                String loginUrl = (String) second;
                // Without an active WebView the whole dialog setup is skipped and nothing is
                // shown.
                if (MainActivity.Companion.getActiveWebView() != null) {
                    Dialog dialog = new Dialog(mainActivity, android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen);
                // Bound to the main looper, so the delayed poll and any work the listeners post
                // back through it run on the UI thread.
                Handler handler = new Handler(Looper.getMainLooper());
                CookieManager cookieManager = CookieManager.getInstance();
                // The third argument makes the match ignore case, so any spelling of the chooser
                // marker selects the account-switch URL and title.
                boolean accountChooser = StringMatcher.contains(loginUrl, "AccountChooser", true);
                String signInUrl = accountChooser
                        ? "https://accounts.google.com/AccountChooser?ltmpl=music&service=youtube&uilel=3&continue=https%3A%2F%2Fwww.youtube.com%2Fsignin%3Faction_handle_signin%3Dtrue%26next%3Dhttps%253A%252F%252Fmusic.youtube.com%252F"
                        : "https://accounts.google.com/ServiceLogin?ltmpl=music&service=youtube&uilel=3&continue=https%3A%2F%2Fwww.youtube.com%2Fsignin%3Faction_handle_signin%3Dtrue%26next%3Dhttps%253A%252F%252Fmusic.youtube.com%252F";
                // Starts true only for the plain sign-in flow; the chooser flow starts with it
                // false.
                BoolHolder signInFlowActive = new BoolHolder();
                signInFlowActive.value = !accountChooser;
                BoolHolder cookieReady = new BoolHolder();
                // Copies signInFlowActive's starting value; after this the two holders are separate
                // objects and change independently.
                cookieReady.value = signInFlowActive.value;
                FlagHolder retryCount = new FlagHolder();
                FlagHolder retryCountAlt = new FlagHolder();
                BoolHolder pageLoading = new BoolHolder();
                // Starts true; the poll runnable and web client get this holder, while the close
                // and cancel listeners get finishedFlag instead.
                pageLoading.value = true;
                BoolHolder dismissFlag = new BoolHolder();
                BoolHolder spinnerShown = new BoolHolder();
                Holder authUser = new Holder(5);
                Holder pageId = new Holder(5);
                BoolHolder finishedFlag = new BoolHolder();
                LinearLayout rootLayout = new LinearLayout(mainActivity);
                rootLayout.setOrientation(LinearLayout.VERTICAL);
                rootLayout.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
                rootLayout.setBackgroundColor(Color.parseColor("#08080C"));
                LinearLayout header = new LinearLayout(mainActivity);
                header.setOrientation(LinearLayout.HORIZONTAL);
                header.setGravity(Gravity.CENTER_VERTICAL);
                header.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
                header.setPadding(mainActivity.dpToPx(14), mainActivity.dpToPx(12), mainActivity.dpToPx(14), mainActivity.dpToPx(10));
                header.setBackgroundColor(Color.parseColor("#0E0E14"));
                TextView closeBtn = new TextView(mainActivity);
                closeBtn.setText("✕  Fermer");
                closeBtn.setTextColor(Color.parseColor("#D4D4E0"));
                closeBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5f);
                closeBtn.setGravity(Gravity.CENTER);
                closeBtn.setMinHeight(mainActivity.dpToPx(40));
                closeBtn.setPadding(mainActivity.dpToPx(14), mainActivity.dpToPx(8), mainActivity.dpToPx(14), mainActivity.dpToPx(8));
                GradientDrawable closeBg = new GradientDrawable();
                closeBg.setShape(GradientDrawable.RECTANGLE);
                closeBg.setCornerRadius(mainActivity.dpToPx(20));
                closeBg.setColor(Color.parseColor("#1C1C26"));
                closeBg.setStroke(mainActivity.dpToPx(1), Color.parseColor("#2B2B38"));
                closeBtn.setBackground(closeBg);
                TextView title = new TextView(mainActivity);
                title.setText(accountChooser ? "Changer de compte" : "Connexion Google");
                title.setTextColor(Color.WHITE);
                title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.5f);
                title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
                title.setGravity(Gravity.CENTER);
                title.setMaxLines(1);
                title.setEllipsize(TextUtils.TruncateAt.END);
                LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(0, -2, 1f);
                titleLp.setMarginStart(mainActivity.dpToPx(10));
                titleLp.setMarginEnd(mainActivity.dpToPx(10));
                title.setLayoutParams(titleLp);
                TextView continueBtn = new TextView(mainActivity);
                continueBtn.setText("Continuer →");
                continueBtn.setTextColor(Color.WHITE);
                continueBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5f);
                continueBtn.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
                continueBtn.setGravity(Gravity.CENTER);
                continueBtn.setMinHeight(mainActivity.dpToPx(40));
                continueBtn.setPadding(mainActivity.dpToPx(14), mainActivity.dpToPx(8), mainActivity.dpToPx(14), mainActivity.dpToPx(8));
                // Kept INVISIBLE rather than GONE, so the header layout does not shift when
                // another component later shows the button; the web client and poll runnable both
                // receive it.
                continueBtn.setVisibility(View.INVISIBLE);
                GradientDrawable contBg = new GradientDrawable();
                contBg.setShape(GradientDrawable.RECTANGLE);
                contBg.setCornerRadius(mainActivity.dpToPx(20));
                contBg.setColor(Color.parseColor("#FF2D55"));
                continueBtn.setBackground(contBg);
                header.addView(closeBtn);
                header.addView(title);
                header.addView(continueBtn);
                ProgressBar progress = new ProgressBar(mainActivity, null, android.R.attr.progressBarStyleHorizontal);
                progress.setLayoutParams(new LinearLayout.LayoutParams(-1, mainActivity.dpToPx(3)));
                progress.setMax(100);
                // Starts at 15 of 100 so some progress shows before the first page callback; the
                // chrome client built later receives this bar.
                progress.setProgress(15);
                progress.setProgressTintList(android.content.res.ColorStateList.valueOf(Color.parseColor("#FF2D55")));
                progress.setProgressBackgroundTintList(android.content.res.ColorStateList.valueOf(Color.parseColor("#1C1C26")));
                FrameLayout webWrap = new FrameLayout(mainActivity);
                webWrap.setLayoutParams(new LinearLayout.LayoutParams(-1, 0, 1f));
                webWrap.setBackgroundColor(Color.parseColor("#08080C"));
                WebView webView = new WebView(mainActivity);
                webView.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
                webView.setBackgroundColor(Color.parseColor("#08080C"));
                webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
                webView.getSettings().setJavaScriptEnabled(true);
                webView.getSettings().setDomStorageEnabled(true);
                webView.getSettings().setDatabaseEnabled(true);
                webView.getSettings().setUseWideViewPort(true);
                webView.getSettings().setLoadWithOverviewMode(true);
                webView.getSettings().setSupportZoom(false);
                webView.getSettings().setBuiltInZoomControls(false);
                webView.getSettings().setDisplayZoomControls(false);
                webView.getSettings().setSupportMultipleWindows(false);
                // File, content-scheme and mixed-content loads are all refused, so the dialog's
                // WebView only loads network pages.
                webView.getSettings().setAllowFileAccess(false);
                webView.getSettings().setAllowContentAccess(false);
                webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
                // Removes the "; wv" token from the default user agent string and keeps the rest
                // of it.
                webView.getSettings().setUserAgentString(StringMatcher.replace(webView.getSettings().getUserAgentString(), "; wv", ""));
                LinearLayout overlay = new LinearLayout(mainActivity);
                overlay.setOrientation(LinearLayout.VERTICAL);
                overlay.setGravity(Gravity.CENTER);
                overlay.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
                overlay.setBackgroundColor(Color.parseColor("#F208080C"));
                overlay.setPadding(mainActivity.dpToPx(28), mainActivity.dpToPx(28), mainActivity.dpToPx(28), mainActivity.dpToPx(28));
                // The overlay sits above the WebView in the same FrameLayout but starts hidden;
                // being clickable and focusable, it takes touches away from the page while it is
                // shown.
                overlay.setVisibility(View.GONE);
                overlay.setClickable(true);
                overlay.setFocusable(true);
                ProgressBar spin = new ProgressBar(mainActivity);
                spin.setIndeterminateTintList(android.content.res.ColorStateList.valueOf(Color.parseColor("#FF2D55")));
                spin.setLayoutParams(new LinearLayout.LayoutParams(mainActivity.dpToPx(42), mainActivity.dpToPx(42)));
                overlay.addView(spin);
                TextView ovTitle = new TextView(mainActivity);
                ovTitle.setText("Finalisation de la connexion…");
                ovTitle.setTextColor(Color.WHITE);
                ovTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
                ovTitle.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
                ovTitle.setGravity(Gravity.CENTER);
                LinearLayout.LayoutParams ovLp = new LinearLayout.LayoutParams(-2, -2);
                ovLp.topMargin = mainActivity.dpToPx(18);
                ovTitle.setLayoutParams(ovLp);
                overlay.addView(ovTitle);
                TextView ovSub = new TextView(mainActivity);
                ovSub.setText("Synchronisation de votre session YouTube Music");
                ovSub.setTextColor(Color.parseColor("#A0A0B2"));
                ovSub.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5f);
                ovSub.setGravity(Gravity.CENTER);
                LinearLayout.LayoutParams ovSubLp = new LinearLayout.LayoutParams(-2, -2);
                ovSubLp.topMargin = mainActivity.dpToPx(6);
                ovSub.setLayoutParams(ovSubLp);
                overlay.addView(ovSub);
                webWrap.addView(webView);
                webWrap.addView(overlay);
                // The same kind 2 task is passed to the poll runnable, the continue listener and
                // the web client, so each of them hides the overlay and clears spinnerShown in
                // the same way.
                DispatchTask timeoutRunnable = new DispatchTask(2, spinnerShown, overlay);
                cookieManager.setAcceptCookie(true);
                // Cookies must be accepted, third-party ones included for this WebView, before any
                // page loads; the cookie manager is also handed on to the poll runnable, listeners
                // and web client.
                cookieManager.setAcceptThirdPartyCookies(webView, true);
                SignInPollRunnable pollRunnable = new SignInPollRunnable(timeoutRunnable, authUser, pageId, finishedFlag, pageLoading, dismissFlag, signInFlowActive, cookieReady, spinnerShown, retryCount, retryCountAlt, dialog, handler, cookieManager, webView, overlay, continueBtn, mainActivity, accountChooser);
                // Closing uses finishedFlag, the handler, the WebView and the dialog; the cancel
                // listener at the end of setup gets the same four objects.
                closeBtn.setOnClickListener(new CloseClickListener(finishedFlag, handler, webView, dialog));
                continueBtn.setOnClickListener(new ContinueClickListener(timeoutRunnable, authUser, pageId, finishedFlag, dismissFlag, spinnerShown, dialog, handler, cookieManager, webView, overlay, mainActivity));
                webView.setWebChromeClient(new SignInChromeClient(progress));
                SignInWebViewClient webClient = new SignInWebViewClient(timeoutRunnable, authUser, pageId, pageLoading, signInFlowActive, cookieReady, finishedFlag, spinnerShown, dismissFlag, retryCount, retryCountAlt, dialog, handler, cookieManager, webView, overlay, continueBtn, mainActivity, accountChooser);
                webView.setWebViewClient(webClient);
                rootLayout.addView(header);
                rootLayout.addView(progress);
                rootLayout.addView(webWrap);
                // The insets listener gets the header and the root, so system-bar insets can be
                // applied to the dialog's own layout once edge-to-edge drawing is set up below.
                ApplyInsetsListener insetsListener = new ApplyInsetsListener(header, mainActivity, rootLayout);
                ViewInsets.setInsetsListener(rootLayout, insetsListener);
                dialog.setContentView(rootLayout);
                Window window = dialog.getWindow();
                // The content view is set first because the window settings below act on a dialog
                // that already has its root layout.
                if (window != null) {
                    // On API 30 and later content is laid out under the system bars through
                    // WindowDecor; older releases get the same effect from the legacy system UI
                    // visibility flags.
                    if (android.os.Build.VERSION.SDK_INT >= 30) {
                        WindowDecor.setFitsSystemWindows(window, false);
                    } else {
                        window.getDecorView().setSystemUiVisibility(
                                window.getDecorView().getSystemUiVisibility()
                                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        );
                    }
                    window.setStatusBarColor(Color.TRANSPARENT);
                    window.setNavigationBarColor(Color.parseColor("#08080C"));
                    // With ADJUST_RESIZE the window shrinks when the keyboard opens, so form
                    // fields on the sign-in page can stay in view.
                    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    InsetsHelper insetsHelper = new InsetsHelper(rootLayout);
                    int sdkInt = Build.VERSION.SDK_INT;
                    InsetsController barsController;
                    // SDK 30 and later uses InsetsControllerImpl with mode 1, 26 to 29 uses the
                    // API 26 variant, and anything older uses InsetsControllerImpl with mode 0.
                    if (sdkInt >= 30) {
                        barsController = new InsetsControllerImpl(window, insetsHelper, 1);
                    } else if (sdkInt >= 26) {
                        barsController = new InsetsControllerApi26(window, insetsHelper, 0);
                    } else {
                        barsController = new InsetsControllerImpl(window, insetsHelper, 0);
                    }
                    barsController.updateStatusBar();
                    barsController.updateNavigationBar();
                }
                // Key handling gets the WebView together with the spinnerShown and dismissFlag
                // flags; cancelling uses the same cleanup objects as the close button.
                dialog.setOnKeyListener(new BackKeyListener(webView, spinnerShown, dismissFlag));
                dialog.setOnCancelListener(new CloseClickListener(finishedFlag, handler, webView, dialog));
                dialog.show();
                // The root layout is refreshed only after show, once the dialog window is
                // attached.
                ViewLayouts.refresh(rootLayout);
                // The page loads only after the dialog is visible and every client and listener is
                // attached, so the first navigation already reaches the web client.
                webView.loadUrl(signInUrl);
                // The first poll runs 450 ms after loading starts, on the main-looper handler
                // shared with the listeners.
                handler.postDelayed(pollRunnable, 450L);
                }
                return;
            case 5:
                String actionName = (String) first;
                Double dValue = (Double) second;
                WebView utilActiveWebView = MainActivity.Companion.getActiveWebView();
                // Without an active WebView the action is dropped silently.
                if (utilActiveWebView != null) {
                    // The action name goes in as a quoted JSON string. The value goes in only if
                    // it is finite: 12.5 becomes "12.5", while null, NaN and both infinities fail
                    // the range check and become undefined. The script calls the page hook only if
                    // it is defined.
                    utilActiveWebView.evaluateJavascript(StringMatcher.join(
                            "window.__MELSADEX_MEDIA_ACTION__ && window.__MELSADEX_MEDIA_ACTION__(",
                            JSONObject.quote(actionName),
                            ", ",
                            (dValue != null && Math.abs(dValue.doubleValue()) <= Double.MAX_VALUE) ? dValue.toString() : "undefined",
                            ");"
                    ), null);
                }
                return;
            case 6:
                ((TypefaceConsumer) first).accept((Typeface) second);
                return;
            case 7:
                WebView webView = (WebView) first;
                String newUrl = (String) second;
                // Loads the URL into the given WebView without any check here.
                webView.loadUrl(newUrl);
                return;
            // Any kind other than 0 to 7 lands here and expects an artwork URL string and the
            // media service.
            default:
                String artworkUrl = (String) first;
                MelsadexMediaService melsadexMediaService = (MelsadexMediaService) second;
                try {
                    // A null result from the policy ends the task before any connection is opened.
                    URI safe = AndroidArtworkPolicy.normalizeArtworkUri(artworkUrl);
                    if (safe == null) {
                        return;
                    }
                    HttpURLConnection connection = (HttpURLConnection) safe.toURL().openConnection();
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(5000);
                    connection.setDoInput(true);
                    // Redirects are not followed, so a 3xx response fails the 2xx check below and
                    // nothing is fetched.
                    connection.setInstanceFollowRedirects(false);
                    httpURLConnection = connection;
                    httpURLConnection.connect();
                    int responseCode = httpURLConnection.getResponseCode();
                    if (200 <= responseCode && responseCode < 300) {
                        // A declared length above 4 MiB (4194304 bytes) aborts before reading; an
                        // unknown length reports -1, passes this check and is limited by the read
                        // loop.
                        if (httpURLConnection.getContentLengthLong() > 4194304) {
                            return;
                        }
                        InputStream stream = httpURLConnection.getInputStream();
                        try {
                            // Reads at most 4 MiB; a larger body leaves the result null.
                            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                            // Data is read in 16 KiB chunks.
                            byte[] chunk = new byte[16384];
                            int total = 0;
                            // An interrupt stops the loop before end of stream, so the result
                            // stays null and nothing is posted.
                            while (!Thread.currentThread().isInterrupted()) {
                                int read = stream.read(chunk);
                                if (read < 0) {
                                    // The result is assigned only at end of stream; every other
                                    // way out of the loop leaves it null.
                                    artworkBytes = buffer.toByteArray();
                                    break;
                                }
                                total += read;
                                // The count is checked before the chunk is buffered: a body of
                                // exactly 4194304 bytes is kept, while 4194305 breaks out with a
                                // null result.
                                if (total > 4194304) {
                                    break;
                                }
                                buffer.write(chunk, 0, read);
                            }
                        } catch (Throwable error) {
                            // On a read failure the stream is closed through StreamCloser and the error
                            // is rethrown; the outer catch then swallows it, so the task ends
                            // quietly.
                            StreamCloser.closeFinally(stream, error);
                            throw error;
                        }
                        // Reached only after the loop exits normally; the stream is closed before
                        // any decoding.
                        stream.close();
                    } else {
                        return;
                    }
                    if (artworkBytes == null) {
                        return;
                    }
                    // A null bitmap from the decoder means nothing is posted.
                    Bitmap artwork = MelsadexMediaService.decodeArtwork(artworkBytes);
                    if (artwork != null) {
                        // Checked again after decoding, which may take some time, so an
                        // interrupted task posts nothing.
                        if (Thread.currentThread().isInterrupted()) {
                            return;
                        }
                        // The bitmap goes to the service's handler together with the original URL
                        // string, so the artwork is applied on that handler's thread.
                        melsadexMediaService.handler.post(new ArtworkSetter(melsadexMediaService, artworkUrl, artwork, 3));
                    }
                } catch (Throwable unused) {
                } finally {
                    // Runs on every way out, whether early return, success or swallowed error; it
                    // is null if the URL was rejected or opening the connection failed.
                    if (httpURLConnection != null) {
                        httpURLConnection.disconnect();
                    }
                }
                return;
        }
    }
}
