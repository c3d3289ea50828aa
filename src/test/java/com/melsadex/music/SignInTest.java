/*
 * The Google sign-in dialog and the cookie refresh, started through the bridge. The dialog's web
 * client gets the page events and script results as the WebView would hand them over; cookies are
 * set in the CookieManager.
 */
package com.melsadex.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Insets;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Opens the sign-in dialog through the bridge and plays the WebView's part by hand. Page events go
 * straight to the dialog's WebViewClient, and script results go to the last evaluateJavascript
 * callback. TestApp.idle advances the main looper so posted checks and timeouts run. Each test
 * then reads what reached the app page through TestApp.pageScript, or reads the dialog's own views
 * by their position in its layout. Cookies are cleared before each test so one test's cookie
 * cannot satisfy the next.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * The URL the tests set auth cookies on and visit as the signed-in page.
     */
    static final String HOME = "https://music.youtube.com/";
    MainActivity activity;
    MainActivity.MelsadexAndroidBridge bridge;
    Dialog dialog;
    WebView page;
    WebViewClient client;

    @Before
    public void start() {
        this.activity = TestApp.start();
        this.bridge = TestApp.bridge(this.activity);
        CookieManager.getInstance().removeAllCookies(null);
    }

    /**
     * Takes the newest dialog, the first WebView under its decor view, and the client the dialog
     * installed on it.
     */
    void open(String argument) {
        this.bridge.openAuth(argument);
        this.dialog = ShadowDialog.getLatestDialog();
        this.page = find(this.dialog.getWindow().getDecorView(), WebView.class);
        this.client = shadowOf(this.page).getWebViewClient();
    }

    // The dialog's own layout: the header (close, title, continue), the progress bar and the page.
    LinearLayout root() {
        return (LinearLayout) ((ViewGroup) this.dialog.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Header children by index: 0 is close, 1 the title and 2 continue.
     */
    View header(int index) {
        return ((ViewGroup) root().getChildAt(0)).getChildAt(index);
    }

    /**
     * Depth-first in child order: the view itself is checked before its children, and the first
     * match or null is returned.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    // A page the sign-in WebView loads, from start to the delayed check after it finished.
    void visit(String url) {
        this.client.onPageStarted(this.page, url, null);
        this.client.onPageFinished(this.page, url);
        // 350 ms after the finish is enough, in these tests, for the delayed sign-in check to run.
        TestApp.idle(350);
    }

    /**
     * A minimal GET request for shouldOverrideUrlLoading, either for the main frame or for a
     * subframe.
     */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void signInHandsCookiesAccountAndPageIdToTheApp() {
        open("0");
        assertTrue(this.dialog.isShowing());
        assertTrue(shadowOf(this.page).getLastLoadedUrl().startsWith("https://accounts.google.com/ServiceLogin?"));
        CookieManager.getInstance().setCookie(HOME, "SAPISID=abc");
        visit(HOME);
        // The extra 450 ms lets the finish task evaluate the account script, whose callback is
        // then answered by hand.
        TestApp.idle(450);
        // The answer is JSON inside a JSON string literal, as evaluateJavascript delivers it. idx
        // 3 and pid 77 then appear in the page call beside the cookie, and the dialog closes with
        // its WebView destroyed.
        shadowOf(this.page).getLastEvaluatedJavascriptCallback().onReceiveValue("\"{\\\"idx\\\":\\\"3\\\",\\\"pid\\\":\\\"77\\\"}\"");
        TestApp.idle(0);
        assertEquals("window.__MELSADEX_AUTH_COOKIES__ && window.__MELSADEX_AUTH_COOKIES__(\"SAPISID=abc\", \"3\", \"77\");",
                TestApp.pageScript(this.activity));
        assertFalse(this.dialog.isShowing());
        assertTrue(shadowOf(this.page).wasDestroyCalled());
    }

    @Test
    public void accountChooserAndActivePageRules() {
        open("AccountChooser");
        assertTrue(shadowOf(this.page).getLastLoadedUrl().startsWith("https://accounts.google.com/AccountChooser?"));
        // With AccountChooser, the chooser page opens and the dialog title is in French.
        assertEquals("Changer de compte", ((TextView) header(1)).getText().toString());

        // Once the main WebView has moved to another site, openAuth opens no new dialog, so the
        // latest dialog is still the dismissed one.
        this.dialog.dismiss();
        this.activity.webView.loadUrl("https://example.org/");
        this.bridge.openAuth("0");
        assertEquals(this.dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void navigationStaysOnTrustedPages() {
        open("0");
        // Allowed: a Google accounts host under another country domain, and youtube. Overridden: a
        // lookalike host that only begins with accounts.google, plain http, and an http subframe.
        // A blob subframe is allowed.
        assertFalse(this.client.shouldOverrideUrlLoading(this.page, request("https://accounts.google.de/signin", true)));
        assertFalse(this.client.shouldOverrideUrlLoading(this.page, request("https://www.youtube.com/signin", true)));
        assertTrue(this.client.shouldOverrideUrlLoading(this.page, request("https://accounts.google.evil.com.example/", true)));
        assertTrue(this.client.shouldOverrideUrlLoading(this.page, request("http://accounts.google.com/", true)));
        assertTrue(this.client.shouldOverrideUrlLoading(this.page, request("http://ads.example/frame", false)));
        assertFalse(this.client.shouldOverrideUrlLoading(this.page, request("blob:https://accounts.google.com/1", false)));
    }

    @Test
    public void accountHintsComeFromNestedContinueUrls() {
        open("0");
        CookieManager.getInstance().setCookie(HOME, "__Secure-3PAPISID=abc");
        // The outer authuser=5 gives way to the /u/2/ path of the continue URL nested two levels
        // deep, pageId=9 is kept, and the script's idx x1 is not used.
        this.client.onPageStarted(this.page, "https://accounts.google.com/ServiceLogin?authuser=5&pageId=9&continue="
                + Uri.encode("https://www.youtube.com/signin?next=" + Uri.encode("https://music.youtube.com/u/2/?x=1")), null);
        visit(HOME);
        TestApp.idle(450);
        shadowOf(this.page).getLastEvaluatedJavascriptCallback().onReceiveValue("{\"idx\":\"x1\"}");
        TestApp.idle(0);
        assertTrue(TestApp.pageScript(this.activity).endsWith("(\"__Secure-3PAPISID=abc\", \"2\", \"9\");"));
    }

    @Test
    public void reloadsAtMostTwiceForAGoogleCookie() {
        open("0");
        // The cookie is set only on the accounts host, not on the music host. Across four visits
        // the page reloads twice and no more, and the dialog stays open with its overlay shown
        // until 7 s of idling hide it.
        CookieManager.getInstance().setCookie("https://accounts.google.com/", "SAPISID=g");
        for (int i = 0; i < 4; i++) {
            visit(HOME);
            TestApp.idle(0);
        }
        assertEquals(2, shadowOf(this.page).getReloadInvocations());
        assertTrue(this.dialog.isShowing());
        View overlay = ((ViewGroup) this.page.getParent()).getChildAt(1);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        TestApp.idle(7000);
        assertEquals(View.GONE, overlay.getVisibility());
    }

    @Test
    public void finishWithoutAuthCookieIsUndone() {
        open("0");
        // Child 1 of the page's parent is the spinner overlay.
        LinearLayout overlay = (LinearLayout) ((ViewGroup) this.page.getParent()).getChildAt(1);
        // Continue with no auth cookie shows the overlay; the empty script result then hides it
        // and leaves the dialog open.
        header(2).performClick();
        assertEquals(View.VISIBLE, overlay.getVisibility());
        TestApp.idle(450);
        shadowOf(this.page).getLastEvaluatedJavascriptCallback().onReceiveValue("{}");
        assertEquals(View.GONE, overlay.getVisibility());
        assertTrue(this.dialog.isShowing());

        // A cookie set later still completes the flow. With {} as the result, the account falls
        // back to 0 and the page id to an empty string.
        CookieManager.getInstance().setCookie(HOME, "SAPISID=late");
        visit(HOME);
        TestApp.idle(450);
        shadowOf(this.page).getLastEvaluatedJavascriptCallback().onReceiveValue("{}");
        TestApp.idle(0);
        assertTrue(TestApp.pageScript(this.activity).endsWith("(\"SAPISID=late\", \"0\", \"\");"));
    }

    @Test
    public void closeAndCancelStopEverything() {
        open("0");
        // Close dismisses the dialog and destroys its WebView.
        header(0).performClick();
        assertFalse(this.dialog.isShowing());
        assertTrue(shadowOf(this.page).wasDestroyCalled());

        open("0");
        CookieManager.getInstance().setCookie(HOME, "SAPISID=abc");
        // After cancel, a later visit evaluates no script, even with a valid cookie and a full
        // second of idling.
        this.dialog.cancel();
        visit(HOME);
        TestApp.idle(1000);
        assertNull(shadowOf(this.page).getLastEvaluatedJavascript());
    }

    @Test
    public void backGoesBackInThePageUnlessFinishing() {
        open("0");
        // Back moves back in the page when it can; after continue is pressed, back neither
        // navigates nor closes the dialog.
        shadowOf(this.page).setCanGoBack(true);
        back();
        assertEquals(1, shadowOf(this.page).getGoBackInvocations());
        header(2).performClick();
        back();
        assertEquals(1, shadowOf(this.page).getGoBackInvocations());
        assertTrue(this.dialog.isShowing());
    }

    void back() {
        this.dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        this.dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void insetsPadHeaderAndRoot() {
        open("0");
        LinearLayout root = root();
        View header = root.getChildAt(0);
        // Insets are left 4, top 40, right 6 and bottom 20. The top is added to the header's 12 dp
        // padding, and the other three become the root's padding.
        WindowInsets insets = new WindowInsets.Builder().setInsets(WindowInsets.Type.systemBars(), Insets.of(4, 40, 6, 20)).build();
        root.dispatchApplyWindowInsets(insets);
        assertEquals(this.activity.dpToPx(12) + 40, header.getPaddingTop());
        assertEquals("4,6,20", root.getPaddingLeft() + "," + root.getPaddingRight() + "," + root.getPaddingBottom());
    }

    @Test
    public void refreshCookiesTakesDigitsOnly() {
        CookieManager.getInstance().setCookie(HOME, "SAPISID=abc");
        // 1a is refused and sends nothing; 12 sends the cookie with 12 as the account and an empty
        // page id.
        this.bridge.refreshYoutubeCookies("1a");
        assertNull(TestApp.pageScript(this.activity));
        this.bridge.refreshYoutubeCookies("12");
        assertEquals("window.__MELSADEX_AUTH_COOKIES__ && window.__MELSADEX_AUTH_COOKIES__(\"SAPISID=abc\", \"12\", \"\");",
                TestApp.pageScript(this.activity));
    }
}
