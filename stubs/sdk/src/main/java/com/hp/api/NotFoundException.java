// Stand-in of the controller SDK type NotFoundException, written from the program's calls.
package com.hp.api;

/** Thrown by the controller for an unknown or disconnected switch. */
public class NotFoundException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public NotFoundException(String message) {
        super(message);
    }
}
