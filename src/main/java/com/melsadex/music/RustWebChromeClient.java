/*
 * Answers a page's geolocation prompt: it asks the activity for the location permissions and,
 * when the result comes back, lets GeolocationPermissionCallback answer the page (TRUE when all
 * were granted).
 */
package com.melsadex.music;

import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;

import unnamed.GeolocationPermissionCallback;
import unnamed.ResultCallback;

public final class RustWebChromeClient extends WebChromeClient {
    /**
     * Request code of the location permission request.
     */
    public static final int COARSE_LOCATION_FINE_BACKGROUND_LOCATION = 1;
    public final WryActivity activity;
    public ResultCallback pendingPermission;

    public RustWebChromeClient(WryActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        this.pendingPermission = new GeolocationPermissionCallback(callback, origin, this);
        this.activity.requestPermissions(new String[]{"android.permission.ACCESS_FINE_LOCATION",
                "android.permission.ACCESS_COARSE_LOCATION"}, COARSE_LOCATION_FINE_BACKGROUND_LOCATION);
    }

    public final void onPermissionResult(int requestCode, int[] grantResults) {
        ResultCallback callback = this.pendingPermission;
        if (requestCode != COARSE_LOCATION_FINE_BACKGROUND_LOCATION || callback == null) {
            return;
        }
        this.pendingPermission = null;
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == 0;
        }
        callback.onPermissionResult(Boolean.valueOf(granted));
    }
}
