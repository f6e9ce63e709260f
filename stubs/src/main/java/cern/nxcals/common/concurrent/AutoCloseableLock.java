// Stand-in for CERN's NXCALS common library, which no registry here serves: only the members this project calls.
package cern.nxcals.common.concurrent;

import java.util.concurrent.locks.Lock;

/**
 * Holds a lock for the length of a try-with-resources block.
 */
public final class AutoCloseableLock implements AutoCloseable {
    private final Lock lock;

    private AutoCloseableLock(Lock lock) {
        this.lock = lock;
    }

    /**
     * Locks the given lock and returns the handle that unlocks it on close.
     */
    public static AutoCloseableLock getFor(Lock lock) {
        lock.lock();
        return new AutoCloseableLock(lock);
    }

    @Override
    public void close() {
        lock.unlock();
    }
}
