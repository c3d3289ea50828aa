/*
 * Declares an empty final class with no fields or behavior.
 */
package com.melsadex.music;

public final class AndroidStoragePaths {
}
