/*
 * Caches mapping entries keyed by their source virtual path, each wrapped with its last-access
 * time, and synchronizes every map access on the map itself. checkCache returns a hit only while
 * its physical path still exists and evicts it otherwise. tidyCache first drops entries idle
 * longer than the expiry time, then trims the survivors to CACHE_LIMIT, keeping the most recently
 * accessed. The main method runs the same descending sort on random integers to show which tail
 * would be trimmed.
 */
package org.cydatec.core.vfs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Cache of virtual path to VFSMapEntry mappings.
 */
class VFSMapperCache {

    /**
     * Only tidyCache reads this; add never enforces it, so the map can exceed it between tidies.
     */
    public static int CACHE_LIMIT = 1000;
    /**
     * 7 * 1000 * 60 * 60 * 24 = 604,800,000 ms, which fits in an int before widening to long.
     */
    public static long CACHED_EXPIRY_TIME = 7 * 1000 * 60 * 60 * 24;  //1 week
    private static int INIT_CACHE_SIZE = 1000;

    /**
     * Maps virtual source path to CachedVFSMapEntry, and also serves as the lock object for every
     * read and write.
     */
    private Map vfsCacheMap;

    /** Creates a new instance of VFSMapperCache */
    public VFSMapperCache() {
        vfsCacheMap = new HashMap(VFSMapperCache.INIT_CACHE_SIZE);
    }


    boolean isCached(final String virtualPath) {
        synchronized (vfsCacheMap) {
            return vfsCacheMap.containsKey(virtualPath);
        }
    }

    /**
     * Checks the cache for the mapping entry - checks whether the entry still
     * exists before returning it - removing it from the cache if not.
     * @param virtualPath to find entry for
     * @return mapentry or null if not found
     */
    VFSMapEntry checkCache(final String virtualPath) {
        // lookup already refreshes the access time, even when the entry turns out to be stale and
        // is removed below.
        VFSMapEntry mappedEntry = lookup(virtualPath);
        if (mappedEntry != null) {
            if (mappedEntry.exists()) {
                return mappedEntry;
            } else {
                // Removal is by the entry's virtual source key, matching the key used by add.
                remove(mappedEntry);
            }
        }
        return null;
    }

    /**
     * Lookup the value in the cache map - updating the last accessed time.
     * Simply calls get() on the value rather than using a contains followed
     * by a get.
     * @param virtualPath
     * @return the cached entry or null
     */
    private VFSMapEntry lookup(final String virtualPath) {
        CachedVFSMapEntry entry = null;
        synchronized (vfsCacheMap) {
            entry = (CachedVFSMapEntry) vfsCacheMap.get(virtualPath);
            if (entry != null) {
                // Refreshing on read makes tidyCache treat recently read entries as recently used.
                entry.setLastAccessedTime(System.currentTimeMillis());
                return entry.getVFSMapEntry();
            }
            return null;
        }
    }

    void add(final VFSMapEntry mapEntry) {
        synchronized (vfsCacheMap) {
            // A later add for the same virtual path replaces the earlier entry and resets its
            // access time.
            vfsCacheMap.put(mapEntry.getVirtual(),
                            new CachedVFSMapEntry(mapEntry));
        }
    }

    void remove(final VFSMapEntry mapEntry) {
        synchronized (vfsCacheMap) {
            vfsCacheMap.remove(mapEntry.getVirtual());
        }
    }


    public void tidyCache() {

        synchronized(vfsCacheMap) {

            // REMOVE ALL EXPIRED
            List toBeRemoved = new ArrayList();

            // Expired entries are collected first and removed afterwards, because removing from a
            // HashMap while iterating its values makes the iterator throw
            // ConcurrentModificationException.
            Iterator it = vfsCacheMap.values().iterator();
            while (it.hasNext()) {
                CachedVFSMapEntry entry = (CachedVFSMapEntry) it.next();
                if (entry.inactiveDuration()  > CACHED_EXPIRY_TIME) {
                    toBeRemoved.add(entry);
                }
            }
            if (toBeRemoved.size() > 0) {
                Iterator removals = toBeRemoved.iterator();
                while (removals.hasNext()) {
                    CachedVFSMapEntry entry = (CachedVFSMapEntry) removals.next();
                    vfsCacheMap.remove(entry.getVFSMapEntry().getVirtual());
                }

            }
            // IF OVER CACHE LIMIT  REMOVE >LIMIT TOTAL IN TUPLE OF LEAST
            //                      LAST ACCESSED ORDER
            if (vfsCacheMap.size() > CACHE_LIMIT) {
                // The sort orders entries newest-first, so every index from CACHE_LIMIT upward
                // holds the least recently accessed ones. For example, with access times 30, 10
                // and 20 and a limit of 2, the order becomes 30, 20, 10, and only the entry at
                // index 2 (time 10) is removed.
                List sortedEntries = new ArrayList(vfsCacheMap.values());
                Collections.sort(sortedEntries, new Comparator() {
                    public int compare(Object o1, Object o2) {
                        long time1 = ((CachedVFSMapEntry)o1).getLastAccessedTime();
                        long time2 = ((CachedVFSMapEntry)o2).getLastAccessedTime();
                        // Returns -1 when time1 is later than time2, which puts the newest entries
                        // first; equal times compare as 0.
                        return (time2 < time1 ? -1 : (time1 == time2 ? 0 : 1));
                    }
                });
                for (int i = CACHE_LIMIT; i < sortedEntries.size(); i++){
                    CachedVFSMapEntry entry = (CachedVFSMapEntry) sortedEntries.get(i);
                    vfsCacheMap.remove(entry.getVFSMapEntry().getVirtual());
                }
            }
        }
    }


    public void clearCache() {
        synchronized(vfsCacheMap) {
            vfsCacheMap.clear();
        }
    }


    private class CachedVFSMapEntry {
        private VFSMapEntry mapEntry;
        private long lastAccessed;

        private CachedVFSMapEntry(final VFSMapEntry mapEntry) {
            this.mapEntry = mapEntry;
            setLastAccessedTime(System.currentTimeMillis());
        }

        private VFSMapEntry getVFSMapEntry() {
            return mapEntry;
        }

        private void setLastAccessedTime(final long time) {
            lastAccessed = time;
        }

        private long getLastAccessedTime() {
            return lastAccessed;
        }

        /**
         * Measured against the current clock at call time, so the same entry ages between calls.
         */
        private long inactiveDuration() {
            return System.currentTimeMillis() - lastAccessed;
        }
    }

    /**
     * Sorts 20 random values from 0 to 9 in descending order and lists those at indices 15 to 19,
     * the five smallest, as a trim with a limit of 15 would do. Nothing is removed here.
     */
    public static void main(String[] args) {

        List entryList = new ArrayList();
            Random rand = new Random();
            for (int i = 0; i < 20; i++) {
                entryList.add(new Integer(rand.nextInt(10)));
            }
            System.out.println("Before: " + entryList);

            Collections.sort(entryList, new Comparator() {
                public int compare(Object o1, Object o2) {
                    long time1 = ((Integer)o1).intValue();
                    long time2 = ((Integer)o2).intValue();
                    return (time2 < time1 ? -1 : (time1 == time2 ? 0 : 1));
                }
            });
            System.out.println("Sorted: " + entryList);

            ArrayList removalList = new ArrayList();
            for (int i = 15; i < entryList.size(); i++){
                Integer entry =  (Integer) entryList.get(i);
                removalList.add(entry);
            }

            System.out.println("Removing: "+ removalList.size());
            System.out.println("Removing: " + removalList);
    }
}
