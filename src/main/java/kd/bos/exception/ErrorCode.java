/*
 * Immutable pair of a code and a message pattern; KDException runs the pattern through
 * String.format only when given arguments, so a %s in it takes the first.
 */
package kd.bos.exception;

/**
 * An error's code and its message pattern.
 */
public class ErrorCode {
    private final String code;
    private final String message;

    public ErrorCode(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
