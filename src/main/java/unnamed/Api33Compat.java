/*
 * SDK 33 forms of package manager flags and of the installer's confirmation intent extra.
 */
package unnamed;

import android.content.Intent;
import android.content.pm.PackageManager;

public final class Api33Compat {
    // 128 is PackageManager.GET_META_DATA.
    public static PackageManager.ApplicationInfoFlags applicationInfoFlags() {
        return PackageManager.ApplicationInfoFlags.of(128L);
    }

    // 4096 is PackageManager.GET_PERMISSIONS.
    public static PackageManager.PackageInfoFlags packageInfoFlags() {
        return PackageManager.PackageInfoFlags.of(4096L);
    }

    public static Object getIntentExtra(Intent intent) {
        return intent.getParcelableExtra("android.intent.extra.INTENT", Intent.class);
    }
}
