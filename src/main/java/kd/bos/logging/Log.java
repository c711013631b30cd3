package kd.bos.logging;

/**
 * A logger of the platform.
 */
public interface Log {
    boolean isDebugEnabled();

    boolean isInfoEnabled();

    void debug(String msg);

    void info(String msg);

    /**
     * Each "{}" in the message takes the next argument.
     */
    void info(String msg, Object... args);

    void warn(String msg);

    void error(Throwable e);

    void error(String msg, Throwable e);
}
