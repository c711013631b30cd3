/*
 * Adapts an Ehcache cache with String keys to the LocalMemoryCache interface, passing each call
 * straight to the wrapped cache.
 */
package kd.bos.cache;

import java.util.Arrays;
import java.util.HashSet;

import org.ehcache.Cache;

/**
 * A LocalMemoryCache kept by an Ehcache cache.
 */
class EhcacheLocalMemoryCache implements LocalMemoryCache {

    private final Cache<String, Object> cache;

    EhcacheLocalMemoryCache(Cache<String, Object> cache) {
        this.cache = cache;
    }

    @Override
    public Object get(String key) {
        return cache.get(key);
    }

    @Override
    public void put(String key, Object value) {
        cache.put(key, value);
    }

    @Override
    public void remove(String key) {
        cache.remove(key);
    }

    @Override
    public void remove(String[] keys) {
        // Ehcache's removeAll takes a Set, so duplicate keys in the array are collapsed first.
        cache.removeAll(new HashSet<>(Arrays.asList(keys)));
    }

    @Override
    public void clear() {
        cache.clear();
    }
}
