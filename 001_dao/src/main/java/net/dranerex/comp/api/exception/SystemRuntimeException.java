/*
 * Extends RuntimeException, so callers need not declare it; both constructors pass the message,
 * and optionally the cause, straight to the superclass.
 */
package net.dranerex.comp.api.exception;

/**
 * Unchecked failure of the system itself, not of the caller's input.
 */
public class SystemRuntimeException extends RuntimeException {

    public SystemRuntimeException(String message) {
        super(message);
    }

    public SystemRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
