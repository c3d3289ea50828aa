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

    public static boolean isPermissionRequested(Context context, String str) {
        String[] strArr;
        PackageInfo packageInfo;
        context.getClass();
        try {
            PackageManager packageManager = context.getPackageManager();
            if (Build.VERSION.SDK_INT >= 33) {
                packageInfo = packageManager.getPackageInfo(context.getPackageName(), Api33Compat.packageInfoFlags());
            } else {
                // 4096 is PackageManager.GET_PERMISSIONS, which is needed for requestedPermissions
                // to be filled. On SDK 33 and above the flags come from
                // Api33Helper.permissionsFlags instead.
                packageInfo = packageManager.getPackageInfo(context.getPackageName(), 4096);
            }
            if (packageInfo != null) {
                strArr = packageInfo.requestedPermissions;
            } else {
                strArr = null;
            }
        } catch (Exception unused) {
            // Any lookup failure, such as a missing package, is treated as nothing requested and
            // gives false.
            strArr = null;
        }
        if (strArr == null || strArr.length == 0) {
            return false;
        }
        // Matching is exact string equality against the declared permission names.
        return new ArrayList(ArrayUtil.asList(Arrays.copyOf(strArr, strArr.length))).contains(str);
    }
}
