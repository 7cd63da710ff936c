/*
 * Unchecked error for an HTTP 200 response whose body is missing or cannot be parsed by a line
 * handler.
 */
package net.dranerex.comp.security.openam.rest;

import net.dranerex.comp.api.exception.SystemRuntimeException;

public class ResponseHandlingException extends SystemRuntimeException {

    public ResponseHandlingException(String message) {
        super(message);
    }

    public ResponseHandlingException(String message, RuntimeException cause) {
        super(message, cause);
    }
}
