/*
 * The SDK 31 installer session setting: an update of this app by itself needs no extra user
 * action where the system allows it.
 */
package unnamed;

import android.content.pm.PackageInstaller;

public final class SessionParamsSupport {
    public static void configure(PackageInstaller.SessionParams params) {
        params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
    }
}
