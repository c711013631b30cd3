/*
 * Default-value hook that returns the properties-file default unchanged.
 */
package kd.bos.config;

public final class RateLimiterDefValueImpl implements RateLimiterDefValue {

    @Override
    public int getDefValue(String key, int def) {
        return def;
    }

}
