package kd.bos.dataentity.limiter;

/**
 * A rate limit: its key, its default and the limit in force.
 */
public class LimiterIntConfig {

    private final String key;
    private final int defValue;
    private final int value;

    /**
     * A limit with no configured value: the default is in force.
     */
    public LimiterIntConfig(String key, int defValue) {
        this(key, defValue, defValue);
    }

    public LimiterIntConfig(String key, int defValue, int value) {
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
        return value;
    }
}
