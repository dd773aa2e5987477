package com.beltalio.spear.domain.exception;

/**
 * Thrown by the bundle activator when the Spring context cannot be closed.
 */
public class DisableException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public DisableException(String message) {
        super(message);
    }
}
