package kd.bos.dataentity.limiter;

import java.util.function.IntSupplier;

/**
 * A rate limit: its key, its default and the limit in force.
 */
public class LimiterIntConfig {

    private final String key;
    private final int defValue;
    private final IntSupplier value;

    /**
     * A limit with no configured value: the default is in force.
     */
    public LimiterIntConfig(String key, int defValue) {
        this(key, defValue, defValue);
    }

    public LimiterIntConfig(String key, int defValue, int value) {
        this(key, defValue, () -> value);
    }

    /**
     * A limit read anew on each getValue, such as one configured per tenant.
     */
    public LimiterIntConfig(String key, int defValue, IntSupplier value) {
        this.key = key;
        this.defValue = defValue;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public int getDefValue() {
        return defValue;
    }

    public int getValue() {
        return value.getAsInt();
    }
}
