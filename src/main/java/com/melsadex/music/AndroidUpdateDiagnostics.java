/*
 * Holds one mutable lastError string, which is null until something assigns it.
 */
package com.melsadex.music;

public final class AndroidUpdateDiagnostics {
    public String lastError;
}
