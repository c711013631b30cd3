/*
 * Holds the single configuration instance and the single default-value instance, each created on
 * its first request and returned unchanged afterwards.
 */
package kd.bos.config;

class RateLimiterDefValueFactory {

    private static RateLimiterConfiguration configImpl;
    private static RateLimiterDefValue impl;

    public static RateLimiterConfiguration getConfig() {
        if (configImpl == null) {
            configImpl = new DefaultRateLimiterConfiguration();
        }
        return configImpl;
    }

    public static RateLimiterDefValue get() {
        if (impl == null) {
            impl = new RateLimiterDefValueImpl();
        }
        return impl;
    }

}
