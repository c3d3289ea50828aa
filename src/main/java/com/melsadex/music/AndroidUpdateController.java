/*
 * Drives an in-app self-update from download to a confirmed install, and keeps that process
 * recoverable across restarts. One shared instance holds a JSON state object and saves it to
 * SharedPreferences together with the current operation id, the expected SHA-256, the installer
 * session id, the committed flag and the missing-since time, so a recovery pass can rebuild where
 * the update stood. The normal path is download, which fetches to a .part file, checks size and
 * hash, verifies the APK and renames it, then install, which copies the file into a
 * PackageInstaller session and commits it. After that, onInstallStatus and recover decide between
 * completed, confirmation, still installing and error, and finish clears the session. Work on
 * shared state runs under lock and calls ensureActive first, so a replaced or finished operation
 * stops at its next check; every stage change goes through publishStage, which bumps stateVersion,
 * saves the state and forwards it to the running MainActivity.
 */
package com.melsadex.music;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.Api33Compat;
import unnamed.ObjectUtil;
import unnamed.SessionParamsSupport;
import unnamed.RecoverStateTask;
import unnamed.StringMatcher;
import unnamed.JsonBroadcast;
import unnamed.ControllerRunnable;
import unnamed.StringJoiner;
import unnamed.SessionFinishedTask;
import unnamed.SessionProgressTask;
import unnamed.ArrayHelper;
import unnamed.InsetsController;
import unnamed.CollectionHelper;
import unnamed.ListUtil;
import unnamed.StreamCloser;
import unnamed.EmptySetProvider;

public final class AndroidUpdateController {

    /**
     * The single shared controller, set only by Companion.getInstance; it is volatile so that the
     * unlocked first read there sees a fully built object.
     */
    public static volatile AndroidUpdateController instance;

    public static final Companion Companion = new Companion();

    /**
     * Intent the installer asked to show for user confirmation; onInstallStatus sets it and
     * resetSession drops it.
     */
    public Intent confirmationIntent;
    /**
     * promptActive marks that a confirmation prompt is showing; detachActivity turns it into
     * promptInterrupted when the activity holding the prompt goes away, and resetSession clears
     * both.
     */
    public boolean promptActive;
    public boolean promptInterrupted;
    /**
     * Counter bumped by every publishStage; recover compares it with the version captured when its
     * task was queued and skips the pass if any stage was published in between.
     */
    public long stateVersion;
    /**
     * Attached activity, held weakly so the controller never keeps it alive; detachActivity clears
     * it only for the same instance.
     */
    public volatile WeakReference<MainActivity> activityRef;
    /**
     * Connection of the download in progress. It is recorded under lock only while the operation
     * is still active, and download's finally block clears it only if the operation has not
     * changed meanwhile.
     */
    public volatile HttpURLConnection activeConnection;
    /**
     * Application context: the long-lived singleton holds this rather than the caller's context,
     * so it can outlive any activity.
     */
    public final Context context;
    public final SharedPreferences prefs;
    public final PackageInstaller packageInstaller;
    /**
     * One worker thread, so recovery, session callbacks and other queued tasks run one at a time
     * in submission order.
     */
    public final ExecutorService executor;
    /**
     * Main-thread handler; session callbacks arrive on it, and confirmation and recovery tasks are
     * posted to it.
     */
    public final Handler handler;
    /**
     * Guards state, operation, sessionId, committed and the connection. ensureActive itself takes
     * this lock, and Java monitors are reentrant, so calling it inside other locked blocks is
     * allowed.
     */
    public final Object lock;
    /**
     * Stage document published to the UI and stored under the "state" key; its keys include stage,
     * percent, got, total, reason, canCancel and the installer result fields.
     */
    public JSONObject state;
    public final AndroidUpdateDiagnostics diagnostics;
    /**
     * Id of the current update, empty when there is none; updateFile uses it as a file name only
     * when it is 36 characters of lowercase hex digits and dashes.
     */
    public String operation;
    /**
     * Expected lowercase hex SHA-256 of the update APK; install and isInstalled compare file
     * hashes against it, and finish clears it.
     */
    public String sha256;
    /**
     * Installer session id, -1 when there is none; it is persisted as soon as the session is
     * created, so recovery can look it up after a restart.
     */
    public int sessionId;
    /**
     * True once the session has been handed to the installer. resetSession never abandons a
     * committed session, and recover clears this flag when the installer reports that the session
     * is not committed.
     */
    public boolean committed;
    /**
     * Wall-clock time at which a committed session was first found missing, 0 while it is not
     * missing; recover turns its age into the 30-second cutoff.
     */
    public long missingSince;
    /**
     * Holds the operation that already has a recovery posted, so scheduleRecovery posts at most
     * one per operation.
     */
    public final AndroidUpdateRecoveryGate recoveryGate;

    /**
     * Builds the controller from saved preferences. It falls back to an empty state when the
     * stored JSON cannot be parsed, and to empty strings, -1, false and 0 for missing fields. It
     * queues one recovery pass tagged with the version current at that moment, which is 0, so the
     * pass is skipped if any stage is published before the worker thread reaches it. Session
     * callbacks are registered on the main handler, and only finished and progress events are
     * forwarded to the worker thread, so they are handled in order with recovery.
     */
    public AndroidUpdateController(Context context) {
        this.context = context.getApplicationContext();
        this.prefs = this.context.getSharedPreferences("melsadex_update_session", 0);
        PackageInstaller packageInstaller = this.context.getPackageManager().getPackageInstaller();
        this.packageInstaller = packageInstaller;
        this.executor = Executors.newSingleThreadExecutor();
        this.handler = new Handler(Looper.getMainLooper());
        this.lock = new Object();
        JSONObject restored;
        try {
            String string = this.prefs.getString("state", "{}");
            restored = new JSONObject(string == null ? "{}" : string);
        } catch (Throwable th) {
            restored = new JSONObject();
        }
        this.state = restored;
        String lastResult = this.prefs.getString("last_result", "{}");
        AndroidUpdateDiagnostics diagnostics = new AndroidUpdateDiagnostics();
        diagnostics.lastResult = lastResult != null ? lastResult : "{}";
        this.diagnostics = diagnostics;
        String savedOperation = this.prefs.getString("operation", "");
        this.operation = savedOperation == null ? "" : savedOperation;
        String savedSha256 = this.prefs.getString("sha256", "");
        this.sha256 = savedSha256 != null ? savedSha256 : "";
        this.sessionId = this.prefs.getInt("session_id", -1);
        this.committed = this.prefs.getBoolean("committed", false);
        this.missingSince = this.prefs.getLong("missing_since", 0L);
        this.recoveryGate = new AndroidUpdateRecoveryGate();
        long version = this.stateVersion;
        this.executor.execute(new RecoverStateTask(this, version));
        this.packageInstaller.registerSessionCallback(new PackageInstaller.SessionCallback() {
            @Override
            public void onActiveChanged(int id, boolean active) {
            }

            @Override
            public void onBadgingChanged(int id) {
            }

            @Override
            public void onCreated(int id) {
            }

            @Override
            public void onFinished(int id, boolean success) {
                AndroidUpdateController controller = AndroidUpdateController.this;
                controller.executor.execute(new SessionFinishedTask(controller, id));
            }

            @Override
            public void onProgressChanged(int id, float progress) {
                AndroidUpdateController controller = AndroidUpdateController.this;
                controller.executor.execute(new SessionProgressTask(controller, id, progress));
            }
        }, this.handler);
    }

    // Bit 0 of the mask selects the current operation instead of the given one.
    public static File updateFile$default(AndroidUpdateController controller, String operation, int mask) {
        // For example, resetSession passes mask 2, which leaves bit 0 clear, so the given
        // operation is used; recover passes null with mask 3, so the current operation replaces
        // it. The result is always the final .apk, never the .part file.
        return controller.updateFile((mask & 1) != 0 ? controller.operation : operation, false);
    }

    // Bit 1 of the mask keeps the stored percent instead of the given one.
    public static void publishStage$default(AndroidUpdateController controller, String stage, int percent, int mask) {
        // With mask 4, as download, install and onInstallStatus use it, the given percent is
        // published; recover's mask 6 republishes the stored percent, or 0 if none is stored. No
        // reason is passed, so any earlier reason is removed.
        controller.publishStage((mask & 2) != 0 ? controller.state.optInt("percent", 0) : percent, stage, null);
    }

    /**
     * Streams the file through SHA-256 in 64 KiB blocks and returns the digest as 64 lowercase hex
     * characters, two per byte. The stream is closed on both the normal and the failing path, and
     * read errors propagate to the caller.
     */
    public static String sha256Of(File file) throws IOException, IllegalAccessException, InvocationTargetException,
            NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        FileInputStream stream = new FileInputStream(file);
        try {
            byte[] buffer = new byte[65536];
            while (true) {
                int read = stream.read(buffer);
                if (read < 0) {
                    break;
                }
                digest.update(buffer, 0, read);
            }
        } catch (Throwable e) {
            try {
                throw e;
            } finally {
                StreamCloser.closeFinally(stream, e);
            }
        }
        stream.close();
        byte[] bytes = digest.digest();
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(b)}, 1)));
        }
        return builder.toString();
    }

    /**
     * Maps an operation to its file under cache/Melsadex/Music/updates: "<operation>.apk", or
     * "<operation>.apk.part" while downloading. Any id that is not exactly 36 characters of
     * lowercase hex and dashes becomes "invalid", so "abc" maps to invalid.apk and no path
     * characters from the id ever reach the file name.
     */
    public final File updateFile(String operation, boolean partial) {
        Pattern pattern = Pattern.compile("[a-f0-9-]{36}");
        String name = pattern.matcher(operation).matches() ? operation : "invalid";
        File cacheDir = this.context.getCacheDir();
        File updatesDir = new File(new File(new File(cacheDir, "Melsadex"), "Music"), "updates");
        String fileName = new StringBuilder(name).append(".apk").append(partial ? ".part" : "").toString();
        return new File(updatesDir, fileName);
    }

    /**
     * Before API 26 there is no per-app install permission to check, so the result is true; from
     * API 26 on, canRequestPackageInstalls gives the answer.
     */
    public final boolean canInstallPackages() {
        return Build.VERSION.SDK_INT < 26 || this.context.getPackageManager().canRequestPackageInstalls();
    }

    /**
     * Throws Cancelled unless the given operation is still the current one and the current stage
     * is not terminal, as AndroidUpdatePolicy.isTerminalState decides. Both checks run under lock,
     * so callers see a consistent operation and stage.
     */
    public final void ensureActive(String operation) throws Cancelled {
        synchronized (this.lock) {
            if (ObjectUtil.areEqual(operation, this.operation)) {
                if (!AndroidUpdatePolicy.isTerminalState(stage())) {
                    return;
                }
            }
            throw new Cancelled();
        }
    }

    /**
     * Releases everything tied to the installer session. An uncommitted session is abandoned, with
     * failures ignored, while a committed one is left with the installer. The prompt flags, the
     * missing-since time and the recovery gate are reset, so a later operation can schedule
     * recovery again. Both the final and the partial APK are deleted, and notification 41007 is
     * cancelled; that is the id notifyUser posts under. The operation id and sha256 are left
     * untouched here.
     */
    public final void resetSession(String operation) {
        int id = this.sessionId;
        if (id >= 0 && !this.committed) {
            try {
                this.packageInstaller.abandonSession(id);
            } catch (Throwable ignored) {
            }
        }
        this.sessionId = -1;
        this.committed = false;
        this.confirmationIntent = null;
        this.promptActive = false;
        this.promptInterrupted = false;
        this.missingSince = 0L;
        this.recoveryGate.pendingOperation = null;
        updateFile$default(this, operation, 2).delete();
        updateFile(operation, true).delete();
        Object systemService = this.context.getSystemService("notification");
        NotificationManager notificationManager = systemService instanceof NotificationManager ? (NotificationManager) systemService : null;
        if (notificationManager != null) {
            notificationManager.cancel(41007);
        }
    }

    /**
     * Works out how the app was distributed and whether it may update itself. The declared channel
     * comes from the manifest metadata com.melsadex.music.DISTRIBUTION; only "store", after trimming
     * and lowercasing, counts as store, and anything else, including a missing value, means
     * direct. Example: with no metadata and installer com.android.vending, the store is
     * google_play, deferToStore is true and canSideload is false. With no metadata and no
     * installer, the store is direct, and canSideload is true only if REQUEST_INSTALL_PACKAGES is
     * requested.
     */
    public final AndroidDistributionPolicy.DistributionDecision distributionDecision() {
        Context context = this.context;
        String declared;
        try {
            ApplicationInfo applicationInfo;
            if (Build.VERSION.SDK_INT >= 33) {
                applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), Api33Compat.applicationInfoFlags());
            } else {
                applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), 128);
            }
            BaseBundle metaData = applicationInfo.metaData;
            // Any failure reading the application info leaves the channel undeclared, which the
            // code then treats as direct.
            declared = metaData != null ? metaData.getString("com.melsadex.music.DISTRIBUTION") : null;
        } catch (Throwable th) {
            declared = null;
        }
        boolean requestsInstall;
        try {
            String[] requestedPermissions = (Build.VERSION.SDK_INT >= 33
                    ? context.getPackageManager().getPackageInfo(context.getPackageName(), Api33Compat.packageInfoFlags())
                    : context.getPackageManager().getPackageInfo(context.getPackageName(), 4096)).requestedPermissions;
            requestsInstall = requestedPermissions != null
                    && ArrayHelper.contains(requestedPermissions, "android.permission.REQUEST_INSTALL_PACKAGES");
        } catch (Throwable th) {
            requestsInstall = false;
        }
        String installer = null;
        String initiator = null;
        String updateOwner = null;
        try {
            int sdk = Build.VERSION.SDK_INT;
            if (sdk < 30) {
                installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
            } else {
                InstallSourceInfo installSourceInfo = context.getPackageManager().getInstallSourceInfo(context.getPackageName());
                installer = installSourceInfo.getInstallingPackageName();
                // The initiator and update-owner lookups have their own catch, so a failure there
                // keeps the installer name already read.
                try {
                    initiator = installSourceInfo.getInitiatingPackageName();
                    if (sdk >= 34) {
                        updateOwner = installSourceInfo.getUpdateOwnerPackageName();
                    }
                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable th) {
            installer = null;
        }
        String manufacturer = Build.MANUFACTURER;
        if (manufacturer == null) {
            manufacturer = "";
        }
        String channel;
        if (declared != null) {
            channel = StringMatcher.trim(declared).toString().toLowerCase(Locale.ROOT);
        } else {
            channel = null;
        }
        String distribution = ObjectUtil.areEqual(channel, "store") ? "store" : "direct";
        // The order is update owner, then installer, then initiator. Null entries are skipped
        // below, and names that are blank after trimming are dropped too.
        Iterable candidates = ListUtil.listOf(new String[]{updateOwner, installer, initiator});
        ArrayList<String> sources = new ArrayList<>();
        for (String candidate : (Iterable<String>) candidates) {
            String normalized = null;
            if (candidate != null) {
                normalized = StringMatcher.trim(candidate).toString().toLowerCase(Locale.ROOT);
                if (normalized.length() <= 0) {
                    normalized = null;
                }
            }
            if (normalized != null) {
                sources.add(normalized);
            }
        }
        String detected = "direct";
        // Each source is tested against com.sec.android.app.samsungapps, then com.android.vending,
        // then AndroidDistributionPolicy.storePackageNames, and the first source matching any of them
        // ends the loop.
        for (String source : sources) {
            if (ObjectUtil.areEqual(source, "com.sec.android.app.samsungapps")) {
                detected = "galaxy_store";
                break;
            }
            if (ObjectUtil.areEqual(source, "com.android.vending")) {
                detected = "google_play";
                break;
            }
            if (AndroidDistributionPolicy.storePackageNames.contains(source)) {
                detected = "other_store";
                break;
            }
        }
        String normalizedManufacturer = StringMatcher.trim(manufacturer).toString().toLowerCase(Locale.ROOT);
        boolean samsung = StringMatcher.contains(normalizedManufacturer, "samsung", false);
        String store;
        // A detected store wins. Otherwise a declared store build maps to galaxy_store when the
        // manufacturer contains "samsung", and to google_play when it does not.
        if (!detected.equals("direct")) {
            store = detected;
        } else if (distribution.equals("store") && samsung) {
            store = "galaxy_store";
        } else if (distribution.equals("store")) {
            store = "google_play";
        } else {
            store = "direct";
        }
        // Sideloading needs a direct build, the install permission requested in the manifest, and
        // no store among the install sources.
        boolean deferToStore = distribution.equals("store") || !detected.equals("direct");
        boolean canSideload = distribution.equals("direct") && requestsInstall && !deferToStore;
        String storeName;
        switch (store) {
            case "galaxy_store":
                storeName = "Samsung Galaxy Store";
                break;
            case "google_play":
                storeName = "Google Play";
                break;
            case "other_store":
                storeName = "Store";
                break;
            default:
                storeName = "";
                break;
        }
        return new AndroidDistributionPolicy.DistributionDecision(distribution, store, storeName, deferToStore, canSideload);
    }

    /**
     * Downloads the update for an active operation to its .part file and promotes it to the final
     * APK only after every check passes. Failures are reported as UpdateFailure reason codes. An
     * operation that has been replaced or has ended surfaces as Cancelled at the next
     * ensureActive, so a download can stop between any two reads.
     */
    public final void download(String operation, String url, String expectedSha256) throws PackageManager.NameNotFoundException, Cancelled,
            UpdateFailure, IOException, IllegalAccessException, InvocationTargetException, NoSuchAlgorithmException,
            JSONException {
        ensureActive(operation);
        File file = updateFile(operation, true);
        File parentFile = file.getParentFile();
        // mkdirs returns false when the directory already exists, so storage counts as unavailable
        // only when the parent is still not a directory afterwards.
        if (parentFile == null || !parentFile.mkdirs()) {
            File parent = file.getParentFile();
            if (parent == null || !parent.isDirectory()) {
                throw new UpdateFailure("storage_unavailable");
            }
        }
        // Uses & when the URL already has a query string. The sha value built from the expected
        // hash and the millisecond timestamp t make every attempt's URL distinct.
        char separator = url.indexOf('?') >= 0 ? '&' : '?';
        String target = new StringBuilder(url).append(separator).append("sha=").append(StringMatcher.take(16, expectedSha256))
                .append("&t=").append(System.currentTimeMillis()).toString();
        HttpURLConnection connection = null;
        try {
            HttpURLConnection opened = null;
            int redirects = 0;
            // Redirects are followed by hand, with at most 6 responses. Every target, including
            // each Location, is checked by AndroidSecurityPolicy.isAllowedUpdateUrl before
            // connecting.
            while (redirects < 6) {
                connection = null;
                ensureActive(operation);
                if (!AndroidSecurityPolicy.isAllowedUpdateUrl(target, false)) {
                    throw new UpdateFailure("invalid_redirect");
                }
                URLConnection urlConnection = new URL(target).openConnection();
                HttpURLConnection candidate = (HttpURLConnection) urlConnection;
                candidate.setInstanceFollowRedirects(false);
                candidate.setUseCaches(false);
                candidate.setConnectTimeout(15000);
                candidate.setReadTimeout(30000);
                candidate.setRequestProperty("User-Agent", "MelsadexMusic-Android-Updater/1.0");
                candidate.setRequestProperty("Accept-Encoding", "identity");
                candidate.setRequestProperty("Cache-Control", "no-cache, no-store");
                // The connection is recorded under lock after a fresh check, so it is never stored
                // for an operation that has already stopped.
                synchronized (this.lock) {
                    ensureActive(operation);
                    this.activeConnection = candidate;
                }
                connection = candidate;
                int responseCode = candidate.getResponseCode();
                // Statuses 301, 302, 303, 307 and 308 lead to the next hop, with a relative
                // Location resolved against the current URL; any other status except 200 fails
                // with http_error.
                if (InsetsController.setOf(new Integer[]{301, 302, 303, 307, 308}).contains(responseCode)) {
                    String location = candidate.getHeaderField("Location");
                    if (location == null) {
                        throw new UpdateFailure("invalid_redirect");
                    }
                    target = new URL(new URL(target), location).toString();
                    candidate.disconnect();
                    redirects++;
                    continue;
                }
                if (responseCode != 200) {
                    throw new UpdateFailure("http_error");
                }
                opened = candidate;
                break;
            }
            // Reached only when all six responses were redirects.
            if (opened == null) {
                connection = null;
                throw new UpdateFailure("too_many_redirects");
            }
            // The length is -1 when unknown; an announced size above 1 GiB (2^30 bytes) is refused
            // before any byte is read.
            long contentLength = opened.getContentLengthLong();
            if (contentLength > 1073741824L) {
                throw new UpdateFailure("invalid_size");
            }
            long lastUpdate;
            synchronized (this.lock) {
                ensureActive(operation);
                lastUpdate = 0L;
                // An unknown length is stored as total 0, and the percent then stays 0 until the
                // ready stage.
                this.state.put("total", contentLength < 0L ? 0L : contentLength);
                publishStage$default(this, "downloading", 0, 4);
            }
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long received = 0L;
            InputStream input = opened.getInputStream();
            try {
                FileOutputStream output = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[65536];
                    int lastPercent = -1;
                    while (true) {
                        ensureActive(operation);
                        int read = input.read(buffer);
                        if (read < 0) {
                            // Flushes the data to storage before the file is hashed, verified and
                            // renamed.
                            output.getFD().sync();
                            break;
                        }
                        received += (long) read;
                        // Stops as soon as the body exceeds 1 GiB or the announced length, instead
                        // of after reading it all.
                        if (received > 1073741824L || contentLength > 0L && received > contentLength) {
                            throw new UpdateFailure("invalid_size");
                        }
                        output.write(buffer, 0, read);
                        digest.update(buffer, 0, read);
                        int percent;
                        if (contentLength > 0L) {
                            // Example: 1,000,000 of 2,000,000 bytes gives 50. The value is held at
                            // 99, so 100 appears only with the ready stage after verification;
                            // received never exceeds 2^30, so 100 times it fits in a long.
                            percent = (int) (100L * received / contentLength);
                            if (percent > 99) {
                                percent = 99;
                            }
                        } else {
                            percent = 0;
                        }
                        long now = System.currentTimeMillis();
                        // Throttle progress updates to percent changes or every 500 ms.
                        if (percent == lastPercent && now - lastUpdate <= 500L) {
                            continue;
                        }
                        synchronized (this.lock) {
                            ensureActive(operation);
                            this.state.put("got", received);
                            publishStage$default(this, "downloading", percent, 4);
                            lastPercent = percent;
                            lastUpdate = now;
                        }
                    }
                } catch (Throwable outputError) {
                    try {
                        throw outputError;
                    } finally {
                        StreamCloser.closeFinally(output, outputError);
                    }
                }
                output.close();
            } catch (Throwable inputError) {
                try {
                    throw inputError;
                } finally {
                    StreamCloser.closeFinally(input, inputError);
                }
            }
            input.close();
            // A body shorter than announced fails here, for example 1,500,000 of 2,000,000 bytes.
            if (contentLength > 0L && received != contentLength) {
                throw new UpdateFailure("incomplete_download");
            }
            byte[] hash = digest.digest();
            StringBuilder builder = new StringBuilder();
            for (byte b : hash) {
                builder.append(String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(b)}, 1)));
            }
            // The computed hex is lowercase, so expectedSha256 must be 64 lowercase hex characters
            // to match.
            if (!builder.toString().equals(expectedSha256)) {
                throw new UpdateFailure("checksum_mismatch");
            }
            // The hash is checked before the package is parsed, and a failure leaves the .part
            // file for resetSession to delete.
            PackageInfo info = verifyApk(file);
            synchronized (this.lock) {
                ensureActive(operation);
                // The rename runs under lock right after a final check, so an operation that
                // stopped never gets a ready file. total is set to the received count, so an
                // unknown-length download also ends with got equal to total.
                if (!file.renameTo(updateFile$default(this, operation, 2))) {
                    throw new UpdateFailure("storage_unavailable");
                }
                JSONObject object = this.state.put("got", received).put("total", received);
                String versionName = info.versionName;
                object.put("versionName", versionName == null ? "" : versionName);
                publishStage$default(this, "ready", 100, 4);
            }
        } finally {
            // Disconnects only the last connection opened; earlier redirect hops were disconnected
            // inside the loop.
            if (connection != null) {
                connection.disconnect();
            }
            synchronized (this.lock) {
                if (ObjectUtil.areEqual(this.operation, operation)) {
                    this.activeConnection = null;
                }
            }
        }
    }

    /**
     * Ends the current operation with a terminal stage. resetSession runs first, with the current
     * operation, so its files and session are released. The expected hash is then cleared, and
     * isInstalled reports false until a new one is stored. A completed stage is published at 100
     * percent, and any other stage keeps the stored percent. The state is then written
     * synchronously, and only completion notifies the user.
     */
    public final void finish(String stage, String reason) {
        resetSession(this.operation);
        this.sha256 = "";
        publishStage(stage.equals("completed") ? 100 : this.state.optInt("percent", 0), stage, reason);
        persist(true);
        if (stage.equals("completed")) {
            notifyUser(true);
        }
    }

    /**
     * Handles the installer's result broadcast. It acts only when a session exists, the
     * broadcast's session id equals it, and the last path segment of the data URI, which install
     * sets to the operation id, equals the current operation; results from older sessions or
     * operations are ignored. The status, message, legacy status and verification reason are
     * copied into the state, and absent extras remove stale keys.
     */
    public final void onInstallStatus(Intent intent) {
        try {
            synchronized (this.lock) {
                int currentSession = this.sessionId;
                int sessionExtra = intent.getIntExtra("android.content.pm.extra.SESSION_ID", -1);
                String currentOperation = this.operation;
                Uri data = intent.getData();
                String target = data != null ? data.getLastPathSegment() : null;
                if (currentSession >= 0 && currentSession == sessionExtra && currentOperation.length() > 0 && currentOperation.equals(target)) {
                    // A missing status reads as 1, which falls into the installation_failed branch
                    // below.
                    int status = intent.getIntExtra("android.content.pm.extra.STATUS", 1);
                    this.state.put("installerStatus", status).put("installerSessionId", this.sessionId);
                    String message = intent.getStringExtra("android.content.pm.extra.STATUS_MESSAGE");
                    if (message == null) {
                        this.state.remove("message");
                    } else {
                        // The installer's message goes through StringMatcher.take with 4096 before
                        // it is stored in the state.
                        this.state.put("message", StringMatcher.take(4096, message));
                    }
                    if (intent.hasExtra("android.content.pm.extra.LEGACY_STATUS")) {
                        this.state.put("installerLegacyStatus", intent.getIntExtra("android.content.pm.extra.LEGACY_STATUS", 0));
                    } else {
                        this.state.remove("installerLegacyStatus");
                    }
                    if (intent.hasExtra("android.content.pm.extra.DEVELOPER_VERIFICATION_FAILURE_REASON")) {
                        this.state.put("developerVerificationReason",
                                intent.getIntExtra("android.content.pm.extra.DEVELOPER_VERIFICATION_FAILURE_REASON", 0));
                    } else {
                        this.state.remove("developerVerificationReason");
                    }
                    this.missingSince = 0L;
                    // Status 0 with the new APK already in place completes. Status 0 without it
                    // publishes installing at 99 and lets a delayed recovery pass check again.
                    // Status 3 maps to installation_aborted, and any other value to
                    // installation_failed.
                    if (status != -1) {
                        if (status != 0) {
                            finish("error", status == 3 ? "installation_aborted" : "installation_failed");
                        } else if (isInstalled()) {
                            finish("completed", null);
                        } else {
                            publishStage$default(this, "installing", 99, 4);
                            scheduleRecovery();
                        }
                    } else {
                        // The installer needs user confirmation before it can proceed.
                        Intent confirmation;
                        if (Build.VERSION.SDK_INT >= 33) {
                            confirmation = (Intent) Api33Compat.getIntentExtra(intent);
                        } else {
                            confirmation = (Intent) intent.getParcelableExtra("android.intent.extra.INTENT");
                        }
                        // Without the confirmation intent the user cannot be prompted, so the
                        // operation ends with confirmation_missing.
                        if (confirmation == null) {
                            finish("error", "confirmation_missing");
                            return;
                        }
                        this.confirmationIntent = confirmation;
                        publishStage$default(this, "confirmation", 95, 4);
                        // Saved synchronously before the launcher is posted, so a restart in
                        // between still finds the confirmation stage.
                        persist(true);
                        String pendingOperation = this.operation;
                        // The launcher runs on the main thread and carries the operation id
                        // captured here.
                        this.handler.post(new UpdateRunnable(this, pendingOperation, 1));
                    }
                }
            }
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Installs the downloaded APK through a new PackageInstaller session. The file's hash must
     * equal the stored sha256, and the APK must pass verifyApk again; if the running app already
     * matches the hash, the operation simply completes. The session id is persisted before any
     * bytes are written, and committed is persisted before commit is called, so a restart at any
     * point finds the session and knows whether it was handed over.
     */
    public final void install(String operation) throws PackageManager.NameNotFoundException, Cancelled, UpdateFailure, IOException,
            IllegalAccessException, InvocationTargetException, NoSuchAlgorithmException {
        ensureActive(operation);
        File file = updateFile$default(this, operation, 2);
        if (!sha256Of(file).equals(this.sha256)) {
            throw new UpdateFailure("checksum_mismatch");
        }
        verifyApk(file);
        if (isInstalled()) {
            synchronized (this.lock) {
                ensureActive(operation);
                finish("completed", null);
            }
            return;
        }
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(1);
        params.setAppPackageName(this.context.getPackageName());
        params.setSize(file.length());
        if (Build.VERSION.SDK_INT >= 31) {
            SessionParamsSupport.configure(params);
        }
        int createdSession;
        synchronized (this.lock) {
            ensureActive(operation);
            createdSession = this.packageInstaller.createSession(params);
            this.sessionId = createdSession;
            persist(true);
        }
        PackageInstaller.Session session = this.packageInstaller.openSession(createdSession);
        try {
            OutputStream output = session.openWrite("base.apk", 0L, file.length());
            try {
                FileInputStream input = new FileInputStream(file);
                try {
                    byte[] buffer = new byte[65536];
                    long written = 0L;
                    int lastPercent = -1;
                    while (true) {
                        ensureActive(operation);
                        int read = input.read(buffer);
                        if (read < 0) {
                            break;
                        }
                        output.write(buffer, 0, read);
                        written += (long) read;
                        // Staging covers the first 90 percent of the install progress.
                        int percent = (int) (90L * written / file.length());
                        // Progress is published only when the whole percent changes, so a 100 MB
                        // file causes at most about 90 updates.
                        if (percent != lastPercent) {
                            synchronized (this.lock) {
                                ensureActive(operation);
                                session.setStagingProgress((float) written / file.length());
                                publishStage$default(this, "installing", percent, 4);
                            }
                            lastPercent = percent;
                        }
                    }
                    // Flushes the session stream before the streams close and the session is
                    // committed.
                    session.fsync(output);
                } catch (Throwable inputError) {
                    try {
                        throw inputError;
                    } finally {
                        StreamCloser.closeFinally(input, inputError);
                    }
                }
                input.close();
            } catch (Throwable outputError) {
                try {
                    throw outputError;
                } finally {
                    StreamCloser.closeFinally(output, outputError);
                }
            }
            StreamCloser.closeFinally(output, null);
            Intent intent = new Intent(this.context, AndroidUpdateReceiver.class);
            intent.setAction("com.melsadex.music.UPDATE_STATUS");
            intent.setData(Uri.parse("melsadex-update://status/" + operation));
            intent.putExtra("android.content.pm.extra.SESSION_ID", createdSession);
            int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
            // The session id doubles as the request code, so each session gets its own
            // PendingIntent, and the status broadcast targets AndroidUpdateReceiver with the
            // operation in its URI.
            PendingIntent broadcast = PendingIntent.getBroadcast(this.context, createdSession, intent, flags);
            synchronized (this.lock) {
                ensureActive(operation);
                this.committed = true;
                publishStage$default(this, "installing", 95, 4);
                persist(true);
            }
            // commit runs only after committed has been saved; from then on the outcome arrives
            // through onInstallStatus or is found by recover.
            session.commit(broadcast.getIntentSender());
        } catch (Throwable sessionError) {
            try {
                throw sessionError;
            } finally {
                StreamCloser.closeFinally(session, sessionError);
            }
        }
        session.close();
    }

    /**
     * Reports whether the running app's installed APK hashes to the expected sha256. An expected
     * value that is not 64 lowercase hex characters gives false without hashing, and any failure
     * reading or hashing the installed file also gives false.
     */
    public final boolean isInstalled() {
        Context context = this.context;
        String expected = this.sha256;
        Pattern pattern = Pattern.compile("[0-9a-f]{64}");
        if (!pattern.matcher(expected).matches()) {
            return false;
        }
        boolean same;
        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
            same = sha256Of(new File(applicationInfo.sourceDir)).equals(this.sha256);
        } catch (Throwable th) {
            same = false;
        }
        return same;
    }

    /**
     * From API 29 the session reports commitment directly; on API 26 to 28 being sealed is used
     * instead. Below that, only the local committed flag together with the confirmation stage
     * counts.
     */
    public final boolean isSessionCommitted(PackageInstaller.SessionInfo info) {
        int sdk = Build.VERSION.SDK_INT;
        if (sdk >= 29) {
            return info.isCommitted();
        }
        if (sdk >= 26) {
            return info.isSealed();
        }
        return this.committed && ObjectUtil.areEqual(stage(), "confirmation");
    }

    /**
     * Posts the update notification under id 41007 on the channel melsadex_app_updates. It is skipped
     * only when an install completed while an activity is attached. The title and text depend on
     * installed. Tapping opens MainActivity and dismisses the notification, and any exception is
     * swallowed, so notifying never interrupts the update flow.
     */
    public final void notifyUser(boolean installed) {
        Reference<MainActivity> reference = this.activityRef;
        if ((reference != null ? (Activity) reference.get() : null) == null || !installed) {
            try {
                NotificationManager notificationManager = (NotificationManager) this.context.getSystemService("notification");
                int sdk = Build.VERSION.SDK_INT;
                if (sdk >= 26) {
                    StringJoiner.prepare();
                    notificationManager.createNotificationChannel(new NotificationChannel("melsadex_app_updates", "Mises à jour", 3));
                }
                Intent intent = new Intent(this.context, MainActivity.class);
                intent.setAction("android.intent.action.MAIN");
                intent.addCategory("android.intent.category.LAUNCHER");
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                PendingIntent activity = PendingIntent.getActivity(this.context, 41007, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                Notification.Builder builder;
                if (sdk >= 26) {
                    StringJoiner.prepare();
                    builder = new Notification.Builder(this.context, "melsadex_app_updates");
                } else {
                    builder = new Notification.Builder(this.context);
                }
                notificationManager.notify(41007,
                        builder.setSmallIcon(this.context.getApplicationInfo().icon)
                        .setContentTitle(installed ? "Mise à jour installée" : "Confirmation nécessaire")
                        .setContentText(installed ? "Ouvrez Melsadex Music pour continuer."
                        : "Ouvrez Melsadex Music pour terminer la mise à jour.").setContentIntent(activity)
                        .setAutoCancel(true).build());
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Detaches only if the given activity is the one currently held, so an older activity being
     * destroyed after a newer one attached changes nothing. A prompt showing at that moment is
     * marked interrupted.
     */
    public final void detachActivity(MainActivity activity) {
        synchronized (this.lock) {
            Reference<MainActivity> reference = this.activityRef;
            if ((reference != null ? (Activity) reference.get() : null) == activity) {
                this.activityRef = null;
                if (this.promptActive) {
                    this.promptInterrupted = true;
                }
            }
        }
    }

    /**
     * Writes the state and every session field in one editor. With sync true it commits, and a
     * failed write throws UpdateFailure state_save_failed unchecked through sneakyThrow. Otherwise
     * the write is applied in the background, and no failure is reported.
     */
    public final void persist(boolean sync) {
        SharedPreferences.Editor editor = this.prefs.edit().putString("state", this.state.toString())
                .putString("last_result", this.diagnostics.lastResult).putString("operation", this.operation)
                .putString("sha256", this.sha256).putInt("session_id", this.sessionId).putBoolean("committed", this.committed)
                .putLong("missing_since", this.missingSince);
        if (sync) {
            if (!editor.commit()) {
                throw sneakyThrow(new UpdateFailure("state_save_failed"));
            }
            return;
        }
        editor.apply();
    }

    /**
     * Sets stage, percent and reason on the shared state and publishes it. got and total are
     * re-put with their current values, defaulting to 0. The percent goes through
     * InsetsController.coerceIn with bounds 0 and 100, and canCancel comes from
     * AndroidUpdatePolicy.isInProgress for the stage and the committed flag. A terminal stage also
     * becomes the diagnostics' lastResult. The state is saved asynchronously and handed to
     * MainActivity.activityRef on its UI thread; with no live activity, it is only saved.
     */
    public final void publishStage(int percent, String stage, String reason) {
        try {
            this.stateVersion += 1L;
            this.state.put("type", "stage").put("stage", stage).put("got", this.state.optLong("got", 0L))
                    .put("total", this.state.optLong("total", 0L)).put("percent", InsetsController.coerceIn(percent, 0, 100))
                    .put("canCancel", AndroidUpdatePolicy.isInProgress(stage, this.committed));
            if (reason == null) {
                // A null reason removes the previous one, so a reason never outlives the stage
                // call that set it.
                this.state.remove("reason");
            } else {
                this.state.put("reason", reason);
            }
            String snapshot = this.state.toString();
            AndroidUpdateDiagnostics diagnostics = this.diagnostics;
            if (AndroidUpdatePolicy.isTerminalState(stage)) {
                diagnostics.lastResult = snapshot;
            }
            persist(false);
            String payload = this.state.toString();
            Reference reference = MainActivity.activityRef;
            if (reference != null) {
                Activity activity = (MainActivity) reference.get();
                if (activity != null) {
                    activity.runOnUiThread(new JsonBroadcast(payload));
                }
            }
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Reconciles the saved stage with the installer and the file system after a restart or a
     * delayed check. A non-null expected version that no longer matches means a stage was
     * published after the pass was queued, and the pass is dropped. An empty stage or a terminal
     * one is left alone, except error with installation_result_unknown, which is evaluated again.
     */
    public final void recover(Long expectedVersion) {
        synchronized (this.lock) {
            long version = this.stateVersion;
            if (expectedVersion != null && expectedVersion.longValue() != version) {
                return;
            }
            boolean unknownResult = ObjectUtil.areEqual(stage(), "error")
                    && ObjectUtil.areEqual(this.state.optString("reason"), "installation_result_unknown");
            String current = stage();
            if (current.length() == 0) {
                return;
            }
            if (AndroidUpdatePolicy.isTerminalState(current) && !unknownResult) {
                return;
            }
            int id = this.sessionId;
            PackageInstaller.SessionInfo info = null;
            if (id >= 0) {
                try {
                    info = this.packageInstaller.getSessionInfo(id);
                } catch (Throwable th) {
                    info = null;
                }
            }
            boolean sessionCommitted = info != null && isSessionCommitted(info);
            // The installer still holds the session but it is not committed, so the local flag is
            // cleared and the session is treated as never handed over.
            if (this.committed && info != null && !sessionCommitted) {
                this.committed = false;
            }
            long now = System.currentTimeMillis();
            if (this.committed && info == null) {
                long since = this.missingSince;
                // A saved time later than now means the clock moved back, so the timer restarts
                // from now.
                if (since == 0L || since > now) {
                    this.missingSince = now;
                }
            } else {
                this.missingSince = 0L;
            }
            String resolved = stage();
            boolean wasCommitted = this.committed;
            boolean installed = isInstalled();
            boolean hasSession = info != null;
            boolean apkReady = updateFile$default(this, null, 3).isFile();
            long since = this.missingSince;
            long missingFor = since > 0L ? now - since : 0L;
            // Example: a committed session gone for 10 s gives awaiting_result, which is
            // republished as installing with installation_result_pending and checked again in 2 s;
            // after 30 s it becomes error with installation_result_unknown. Uncommitted work
            // survives only in the ready or permission stage with the APK file present; anything
            // else ends as update_interrupted.
            if (resolved.length() != 0 && (!AndroidUpdatePolicy.isTerminalState(resolved) || unknownResult)) {
                if (installed) {
                    resolved = "completed";
                } else if (wasCommitted) {
                    if (hasSession) {
                        if (unknownResult) {
                            resolved = "installing";
                        }
                    } else if (missingFor >= 30000L) {
                        resolved = "unknown";
                    } else {
                        resolved = "awaiting_result";
                    }
                } else if (!InsetsController.setOf(new String[]{"ready", "permission"}).contains(resolved) || !apkReady) {
                    resolved = "error";
                }
            }
            switch (resolved) {
                case "completed":
                    finish("completed", null);
                    return;
                case "unknown":
                    publishStage(this.state.optInt("percent", 95), "error", "installation_result_unknown");
                    persist(true);
                    return;
                case "error":
                    finish("error", "update_interrupted");
                    return;
                case "awaiting_result":
                    publishStage(this.state.optInt("percent", 95), "installing", "installation_result_pending");
                    scheduleRecovery();
                    return;
                default:
                    break;
            }
            // If the install permission has been granted since, a permission stage moves on to
            // ready; any other surviving stage is republished with its stored percent.
            if (ObjectUtil.areEqual(stage(), "permission") && canInstallPackages()) {
                publishStage$default(this, "ready", 100, 4);
            } else {
                publishStage$default(this, resolved, 0, 6);
            }
        }
    }

    /**
     * Posts one delayed task per operation on the main handler, after 2 seconds. Repeated calls
     * for the same operation do nothing until resetSession clears the gate.
     */
    public final void scheduleRecovery() {
        String currentOperation = this.operation;
        AndroidUpdateRecoveryGate gate = this.recoveryGate;
        if (ObjectUtil.areEqual(gate.pendingOperation, currentOperation)) {
            return;
        }
        gate.pendingOperation = currentOperation;
        ControllerRunnable task = new ControllerRunnable(this, currentOperation, 1);
        this.handler.postDelayed(task, 2000L);
    }

    /**
     * Returns the empty string when no stage has been stored yet.
     */
    public final String stage() {
        return this.state.optString("stage", "");
    }

    /**
     * Checks that a file is an acceptable update of this app and returns its archive package info.
     * The file must be at least 1 MiB, start with the ZIP signature, parse as a package, carry
     * this app's package name and have a version code no lower than the installed one; an equal
     * version code passes. Its signers must then match the installed ones. Failures throw
     * invalid_apk, package_mismatch, version_downgrade or signature_mismatch.
     */
    public final PackageInfo verifyApk(File file) throws PackageManager.NameNotFoundException, UpdateFailure, IOException,
            IllegalAccessException, InvocationTargetException {
        if (!file.isFile() || file.length() < 1048576L) {
            throw new UpdateFailure("invalid_apk");
        }
        byte[] header = new byte[4];
        FileInputStream stream = new FileInputStream(file);
        int read;
        try {
            read = stream.read(header);
        } catch (Throwable e) {
            try {
                throw e;
            } finally {
                StreamCloser.closeFinally(stream, e);
            }
        }
        stream.close();
        // An APK is a ZIP archive and must start with the local file header signature.
        if (read != 4 || !Arrays.equals(header, new byte[]{80, 75, 3, 4})) {
            throw new UpdateFailure("invalid_apk");
        }
        int sdk = Build.VERSION.SDK_INT;
        int flags;
        if (sdk >= 28) {
            flags = PackageManager.GET_SIGNING_CERTIFICATES;
        } else {
            flags = PackageManager.GET_SIGNATURES;
        }
        Context context = this.context;
        PackageInfo archiveInfo = context.getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), flags);
        if (archiveInfo == null) {
            throw new UpdateFailure("invalid_apk");
        }
        PackageInfo installedInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), flags);
        if (!ObjectUtil.areEqual(archiveInfo.packageName, context.getPackageName())) {
            throw new UpdateFailure("package_mismatch");
        }
        if ((sdk >= 28 ? archiveInfo.getLongVersionCode() : archiveInfo.versionCode)
                < (sdk >= 28 ? installedInfo.getLongVersionCode() : installedInfo.versionCode)) {
            throw new UpdateFailure("version_downgrade");
        }
        // Starts as the empty set. From API 28 it becomes the archive's signing certificate
        // history; before API 28 it holds the archive's signatures and also serves as
        // archiveSigners.
        Set history = EmptySetProvider.EMPTY;
        boolean matches = false;
        Set installedSigners;
        Set archiveSigners;
        if (sdk >= 28) {
            SigningInfo signingInfo = installedInfo.signingInfo;
            Signature[] installedContentSigners;
            if (signingInfo != null && (installedContentSigners = signingInfo.getApkContentsSigners()) != null) {
                ArrayList<String> list = new ArrayList<>(installedContentSigners.length);
                for (Signature signature : installedContentSigners) {
                    list.add(signature.toCharsString());
                }
                installedSigners = CollectionHelper.toSet(list);
            } else {
                installedSigners = history;
            }
            SigningInfo archiveSigningInfo = archiveInfo.signingInfo;
            Signature[] archiveContentSigners;
            if (archiveSigningInfo != null && (archiveContentSigners = archiveSigningInfo.getApkContentsSigners()) != null) {
                ArrayList<String> list = new ArrayList<>(archiveContentSigners.length);
                for (Signature signature : archiveContentSigners) {
                    list.add(signature.toCharsString());
                }
                archiveSigners = CollectionHelper.toSet(list);
            } else {
                archiveSigners = history;
            }
            SigningInfo archiveHistoryInfo = archiveInfo.signingInfo;
            if (archiveHistoryInfo != null) {
                Signature[] signingCertificateHistory = archiveHistoryInfo.getSigningCertificateHistory();
                if (signingCertificateHistory != null) {
                    ArrayList<String> list = new ArrayList<>(signingCertificateHistory.length);
                    for (Signature signature : signingCertificateHistory) {
                        list.add(signature.toCharsString());
                    }
                    history = CollectionHelper.toSet(list);
                }
            }
        } else {
            Signature[] signatures = installedInfo.signatures;
            if (signatures != null) {
                ArrayList<String> list = new ArrayList<>(signatures.length);
                for (Signature signature : signatures) {
                    list.add(signature.toCharsString());
                }
                installedSigners = CollectionHelper.toSet(list);
            } else {
                installedSigners = history;
            }
            Signature[] archiveSignatures = archiveInfo.signatures;
            if (archiveSignatures != null) {
                ArrayList<String> list = new ArrayList<>(archiveSignatures.length);
                for (Signature signature : archiveSignatures) {
                    list.add(signature.toCharsString());
                }
                history = CollectionHelper.toSet(list);
            }
            archiveSigners = history;
        }
        // If either side is empty, nothing matches. With one signer on each side, installed {A}
        // against archive {B} with history {A, B} passes as a rotated key; with several signers,
        // the sets must be identical. Before API 28 the history equals archiveSigners, so only
        // equality counts.
        if (!installedSigners.isEmpty() && !archiveSigners.isEmpty()) {
            if (installedSigners.size() <= 1 && archiveSigners.size() <= 1) {
                // A single signer may also match through the archive's rotation history.
                if (installedSigners.equals(archiveSigners) || history.containsAll(installedSigners)) {
                    matches = true;
                }
            } else {
                matches = installedSigners.equals(archiveSigners);
            }
        }
        if (!matches) {
            throw new UpdateFailure("signature_mismatch");
        }
        return archiveInfo;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Thrown by ensureActive when the given operation is no longer current or its stage is
     * terminal.
     */
    public static final class Cancelled extends Exception {
    }

    public static final class Companion {
        /**
         * Returns the shared controller, creating it on first use with double-checked locking on
         * the volatile field; the context passed on later calls is ignored.
         */
        public final AndroidUpdateController getInstance(Context context) {
            AndroidUpdateController current = AndroidUpdateController.instance;
            if (current == null) {
                AndroidUpdateController created;
                synchronized (this) {
                    created = AndroidUpdateController.instance;
                    if (created == null) {
                        created = new AndroidUpdateController(context);
                        AndroidUpdateController.instance = created;
                    }
                }
                return created;
            }
            return current;
        }
    }

    /**
     * Failure carrying a short reason code, such as checksum_mismatch or invalid_redirect; the
     * code is also used as the exception message.
     */
    public static final class UpdateFailure extends Exception {

        public final String reason;

        public UpdateFailure(String reason) {
            super(reason);
            this.reason = reason;
        }
    }
}
