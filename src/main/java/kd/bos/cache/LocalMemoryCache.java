package kd.bos.cache;

/**
 * A cache local to this process, created by CacheFactory.
 */
public interface LocalMemoryCache {

    Object get(String key);

    void put(String key, Object value);

    void remove(String key);

    void remove(String[] keys);

    void clear();
}
