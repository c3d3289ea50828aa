/*
 * Classifies update status strings. Five active states count as in progress unless the flag z is
 * set, three states count as terminal, and any other string is neither.
 */
package com.melsadex.music;

import unnamed.InsetsController;

public final class AndroidUpdatePolicy {
    public static boolean isInProgress(String str, boolean z) {
        if (z || !InsetsController.setOf(new String[]{"preparing", "downloading", "ready", "permission", "installing"}).contains(str)) {
            return false;
        }
        return true;
    }

    public static boolean isTerminalState(String str) {
        return InsetsController.setOf(new String[]{"completed", "error", "cancelled"}).contains(str);
    }
}
