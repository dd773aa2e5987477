package com.beltalio.spear.domain.exception;

/**
 * Checked exception with no message or cause. The remote server could not be reached.
 */
public class NoConnectionException extends Exception {
    private static final long serialVersionUID = 1L;
}
