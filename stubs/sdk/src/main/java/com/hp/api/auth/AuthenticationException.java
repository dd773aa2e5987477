// Stand-in of the controller SDK type AuthenticationException, written from the program's calls.
package com.hp.api.auth;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

/** Rejects a request with 401 and the message as body. */
public class AuthenticationException extends WebApplicationException {
    private static final long serialVersionUID = 1L;

    public AuthenticationException(String message, String token) {
        super(Response.status(Response.Status.UNAUTHORIZED).entity(message).build());
    }
}
