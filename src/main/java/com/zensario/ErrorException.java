package com.zensario;

/**
 * An application error carrying its {@link ErrorType}, an optional message and the
 * {@link ErrorMode} that decides whether the request transaction is committed.
 */
public class ErrorException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public final ErrorType type;
    public final ErrorMode mode;

    public ErrorException(ErrorType type) {
        // Constructors without a mode use LOGIC, so the work is rolled back unless SUPPORT_TX is
        // asked for.
        this(type, ErrorMode.LOGIC, null);
    }

    public ErrorException(ErrorType type, String message) {
        this(type, ErrorMode.LOGIC, message);
    }

    public ErrorException(ErrorType type, ErrorMode mode, String message) {
        super(message);
        this.type = type;
        this.mode = mode;
    }

    /** An error with a ready-made (translated) message and the generic ERROR type. */
    public ErrorException(String message) {
        this(ErrorType.ERROR, ErrorMode.LOGIC, message);
    }

    @Override
    public String toString() {
        String message = getMessage();
        // e.g. "LOGIN_FAILED" without a message, "LOGIN_FAILED: text" with one.
        return message == null ? type.toString() : type + ": " + message;
    }
}
