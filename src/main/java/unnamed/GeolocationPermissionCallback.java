/*
 * Turns the result of a location permission request into the WebView's answer for one origin. A
 * TRUE result grants access. Any other result is still a grant when the SDK level is 31 or higher
 * and the activity holds ACCESS_COARSE_LOCATION. Otherwise access is denied.
 */
package unnamed;

import android.os.Build;
import android.webkit.GeolocationPermissions;

import com.melsadex.music.PermissionHelper;
import com.melsadex.music.RustWebChromeClient;

public final class GeolocationPermissionCallback implements ResultCallback
{

    public final GeolocationPermissions.Callback callback;

    public final String origin;

    public final RustWebChromeClient chromeClient;

    public GeolocationPermissionCallback(GeolocationPermissions.Callback callback, String origin, RustWebChromeClient chromeClient)
    {
        this.callback = callback;
        this.origin = origin;
        this.chromeClient = chromeClient;
    }

    @Override
    public final Object onPermissionResult(Object obj)
    {
        Boolean result = (Boolean) obj;
        int locationPermissions = RustWebChromeClient.COARSE_LOCATION_FINE_BACKGROUND_LOCATION;
        if (ObjectUtil.areEqual(result, Boolean.TRUE))
        {
            // The last argument is the retain flag; false means WebView asks again next time
            // instead of remembering the decision.
            callback.invoke(origin, true, false);
        } else
        {
            // Stays false below API 31, so on older devices a non-TRUE result always denies.
            boolean check = false;
            String[] permisssion = new String[]{
                    "android.permission.ACCESS_COARSE_LOCATION"};

            // from API 31 on, approximate location alone is enough to grant
            if (Build.VERSION.SDK_INT >= 31)
            {
                // Checks the activity of the chrome client that created this callback.
                if (PermissionHelper.hasAllPermissions(chromeClient.activity, permisssion))
                {
                    check = true;
                }

            }
            if (check)
            {
                callback.invoke(origin, true, false);
            } else
            {
                callback.invoke(origin, false, false);
            }
        }
        // The return value is always Done.INSTANCE, whatever was decided.
        return Done.INSTANCE;
    }
}
