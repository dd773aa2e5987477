// Stand-in of the controller SDK type OpenflowException, written from the program's calls.
package com.hp.of.lib;

public class OpenflowException extends Exception {
    private static final long serialVersionUID = 1L;

    public OpenflowException(String message) {
        super(message);
    }
}
