package com.melsadex.music;

public final class BuildConfig {
    public BuildConfig() {
    }
}
