/*
 * Self-update, store listing and build info through the page bridge, with the update host served
 * from this machine and Robolectric's package manager and installer.
 */
package com.melsadex.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSigningInfo;

import unnamed.ControllerRunnable;
import unnamed.SessionFinishedTask;
import unnamed.SessionProgressTask;

/**
 * Each test gets a fresh activity from TestApp.start and a new local server that serves the test
 * APK at the update path. The installer shadow keeps a status receiver for each session, so
 * installerResult can answer as the system installer would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = InstallerSessionShadow.class)
public class UpdateFlowTest {
    /**
     * TestHosts sends this https URL to the local server and keeps its path, which start() fills
     * with the test APK.
     */
    static final String URL = "https://app-updates.example/updates/android/app.apk";
    /**
     * The installed package and every archive described by archive() carry this one key, unless a
     * test passes another; verifyApkFailures shows that a different key is refused as
     * signature_mismatch.
     */
    static final Signature KEY = new Signature("0a0b0c0d");
    MainActivity activity;
    MainActivity.MelsadexAndroidBridge bridge;
    AndroidUpdateController controller;
    ShadowPackageManager packages;
    TestHosts hosts;
    /**
     * 1,100,000 bytes. verifyApkFailures shows that a 1,000-byte file fails as invalid_apk, so
     * this size gets past the size check.
     */
    byte[] apk = apk(1100000);
    String sha;

    /**
     * Starts with 'P','K',3,4, the ZIP local file header signature, and sets the last byte to 7.
     * An all-zero file of the same size still fails as invalid_apk. size must be at least 4, or
     * the writes run out of bounds.
     */
    static byte[] apk(int size) {
        byte[] bytes = new byte[size];
        bytes[0] = 'P';
        bytes[1] = 'K';
        bytes[2] = 3;
        bytes[3] = 4;
        bytes[size - 1] = 7;
        return bytes;
    }

    /**
     * Gives 64 lowercase hex characters; the download request carries the first 16 of them as its
     * sha query value.
     */
    static String sha256(byte[] bytes) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    /**
     * The local hosts start before the activity, so the https routing and the port property are
     * already set when the app starts. The controller is fetched after TestApp.start has cleared
     * the old singleton.
     */
    @Before
    public void start() throws Exception {
        this.hosts = new TestHosts();
        this.hosts.bodies.put("/updates/android/app.apk", this.apk);
        this.sha = sha256(this.apk);
        this.activity = TestApp.start();
        this.bridge = TestApp.bridge(this.activity);
        this.controller = AndroidUpdateController.Companion.getInstance(this.activity);
        this.packages = shadowOf(this.activity.getPackageManager());
        // Gives the installed package KEY, so archives described with KEY match it and the "0e0f"
        // key does not.
        this.packages.getInternalMutablePackageInfo("com.melsadex.music").signingInfo = signing(KEY);
        // Lets installPreparedUpdate go on to the installer;
        // installWithoutPermissionOpensUnknownSourcesSettings turns this off to reach the
        // permission stage.
        this.packages.setCanRequestPackageInstalls(true);
        settle();
    }

    @After
    public void stop() {
        // Only the server stops. The URL handler factory stays set for the JVM and reads the port
        // property on each connection, so the next test's server gets the requests.
        this.hosts.close();
    }

    /**
     * Sets the current signatures and the past certificates to the same single key, so both checks
     * see one signer.
     */
    static SigningInfo signing(Signature key) {
        SigningInfo info = new SigningInfo();
        ShadowSigningInfo shadow = Shadow.extract(info);
        shadow.setSignatures(new Signature[]{key});
        shadow.setPastSigningCertificates(new Signature[]{key});
        return info;
    }

    /**
     * Registers a PackageInfo for the file path, so the package manager's archive lookup returns
     * it whatever the bytes are. The installed app reports version code 1 (see
     * buildInfoReportsDistributionAndCachedApkHash), so 2 is an upgrade and 0 a downgrade.
     */
    void archive(File file, String packageName, long version, Signature key) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = "2.0";
        info.setLongVersionCode(version);
        info.signingInfo = signing(key);
        this.packages.setPackageArchiveInfo(file.getAbsolutePath(), info);
    }

    // Waits for the controller's queued work, then runs what it handed to the main thread.
    void settle() throws Exception {
        // Each round waits for an empty task on the executor and then runs the main looper. Three
        // rounds let work pass from the executor to the main thread and back a few times.
        for (int i = 0; i < 3; i++) {
            this.controller.executor.submit(() -> { }).get();
            TestApp.idle(0);
        }
    }

    // Starts a download from the page with the operation's files described as a version 2 APK.
    void download(String url, String expectedSha) throws Exception {
        // Keeps the executor busy until both files of the new operation are described, so the
        // queued download work cannot reach them first.
        CountDownLatch hold = new CountDownLatch(1);
        this.controller.executor.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException ignored) {
            }
        });
        this.bridge.downloadAndInstallUpdate(url, expectedSha);
        // Describes the files for both flag values the controller uses for this operation, since
        // the test does not choose which one gets checked.
        archive(this.controller.updateFile(this.controller.operation, true), "com.melsadex.music", 2, KEY);
        archive(this.controller.updateFile(this.controller.operation, false), "com.melsadex.music", 2, KEY);
        hold.countDown();
        settle();
    }

    JSONObject state() throws Exception {
        return new JSONObject(this.bridge.getUpdateState());
    }

    /**
     * Gives the stage alone or "stage:reason", for example "error:checksum_mismatch"; optString
     * gives "" when there is no stage.
     */
    String stage() throws Exception {
        JSONObject state = state();
        return state.optString("stage") + (state.has("reason") ? ":" + state.getString("reason") : "");
    }

    /**
     * Only works after installPreparedUpdate and settle have opened a session, because the
     * receiver is looked up by controller.sessionId and would be null otherwise. idle delivers the
     * intent, and settle runs the work it queues.
     */
    void installerResult(int status, Intent confirmation) throws Exception {
        IntentSender sender = InstallerSessionShadow.receivers.get(this.controller.sessionId);
        Intent result = new Intent().putExtra(PackageInstaller.EXTRA_STATUS, status);
        if (confirmation != null) {
            result.putExtra(Intent.EXTRA_INTENT, confirmation);
        }
        sender.sendIntent(this.activity, 0, result, null, null);
        TestApp.idle(0);
        settle();
    }

    @Test
    public void downloadInstallAndCompleteFromThePage() throws Exception {
        download(URL, this.sha);
        assertEquals("ready", stage());
        assertEquals(100, state().getInt("percent"));
        assertEquals(this.apk.length, state().getLong("got"));
        // The call is guarded by the handler's existence, so a page that defines no handler gets
        // no script error.
        assertTrue(TestApp.pageScript(this.activity).startsWith("window.__MELSADEX_UPDATE_STATE__ && window.__MELSADEX_UPDATE_STATE__({"));
        // The first request carries the first 16 hex characters of the expected hash, followed by
        // a t parameter.
        assertTrue(this.hosts.requests.get(0).startsWith("/updates/android/app.apk?sha=" + this.sha.substring(0, 16) + "&t="));

        this.bridge.installPreparedUpdate();
        settle();
        assertEquals("installing", stage());
        assertTrue(this.controller.committed);
        // The installer puts the new APK in place.
        File installed = new File(this.activity.getCacheDir(), "installed.apk");
        // Points sourceDir at a file with the same bytes as the downloaded APK, the state the
        // installer leaves once the new APK is in place.
        Files.write(installed.toPath(), this.apk);
        this.packages.getInternalMutablePackageInfo("com.melsadex.music").applicationInfo.sourceDir = installed.getPath();
        installerResult(PackageInstaller.STATUS_SUCCESS, null);
        assertEquals("completed", stage());
        assertEquals(100, state().getInt("percent"));
        // Once the install completes, the file for flag false is deleted.
        assertFalse(this.controller.updateFile(this.controller.operation, false).exists());

        this.bridge.dismissUpdateResult();
        // Dismissing clears the state to {} and sends {} to the page, while the diagnostics still
        // show the last stage, completed.
        assertEquals("{}", this.bridge.getUpdateState());
        assertTrue(TestApp.pageScript(this.activity).contains("__MELSADEX_UPDATE_STATE__({})"));
        assertTrue(this.bridge.getUpdateDiagnostics().contains("\"stage\":\"completed\""));
    }

    @Test
    public void installWithoutPermissionOpensUnknownSourcesSettings() throws Exception {
        download(URL, this.sha);
        // Permission is taken away after the download is ready, so only the install step sees it
        // missing.
        this.packages.setCanRequestPackageInstalls(false);
        this.bridge.installPreparedUpdate();
        TestApp.idle(0);
        assertEquals("permission", stage());
        Intent settings = shadowOf(this.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.melsadex.music", settings.getDataString());

        this.packages.setCanRequestPackageInstalls(true);
        // Retrying once permission is back returns to ready; it does not go straight on to
        // installing.
        this.bridge.retryUpdateConfirmation();
        assertEquals("ready", stage());
    }

    @Test
    public void confirmationIsLaunchedAndRetriedAfterReturning() throws Exception {
        download(URL, this.sha);
        this.bridge.installPreparedUpdate();
        settle();
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        installerResult(PackageInstaller.STATUS_PENDING_USER_ACTION, confirm);
        assertEquals("confirmation", stage());
        // The confirmation intent the installer sent is launched as it is.
        assertEquals(confirm.getAction(), shadowOf(this.activity).getNextStartedActivity().getAction());

        // Retrying before the activity has paused and resumed does not launch the confirmation
        // again; after onPause and onResume, it does.
        this.bridge.retryUpdateConfirmation();
        TestApp.idle(0);
        assertNull(shadowOf(this.activity).getNextStartedActivity());
        this.activity.onPause();
        this.activity.onResume();
        this.bridge.retryUpdateConfirmation();
        TestApp.idle(0);
        assertEquals(confirm.getAction(), shadowOf(this.activity).getNextStartedActivity().getAction());
    }

    @Test
    public void installerStatusCodes() throws Exception {
        // Each case starts a new download from the error state left by the one before.
        // PENDING_USER_ACTION without a confirmation intent ends as confirmation_missing.
        String[] expected = {"error:installation_aborted", "error:installation_failed", "error:confirmation_missing"};
        int[] statuses = {PackageInstaller.STATUS_FAILURE_ABORTED, PackageInstaller.STATUS_FAILURE, PackageInstaller.STATUS_PENDING_USER_ACTION};
        for (int i = 0; i < statuses.length; i++) {
            download(URL, this.sha);
            this.bridge.installPreparedUpdate();
            settle();
            installerResult(statuses[i], null);
            assertEquals(expected[i], stage());
        }
        // If the installer reports success but sourceDir still points at the old APK, the stage
        // stays installing at 99 percent and does not complete.
        download(URL, this.sha);
        this.bridge.installPreparedUpdate();
        settle();
        installerResult(PackageInstaller.STATUS_SUCCESS, null);
        assertEquals("installing", stage());
        assertEquals(99, state().getInt("percent"));
    }

    @Test
    public void urlRedirectSizeAndChecksumRules() throws Exception {
        // moved.apk redirects by relative path to an allowed file, away.apk sends the client to
        // another host, and loop.apk redirects to itself until the redirect limit ends it as
        // too_many_redirects.
        this.hosts.redirects.put("/updates/android/moved.apk", "/updates/android/app.apk");
        this.hosts.redirects.put("/updates/android/away.apk", "https://elsewhere.example/updates/android/app.apk");
        this.hosts.redirects.put("/updates/android/loop.apk", "/updates/android/loop.apk");
        // The plain http URL and the path outside /updates/android/ are refused as
        // invalid_redirect, and a 404 becomes http_error. The last case swaps every occurrence of
        // the first hash character for another character, so the expected hash no longer matches.
        String[][] cases = {
                {"https://app-updates.example/updates/android/moved.apk", this.sha, "ready"},
                {"http://app-updates.example/updates/android/app.apk", this.sha, "error:invalid_redirect"},
                {"https://app-updates.example/updates/other/app.apk", this.sha, "error:invalid_redirect"},
                {"https://app-updates.example/updates/android/away.apk", this.sha, "error:invalid_redirect"},
                {"https://app-updates.example/updates/android/loop.apk", this.sha, "error:too_many_redirects"},
                {"https://app-updates.example/updates/android/missing.apk", this.sha, "error:http_error"},
                {URL, this.sha.replace(this.sha.charAt(0), this.sha.charAt(0) == 'a' ? 'b' : 'a'), "error:checksum_mismatch"},
        };
        for (String[] c : cases) {
            download(c[0], c[1]);
            // The URL is the failure message, so a failing assertion names its case.
            assertEquals(c[0], c[2], stage());
        }
        // The policy refuses dot segments, percent-encoded dot segments, an explicit port, and a
        // name not ending in .apk.
        assertFalse(AndroidSecurityPolicy.isAllowedUpdateUrl("https://app-updates.example/updates/android/../x.apk", false));
        assertFalse(AndroidSecurityPolicy.isAllowedUpdateUrl("https://app-updates.example/updates/android/%2e%2e/x.apk", false));
        assertFalse(AndroidSecurityPolicy.isAllowedUpdateUrl("https://app-updates.example:8443/updates/android/x.apk", false));
        assertFalse(AndroidSecurityPolicy.isAllowedUpdateUrl("https://app-updates.example/updates/android/x.zip", true));
    }

    @Test
    public void verifyApkFailures() throws Exception {
        File dir = this.activity.getCacheDir();
        // The four cases, in order: a 1,000-byte file, another package name, version 0 (not above
        // the installed 1), and a foreign signing key. Each must throw an UpdateFailure with the
        // listed reason; fail(name) catches the case where nothing is thrown.
        String[][] cases = {{"small", "com.melsadex.music", "2", "invalid_apk"}, {"other", "com.example.other", "2", "package_mismatch"},
                {"old", "com.melsadex.music", "0", "version_downgrade"}, {"foreign", "com.melsadex.music", "2", "signature_mismatch"}};
        for (String[] c : cases) {
            File file = new File(dir, c[0] + ".apk");
            Files.write(file.toPath(), c[0].equals("small") ? apk(1000) : this.apk);
            archive(file, c[1], Long.parseLong(c[2]), c[0].equals("foreign") ? new Signature("0e0f") : KEY);
            try {
                this.controller.verifyApk(file);
                fail(c[0]);
            } catch (AndroidUpdateController.UpdateFailure failure) {
                assertEquals(c[3], failure.reason);
            }
        }
        // This file has the right size, package, version and key, but no ZIP header, so the header
        // check alone rejects it.
        File file = new File(dir, "notzip.apk");
        Files.write(file.toPath(), new byte[1100000]);
        archive(file, "com.melsadex.music", 2, KEY);
        try {
            this.controller.verifyApk(file);
            fail();
        } catch (AndroidUpdateController.UpdateFailure failure) {
            assertEquals("invalid_apk", failure.reason);
        }
    }

    @Test
    public void cancelDisconnectsRunningDownload() throws Exception {
        // With the stall latch set, the server sends 70,000 bytes and then holds the response, so
        // the download stays in the middle of its transfer.
        this.hosts.stall = new CountDownLatch(1);
        this.bridge.downloadAndInstallUpdate(URL, this.sha);
        // Polls up to 500 times, 10 ms apart (about 5 seconds), because the download runs on the
        // controller's executor and not on the looper.
        for (int i = 0; i < 500 && !"downloading".equals(this.controller.stage()); i++) {
            Thread.sleep(10);
        }
        this.bridge.cancelUpdate();
        // The stalled response is released only after the cancel, so the cancel meets a connection
        // that is still open; afterwards activeConnection must be cleared.
        this.hosts.stall.countDown();
        settle();
        assertEquals("cancelled", stage());
        assertNull(this.controller.activeConnection);
    }

    @Test
    public void storeManagedInstallRefusesDownload() throws Exception {
        // With an app store recorded as installer and initiator, the download is refused before
        // any request reaches the host.
        this.packages.setInstallSourceInfo("com.melsadex.music", "com.android.vending", "com.android.vending");
        download(URL, this.sha);
        assertEquals("error:store_managed_update", stage());
        assertTrue(this.hosts.requests.isEmpty());
    }

    @Test
    public void recoveryAfterRestartResumeAndInstallerCallbacks() throws Exception {
        download(URL, this.sha);
        // A new controller built after the singleton is cleared reads back the ready state of the
        // finished download.
        AndroidUpdateController.instance = null;
        this.controller = AndroidUpdateController.Companion.getInstance(this.activity);
        settle();
        assertEquals("ready", stage());

        // Deleting the prepared file and then resuming the activity turns the stage into
        // update_interrupted.
        this.controller.updateFile(this.controller.operation, false).delete();
        this.activity.onResume();
        settle();
        assertEquals("error:update_interrupted", stage());

        download(URL, this.sha);
        this.bridge.installPreparedUpdate();
        settle();
        int session = this.controller.sessionId;
        // Progress for another session id leaves the percent at 95. Progress of 0.97 for the
        // active session shows as 97.
        new SessionProgressTask(this.controller, session + 1, 0.97f).run();
        assertEquals(95, state().getInt("percent"));
        new SessionProgressTask(this.controller, session, 0.97f).run();
        assertEquals(97, state().getInt("percent"));
        // When a finished callback arrives for a session that is gone, the state waits as
        // installation_result_pending. Once missingSince is 31 seconds in the past, running
        // ControllerRunnable ends it as installation_result_unknown and clears the recovery gate's
        // pending operation.
        this.activity.getPackageManager().getPackageInstaller().abandonSession(session);
        new SessionFinishedTask(this.controller, session).run();
        assertEquals("installing:installation_result_pending", stage());
        this.controller.missingSince = System.currentTimeMillis() - 31000;
        new ControllerRunnable(this.controller, this.controller.operation, 1).run();
        settle();
        assertEquals("error:installation_result_unknown", stage());
        assertNull(this.controller.recoveryGate.pendingOperation);
    }

    @Test
    public void storeListingOpensDeepLinkOrWebPage() {
        // The deep link is tried first. Once checkActivities(true) makes unresolvable intents
        // fail, and only the store web page has a resolver, the web page opens instead.
        this.bridge.openStoreListing();
        assertEquals("market://details?id=com.melsadex.music", shadowOf(this.activity).getNextStartedActivity().getDataString());
        shadowOf(this.activity.getApplication()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://play.google.com/store/apps/details?id=com.melsadex.music"));
        this.packages.addResolveInfoForIntent(web, new android.content.pm.ResolveInfo());
        this.bridge.openStoreListing();
        assertEquals(web.getDataString(), shadowOf(this.activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void buildInfoReportsDistributionAndCachedApkHash() throws Exception {
        // Version 1.0, code 1, SDK 35, storeKind direct, with sideloading allowed. The hash is
        // computed from sourceDir until a value is saved under apk_sha256; after that the saved
        // value is returned.
        JSONObject info = new JSONObject(this.bridge.getAppBuildInfo());
        assertEquals("1.0|1|35|direct|true", info.getString("versionName") + "|" + info.getLong("versionCode") + "|"
                + info.getInt("androidSdk") + "|" + info.getString("storeKind") + "|" + info.getBoolean("allowsApkSideload"));
        assertEquals(sha256(Files.readAllBytes(new File(this.activity.getApplicationInfo().sourceDir).toPath())), info.getString("apkSha256"));
        this.activity.getSharedPreferences("melsadex_update_prefs", 0).edit().putString("apk_sha256", "cached").commit();
        assertEquals("cached", new JSONObject(this.bridge.getAppBuildInfo()).getString("apkSha256"));

        // A store recorded as installer changes storeKind and turns sideloading off.
        this.packages.setInstallSourceInfo("com.melsadex.music", "com.sec.android.app.samsungapps", "com.sec.android.app.samsungapps");
        info = new JSONObject(this.bridge.getAppBuildInfo());
        assertEquals("galaxy_store|com.sec.android.app.samsungapps|false", info.getString("storeKind") + "|"
                + info.getString("installingPackageName") + "|" + info.getBoolean("allowsApkSideload"));

        // After the page moves to an outside origin, both bridge calls return {}.
        this.activity.webView.loadUrl("https://example.org/");
        assertEquals("{}", this.bridge.getAppBuildInfo());
        assertEquals("{}", this.bridge.getUpdateState());
    }
}
