/*
 * Answers two permission questions for a Context: whether every listed permission is currently
 * granted, and whether the app's package declares a given permission among its requested ones.
 */
package com.melsadex.music;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.Arrays;

import unnamed.Api33Compat;
import unnamed.ArrayUtil;
import unnamed.InsetsController;

public final class PermissionHelper {
    public static boolean hasAllPermissions(Context context, String[] strArr) {
        for (String permission : strArr) {
            context.getClass();
            // Any result other than 0 (PackageManager.PERMISSION_GRANTED) fails at once, and an
            // empty array returns true.
            if (InsetsController.checkSelfPermission(context, permission) != 0) {
                return false;
            }
        }
        return true;
    }

    public static boolean isPermissionRequested(Context context, String permission) {
        String[] requestedPermissions;
        PackageInfo packageInfo;
        context.getClass();
        try {
            PackageManager packageManager = context.getPackageManager();
            if (Build.VERSION.SDK_INT >= 33) {
                packageInfo = packageManager.getPackageInfo(context.getPackageName(), Api33Compat.packageInfoFlags());
            } else {
                // GET_PERMISSIONS is needed for requestedPermissions to be filled. On SDK 33 and
                // above the flags come from Api33Compat.packageInfoFlags instead.
                packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            }
            if (packageInfo != null) {
                requestedPermissions = packageInfo.requestedPermissions;
            } else {
                requestedPermissions = null;
            }
        } catch (Exception unused) {
            // Any lookup failure, such as a missing package, is treated as nothing requested and
            // gives false.
            requestedPermissions = null;
        }
        if (requestedPermissions == null || requestedPermissions.length == 0) {
            return false;
        }
        // Matching is exact string equality against the declared permission names.
        return new ArrayList(ArrayUtil.asList(Arrays.copyOf(requestedPermissions, requestedPermissions.length))).contains(permission);
    }
}
