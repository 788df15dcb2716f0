package com.ixdedor.util.android;

/**
 * Implemented by objects that hold memory caches which can be dropped on demand.
 */
public interface Cacher {
    /**
     * cleans up memory cache
     * @return true if purged some objects
     */
    public boolean purge();
}
