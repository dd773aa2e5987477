package com.beltalio.spear.domain.exception;

/**
 * Checked exception with no message or cause. Data could not be fetched from the remote server.
 */
public class DataFetchingException extends Exception {
    private static final long serialVersionUID = 1L;
}
