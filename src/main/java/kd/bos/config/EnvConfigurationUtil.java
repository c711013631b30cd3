package kd.bos.config;

public class EnvConfigurationUtil {
    private EnvConfigurationUtil() {
    }

    /**
     * Whether only the pure platform runs, from system property "bos.pureplatform".
     */
    public static boolean isPurePlatform() {
        return Boolean.getBoolean("bos.pureplatform");
    }
}
