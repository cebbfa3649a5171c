/*
 * Checks how PathUtils splits and normalises paths, and that the Semaphore is held by one thread,
 * counts its acquires and reports itself free afterwards.
 */
package org.cydatec.core.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PathUtilsTest {

    @Test
    public void splitsAPathIntoItsParentAndLastElement() {
        // dotdot keeps a trailing slash on the parent and ignores one on the input; the root is
        // its own parent.
        assertEquals("/a/b/", PathUtils.dotdot("/a/b/c"));
        assertEquals("/a/b/", PathUtils.dotdot("/a/b/c/"));
        assertEquals("/", PathUtils.dotdot("/"));
        assertEquals("c", PathUtils.lastPathElement("/a/b/c"));
        assertEquals("c/", PathUtils.lastPathElement("/a/b/c/"));
    }

    @Test
    public void normalisesSeparatorsAndTheTrailingSlash() {
        assertEquals("/a/b/", PathUtils.normalisePath("\\a\\b", true));
        assertEquals("/a/b/", PathUtils.normalisePath("/a/b//", true));
        assertEquals("/a/b", PathUtils.normalisePath("/a/b/", false));
    }

    @Test(timeout = 20000)
    public void theSemaphoreIsHeldByOneThreadAndCountsItsAcquires() throws Exception {
        final Semaphore lock = new Semaphore();
        // The same thread acquires twice, so two releases are needed before the other thread can
        // get in.
        lock.acquire();
        lock.acquire();
        Thread other = new Thread() {
            public void run() {
                lock.acquire();
                lock.release();
            }
        };
        other.start();
        assertTrue(lock.release());
        // After one release the other thread is still blocked, which shows as it being alive after
        // a 200 ms join.
        other.join(200);
        assertTrue(other.isAlive());
        assertTrue(lock.release());
        other.join();
        assertFalse(lock.isLocked());
        // Once the lock is free, a further release returns false and the lock duration reads zero.
        assertFalse(lock.release());
        assertEquals(0, lock.getLockDuration());
    }
}
