/*
 * Resolves classes by name through Class.forName and keeps each one found in a concurrent map.
 */
package kd.bos.dataentity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Classes looked up by name, kept once loaded.
 */
public class TypesContainer {
    private static final Map<String, Class<?>> TYPES = new ConcurrentHashMap<>();

    private TypesContainer() {
    }

    public static Class<?> getOrRegister(String className) {
        // A missing class throws and nothing is stored, so a later call for the same name tries
        // the load again.
        return TYPES.computeIfAbsent(className, name -> {
            try {
                return Class.forName(name);
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException("Class not found: " + name, e);
            }
        });
    }
}
