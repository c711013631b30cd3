package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Values kept for the current thread only.
 */
public class ThreadCache {

    private static final ThreadLocal<Map<String, Object>> values = ThreadLocal.withInitial(HashMap::new);

    public static Object get(String key) {
        return values.get().get(key);
    }

    /**
     * Returns the value under key; on a miss the loader runs once and its result is kept.
     */
    @SuppressWarnings("unchecked")
    public static <T> T get(String key, Supplier<T> loader) {
        Map<String, Object> map = values.get();
        if (map.containsKey(key)) {
            return (T) map.get(key);
        }
        T value = loader.get();
        // The loader may use this cache itself, so the map is looked up again.
        values.get().put(key, value);
        return value;
    }

    public static void put(String key, Object value) {
        values.get().put(key, value);
    }

    /**
     * Drops every value of the current thread.
     */
    public static void clear() {
        values.remove();
    }
}
