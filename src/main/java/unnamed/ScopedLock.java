/*
 * Holds a lock from construction until release.
 */
package unnamed;

import java.util.concurrent.locks.Lock;

public final class ScopedLock {
    public final Lock lock;

    public ScopedLock(Lock lock) {
        this.lock = lock;
        lock.lock();
    }

    public final void release() {
        this.lock.unlock();
    }
}
