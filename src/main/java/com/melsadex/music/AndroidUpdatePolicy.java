/*
 * Classifies update status strings. Five active states count as in progress unless committed is
 * set, three states count as terminal, and any other string is neither.
 */
package com.melsadex.music;

import unnamed.InsetsController;

public final class AndroidUpdatePolicy {
    public static boolean isInProgress(String state, boolean committed) {
        if (committed || !InsetsController.setOf(new String[]{"preparing", "downloading", "ready", "permission", "installing"}).contains(state)) {
            return false;
        }
        return true;
    }

    public static boolean isTerminalState(String state) {
        return InsetsController.setOf(new String[]{"completed", "error", "cancelled"}).contains(state);
    }
}
