/*
 * Joins path segments with '/' through TextUtils, and returns at once when given no segments.
 */
package com.melsadex.music;

import android.text.TextUtils;

public final class Logger {

    public static final class Companion {

        public static void joinPath(String... strArr) {
            if (strArr.length == 0) {
                return;
            }
            TextUtils.join("/", strArr);
        }
    }
}
