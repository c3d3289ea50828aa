/*
 * A singleton lifecycle callback whose only active hook, f, calls Rust.onFirstActivityCreate and
 * then Rust.onFirstActivityCreateWry. The other five callbacks do nothing.
 */
package com.melsadex.music;

import unnamed.LifecycleCallbacks;
import unnamed.tp;

public final class WryLifecycleObserver implements LifecycleCallbacks
{

    /**
     * Keep using this shared instance so there is one observer for all registrations.
     */
    public static final WryLifecycleObserver INSTANCE = new WryLifecycleObserver();

    @Override
    public final void f(tp owner)
    {
        Rust.onFirstActivityCreate();
        Rust.onFirstActivityCreateWry();
    }

    @Override
    public final void a(tp owner)
    {
    }

    @Override
    public final void b(tp owner)
    {
    }

    @Override
    public final void c(tp owner)
    {
    }

    @Override
    public final void d(tp owner)
    {
    }

    @Override
    public final void e(tp owner)
    {
    }
}
