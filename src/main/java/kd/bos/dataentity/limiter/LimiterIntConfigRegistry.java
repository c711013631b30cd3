/*
 * Keeps rate limits by key in a concurrent map. register scans a class for static LimiterIntConfig
 * fields and records each one under its own key, and get looks a limit up.
 */
package kd.bos.dataentity.limiter;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The registered rate limits, found by key.
 */
public class LimiterIntConfigRegistry {

    private static final Map<String, LimiterIntConfig> configs = new ConcurrentHashMap<>();

    /**
     * Registers every static LimiterIntConfig field of the class under its key.
     */
    public static void register(Class<?> clazz) {
        for (Field field : clazz.getDeclaredFields()) {
            // Only static fields whose declared type is LimiterIntConfig or a subtype are taken.
            if (Modifier.isStatic(field.getModifiers()) && LimiterIntConfig.class.isAssignableFrom(field.getType())) {
                // setAccessible lets private static fields be read too.
                field.setAccessible(true);
                try {
                    LimiterIntConfig config = (LimiterIntConfig) field.get(null);
                    // A key that is already registered is replaced by the later config.
                    configs.put(config.getKey(), config);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /**
     * An unregistered key gives null.
     */
    public static LimiterIntConfig get(String key) {
        return configs.get(key);
    }
}
