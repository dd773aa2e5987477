// Stand-in of the controller SDK type AuthenticationService, written from the program's calls.
package com.hp.api.auth;

public interface AuthenticationService {
    Authentication validate(String token);
}
