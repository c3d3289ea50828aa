/*
 * A singleton lifecycle observer whose only active hook, onCreate, calls Rust.onFirstActivityCreate
 * and then Rust.onFirstActivityCreateWry. The other five callbacks do nothing.
 */
package com.melsadex.music;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

public final class WryLifecycleObserver implements DefaultLifecycleObserver
{

    /**
     * Keep using this shared instance so there is one observer for all registrations.
     */
    public static final WryLifecycleObserver INSTANCE = new WryLifecycleObserver();

    @Override
    public final void onCreate(LifecycleOwner owner)
    {
        Rust.onFirstActivityCreate();
        Rust.onFirstActivityCreateWry();
    }

    @Override
    public final void onStart(LifecycleOwner owner)
    {
    }

    @Override
    public final void onResume(LifecycleOwner owner)
    {
    }

    @Override
    public final void onPause(LifecycleOwner owner)
    {
    }

    @Override
    public final void onStop(LifecycleOwner owner)
    {
    }

    @Override
    public final void onDestroy(LifecycleOwner owner)
    {
    }
}
