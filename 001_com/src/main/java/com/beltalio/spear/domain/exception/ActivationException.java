package com.beltalio.spear.domain.exception;

/**
 * Thrown by the bundle activator when the Spring context cannot be created.
 */
public class ActivationException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ActivationException(String message) {
        super(message);
    }
}
