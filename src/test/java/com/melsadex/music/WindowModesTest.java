/*
 * Window modes, car mode with Bluetooth auto-off, the back button, links, cookies and location,
 * each started from the bridge call or system event that starts it in the app.
 */
package com.melsadex.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioPort;
import android.view.WindowInsetsController;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * Each test starts a fresh activity through TestApp.start and drives it through the page bridge,
 * broadcasts or lifecycle calls.
 */
@RunWith(RobolectricTestRunner.class)
public class WindowModesTest {
    MainActivity activity;
    MainActivity.MelsadexAndroidBridge bridge;

    @Before
    public void start() {
        this.activity = TestApp.start();
        this.bridge = TestApp.bridge(this.activity);
    }

    /**
     * Tests only bit 128 of the window flags and ignores the other flags.
     */
    boolean keepsScreenOn() {
        return (this.activity.getWindow().getAttributes().flags & 128) != 0;
    }

    @Test
    public void eachModeKeepsScreenOnAndUnlocksOrientationUntilAllAreOff() {
        this.bridge.setVideoFullscreen(true);
        assertTrue(keepsScreenOn());
        assertEquals(10, this.activity.getRequestedOrientation());
        this.bridge.setClipMode(true);
        this.bridge.setVideoFullscreen(false);
        assertTrue(keepsScreenOn());
        this.bridge.setClipMode(false);
        assertFalse(keepsScreenOn());
        assertEquals(1, this.activity.getRequestedOrientation());
    }

    @Test
    public void carModeHidesBarsUntilSwipe() {
        this.bridge.setCarMode(true);
        assertTrue(this.activity.carMode);
        assertEquals(10, this.activity.getRequestedOrientation());
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
                this.activity.getWindow().getInsetsController().getSystemBarsBehavior());
    }

    @Test
    public void autoOffSettingIsSavedAndReadBack() {
        // The getBoolean default is true, so a false result proves the setting was written. A
        // newly started activity then reads false from it.
        this.bridge.setCarModeAutoOffBluetooth(false);
        assertFalse(this.activity.getSharedPreferences("melsadex_car_prefs", 0).getBoolean("auto_off_bt", true));
        assertFalse(TestApp.start().autoOffBluetooth);
    }

    @Test
    public void aclDisconnectEndsCarModeAndTellsPage() {
        this.bridge.setCarMode(true);
        this.activity.sendBroadcast(new Intent("android.bluetooth.device.action.ACL_DISCONNECTED"));
        TestApp.idle(0);
        // The disconnect reaction is delayed: car mode is still on 349 ms after the broadcast and
        // off at 350 ms. The page is then told with carModeOff and no argument.
        TestApp.idle(349);
        assertTrue(this.activity.carMode);
        TestApp.idle(1);
        assertFalse(this.activity.carMode);
        assertEquals(1, this.activity.getRequestedOrientation());
        assertTrue(TestApp.pageScript(this.activity).contains("__MELSADEX_MEDIA_ACTION__(\"carModeOff\", undefined)"));
    }

    @Test
    public void profileDisconnectKeepsCarModeWhileBluetoothOutputRemains() {
        AudioManager audio = this.activity.getSystemService(AudioManager.class);
        shadowOf(audio).addOutputDevice(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP).build(), false);
        this.bridge.setCarMode(true);
        Intent state = new Intent("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED");
        // A profile state of 0 is ignored while a Bluetooth output device is still listed, so car
        // mode is still on 300 ms later.
        this.activity.sendBroadcast(state.putExtra("android.bluetooth.profile.extra.STATE", 0));
        TestApp.idle(0);
        TestApp.idle(300);
        assertTrue(this.activity.carMode);
    }

    @Test
    public void removedBluetoothOutputEndsCarModeOnlyWithAutoOffInCarMode() {
        AudioManager audio = this.activity.getSystemService(AudioManager.class);
        AudioDeviceInfo headset = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP).build();
        // Robolectric builds ports without a role; an output device is a sink.
        ReflectionHelpers.setField(ReflectionHelpers.getField(headset, "mPort"), "mRole", AudioPort.ROLE_SINK);
        shadowOf(audio).addOutputDevice(headset, false);
        // With auto-off turned off, removing the Bluetooth output keeps car mode. After auto-off
        // is turned back on, the same removal ends it.
        this.bridge.setCarModeAutoOffBluetooth(false);
        this.bridge.setCarMode(true);
        shadowOf(audio).removeOutputDevice(headset, true);
        TestApp.idle(0);
        assertTrue(this.activity.carMode);

        shadowOf(audio).addOutputDevice(headset, false);
        this.bridge.setCarModeAutoOffBluetooth(true);
        shadowOf(audio).removeOutputDevice(headset, true);
        TestApp.idle(0);
        assertFalse(this.activity.carMode);
    }

    @Test
    public void destroyCancelsPendingReactionsAndUnregisters() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity other = controller.get();
        // The disconnect is sent while car mode is on. Destroying the activity before the delay
        // runs out means car mode is still on after 400 ms, and the receiver is no longer
        // registered.
        other.carMode = true;
        other.sendBroadcast(new Intent("android.bluetooth.device.action.ACL_DISCONNECTED"));
        TestApp.idle(0);
        controller.pause().stop().destroy();
        TestApp.idle(400);
        assertTrue(other.carMode);
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .anyMatch(wrapper -> wrapper.broadcastReceiver == other.bluetoothDisconnectReceiver));
    }

    @Test
    public void backFollowsThePageAnswer() {
        ShadowActivity shadow = shadowOf(this.activity);
        // Back asks the page through a script, and its callback gets a JSON string, quotes
        // included. "stay" keeps the task in front, and "minimize" moves it back.
        this.activity.onBackPressed();
        assertTrue(TestApp.pageScript(this.activity).contains("__MELSADEX_ON_ANDROID_BACK__"));
        shadowOf(this.activity.webView).getLastEvaluatedJavascriptCallback().onReceiveValue("\"stay\"");
        assertFalse(shadow.isTaskMovedToBack());
        shadowOf(this.activity.webView).getLastEvaluatedJavascriptCallback().onReceiveValue("\"minimize\"");
        assertTrue(shadow.isTaskMovedToBack());
    }

    @Test
    public void backWithoutAppPageMovesTaskBack() {
        // Once the page is at another origin, back moves the task back without asking the page.
        this.activity.webView.loadUrl("https://example.org/");
        this.activity.onBackPressed();
        assertTrue(shadowOf(this.activity).isTaskMovedToBack());
    }

    @Test
    public void onlyHttpsLinksOpenInBrowser() {
        // Both the plain http URL and the javascript: URL are ignored without starting anything;
        // only the https URL opens a view intent.
        this.bridge.openExternalUrl("http://example.org/");
        this.bridge.openExternalUrl("javascript:alert(1)");
        assertNull(shadowOf(this.activity).getNextStartedActivity());
        this.bridge.openExternalUrl("https://example.org/help");
        Intent opened = shadowOf(this.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.org/help", opened.getDataString());
    }

    @Test
    public void clearCookiesEmptiesTheJar() {
        // After clearCookies, the cookie set for the site is gone.
        CookieManager.getInstance().setCookie("https://music.youtube.com/", "SAPISID=abc");
        this.bridge.clearCookies();
        assertNull(CookieManager.getInstance().getCookie("https://music.youtube.com/"));
    }

    @Test
    public void geolocationPromptFollowsPermissionResult() {
        List<String> answers = new ArrayList<>();
        GeolocationPermissions.Callback page = (origin, allow, retain) -> answers.add(origin + "=" + allow);
        RustWebChromeClient chrome = (RustWebChromeClient) shadowOf(this.activity.webView).getWebChromeClient();
        // The first prompt requests permissions with the shown code. The later prompts answer
        // through the same request record: two grants give true, two denials give false, and a mix
        // of one denial and one grant, with coarse location already granted, gives true.
        chrome.onGeolocationPermissionsShowPrompt("https://tauri.localhost", page);
        ShadowActivity.PermissionsRequest request = shadowOf(this.activity).getLastRequestedPermission();
        assertEquals(RustWebChromeClient.COARSE_LOCATION_FINE_BACKGROUND_LOCATION, request.requestCode);
        this.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0, 0});
        chrome.onGeolocationPermissionsShowPrompt("https://tauri.localhost", page);
        this.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{-1, -1});
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCESS_COARSE_LOCATION");
        chrome.onGeolocationPermissionsShowPrompt("https://tauri.localhost", page);
        this.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{-1, 0});
        assertEquals("[https://tauri.localhost=true, https://tauri.localhost=false, https://tauri.localhost=true]", answers.toString());
    }
}
