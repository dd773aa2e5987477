// Stand-in of the controller SDK type Authentication, written from the program's calls.
package com.hp.api.auth;

/** Result of AuthenticationService.validate. */
public interface Authentication {
    /** Expiry time of the token, epoch milliseconds. */
    long expiration();
}
