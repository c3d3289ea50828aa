/*
 * Holds one mutable lastResult string, which is null until something assigns it.
 */
package com.melsadex.music;

public final class AndroidUpdateDiagnostics {
    public String lastResult;
}
