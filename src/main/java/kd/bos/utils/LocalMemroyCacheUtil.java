/*
 * Keeps a process-wide map from string keys to objects; get casts to whatever type the caller
 * expects, so a wrong type fails only where the result is used.
 */
package kd.bos.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Entries kept in this JVM's memory.
 */
public class LocalMemroyCacheUtil {
    private static final Map<String, Object> CACHE = new ConcurrentHashMap<>();

    private LocalMemroyCacheUtil() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(String key) {
        return (T) CACHE.get(key);
    }

    /**
     * A null key or value throws NullPointerException, as ConcurrentHashMap allows neither.
     */
    public static void put(String key, Object value) {
        CACHE.put(key, value);
    }

    public static void clear(String key) {
        CACHE.remove(key);
    }
}
