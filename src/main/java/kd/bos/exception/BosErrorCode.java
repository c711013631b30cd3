package kd.bos.exception;

/**
 * Error codes of the platform.
 */
public class BosErrorCode {
    public static final ErrorCode findPropertyFailed = new ErrorCode("bos.findPropertyFailed", "%s");

    private BosErrorCode() {
    }
}
