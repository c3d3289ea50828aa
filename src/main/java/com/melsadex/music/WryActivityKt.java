/*
 * Declares an empty final class with no fields or methods.
 */
package com.melsadex.music;

public final class WryActivityKt {}
