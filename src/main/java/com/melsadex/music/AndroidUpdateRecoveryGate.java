/*
 * Holds one mutable pendingOperation string, which is null until something assigns it.
 */
package com.melsadex.music;

public final class AndroidUpdateRecoveryGate {
    public String pendingOperation;
}
