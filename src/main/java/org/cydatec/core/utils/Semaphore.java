package org.cydatec.core.utils;

/**
 * A binary lock that one thread holds at a time. The holding thread may
 * acquire it again; each acquire is then matched by a release. The lock also
 * counts the parties that registered an interest in it.
 */
public class Semaphore {

    private Thread lockingThread = null;
    private int lockCount = 0;
    private long lastLockedTime = 0;
    private int registered = 0;

    /**
     * Waits while another thread holds the lock, then takes it for the
     * current thread.
     */
    public synchronized void acquire() {
        Thread current = Thread.currentThread();
        if (lockingThread == current) {
            lockCount++;
            return;
        }
        boolean interrupted = false;
        while (lockingThread != null) {
            try {
                wait();
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        lockingThread = current;
        lockCount = 1;
        lastLockedTime = System.currentTimeMillis();
        if (interrupted) {
            current.interrupt();
        }
    }

    /**
     * Counts one acquire down; the last one unlocks and wakes the waiters.
     * @return false when the lock was not held
     */
    public synchronized boolean release() {
        if (!isLocked()) {
            return false;
        }
        if (--lockCount == 0) {
            lockingThread = null;
            notifyAll();
        }
        return true;
    }

    /**
     * @return whether a thread holds the lock
     */
    public synchronized boolean isLocked() {
        return lockingThread != null;
    }

    /**
     * @return the thread holding the lock, or null
     */
    public synchronized Thread getLockingThread() {
        return lockingThread;
    }

    /**
     * @return milliseconds the lock has been held so far, 0 when free
     */
    public synchronized long getLockDuration() {
        return isLocked() ? System.currentTimeMillis() - lastLockedTime : 0;
    }

    /**
     * @return the time the lock was last taken, in milliseconds
     */
    public synchronized long getLastLockedTime() {
        return lastLockedTime;
    }

    /**
     * Registers an interest in this lock.
     */
    public synchronized void register() {
        registered++;
    }

    /**
     * Withdraws an interest registered earlier.
     */
    public synchronized void deregister() {
        registered--;
    }

    /**
     * @return how many parties registered an interest
     */
    public synchronized int registeredCount() {
        return registered;
    }
}
