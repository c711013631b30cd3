package kd.bos.util;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Configuration held in system properties, with listeners told of changes.
 */
public class ConfigurationUtil {
    private static final Map<String, List<ConfigurationChangeListener>> listeners = new ConcurrentHashMap<>();

    private ConfigurationUtil() {
    }

    public static void observeChange(String key, ConfigurationChangeListener listener) {
        listeners.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(listener);
    }

    /**
     * Sets the system property, then calls the listeners watching it.
     */
    public static void setProperty(String key, String value) {
        System.setProperty(key, value);
        for (ConfigurationChangeListener listener : listeners.getOrDefault(key, Collections.emptyList())) {
            listener.onChange(key, value);
        }
    }
}
