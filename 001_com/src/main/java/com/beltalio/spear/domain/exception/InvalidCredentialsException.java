package com.beltalio.spear.domain.exception;

/**
 * Checked exception with no message or cause. The remote server refused the credentials.
 */
public class InvalidCredentialsException extends Exception {
    private static final long serialVersionUID = 1L;
}
