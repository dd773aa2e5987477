/*
 * Checked exception that carries no message, cause or data of its own.
 */
package com.beltalio.spear.domain.exception;

public class LicenceExpiredException extends Exception {
    private static final long serialVersionUID = 1L;
}
