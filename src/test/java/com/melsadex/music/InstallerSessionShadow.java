/*
 * Robolectric's installer session, made to hand a committed session over as the system's installer
 * does: commit keeps the status receiver and marks the session committed, and the result comes
 * later, when a test sends it; close releases the handle without abandoning the session. It also
 * takes the staging progress call Robolectric lacks.
 */
package com.melsadex.music;

import android.content.IntentSender;
import android.content.pm.PackageInstaller;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.util.ReflectionHelpers;

@Implements(PackageInstaller.Session.class)
public class InstallerSessionShadow extends ShadowPackageInstaller.ShadowSession {
    /**
     * The status receiver of each committed session, by session id.
     */
    public static final Map<Integer, IntentSender> receivers = new HashMap<>();

    @Implementation
    protected void setStagingProgress(float progress) {
    }

    @Implementation
    @Override
    protected void commit(IntentSender statusReceiver) {
        int id = ReflectionHelpers.getField(this, "sessionId");
        receivers.put(id, statusReceiver);
        PackageInstaller.SessionInfo info = RuntimeEnvironment.getApplication().getPackageManager().getPackageInstaller().getSessionInfo(id);
        ReflectionHelpers.setField(info, "isCommitted", true);
    }

    @Implementation
    @Override
    protected void close() {
    }
}
