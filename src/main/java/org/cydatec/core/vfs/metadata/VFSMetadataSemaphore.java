package org.cydatec.core.vfs.metadata;

import org.cydatec.core.ThreadData;
import org.cydatec.core.utils.Semaphore;
import org.cydatec.core.vfs.security.SecurityConstants;

/**
 * VFSMetadataSemaphore.java
 * 
 * VFS metadata semaphore. A normal semaphore, with the added feature allowing
 * only one thread to own it. If another thread requests release, the release
 * fails. This is in order to prevent premature metadata file unlocks.
 * 
 * The additional feature allows systems administrators to clear locks older
 * than a given period of time, as we wouldn't want anything to ever get locked
 * for too long and completely block out changes.
 */

public class VFSMetadataSemaphore extends Semaphore implements SecurityConstants
{

  /**
   * The amount of time which must elapse before a lock can be cleared with
   * adminUnlock in milliseconds. Currently 10 seconds
   */
  public static final long ADMIN_UNLOCK_WAIT_TIME = 10 * 1000;

  public VFSMetadataSemaphore()
  {
  }

  /**
   * Release this semaphore. Ensure only the owning thread can really perform
   * the release.
   * 
   * @return true if the release was successful.
   */
  @Override
  public synchronized boolean release()
  {
    // The owning thread may always release. Any other thread may release only when the lock has
    // been held for at least ADMIN_UNLOCK_WAIT_TIME (10,000 ms) and the principal is sysadmin,
    // because && binds tighter than ||. Otherwise false is returned and the lock stays held.
    if (isLocked()
        && (getLockingThread() == Thread.currentThread() || getLockDuration() >= ADMIN_UNLOCK_WAIT_TIME
            && ThreadData.getPrincipal().getName().equals(ADMIN_USER)))
    {
      return super.release();
    }
    else
    { return false; }
  }
}
