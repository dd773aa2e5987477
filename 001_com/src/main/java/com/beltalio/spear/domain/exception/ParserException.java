package com.beltalio.spear.domain.exception;

/**
 * Wraps any failure to read a request body into the expected object.
 */
public class ParserException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ParserException(Throwable cause) {
        super(cause);
    }
}
