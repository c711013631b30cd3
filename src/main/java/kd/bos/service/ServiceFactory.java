package kd.bos.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The services the platform around this library supplies: the caller registers one
 * implementation per interface.
 */
public class ServiceFactory {

    private static final Map<Class<?>, Object> services = new ConcurrentHashMap<>();

    public static <T> void register(Class<T> type, T service) {
        services.put(type, service);
    }

    /**
     * The registered implementation, or null when none is.
     */
    public static <T> T getService(Class<T> type) {
        return type.cast(services.get(type));
    }
}
