// Stand-in of the controller host: AuthenticationService that knows the one token the stand-in printed at start.
package controllerstub;

import com.hp.api.auth.Authentication;
import com.hp.api.auth.AuthenticationException;
import com.hp.api.auth.AuthenticationService;

/** The token stays valid while the stand-in runs: each validation answers an expiry one hour ahead. */
public class TokenAuthenticationService implements AuthenticationService {
    private static final long VALIDITY_MILLIS = 3600000L;

    private final String token;

    public TokenAuthenticationService(String token) {
        this.token = token;
    }

    public String token() {
        return token;
    }

    @Override
    public Authentication validate(String token) {
        if (!this.token.equals(token)) {
            throw new AuthenticationException("unknown token", token);
        }
        long expiration = System.currentTimeMillis() + VALIDITY_MILLIS;
        return () -> expiration;
    }
}
