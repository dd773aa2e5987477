package com.beltalio.spear.domain.exception;

/**
 * Thrown by a converter for a type it has no case for.
 */
public class CaseNotImlementedException extends RuntimeException {
    private static final long serialVersionUID = 1L;
}
