/*
 * Gates each Jersey request before it reaches a resource. OPTIONS requests, and requests whose
 * servlet request carries the attribute X-IDENTITY-STATUS equal to Confirmed, pass straight
 * through. Otherwise, a path fully matching the regex in the exclude-paths resource property
 * passes when no X-AUTH-TOKEN header is sent. Any other request passes only if its X-Auth-Token
 * cookie validates through the AuthenticationService bean with an expiration later than now;
 * everything else raises AuthenticationException. The compiled exclude pattern is shared by all
 * requests.
 */
package com.beltalio.spear.web.filter;

import com.hp.api.auth.AuthenticationException;
import com.hp.api.auth.AuthenticationService;
import com.hp.util.StringUtils;
import com.beltalio.spear.springproxy.SpearSpringProxy;
import com.sun.jersey.api.core.ResourceConfig;
import com.sun.jersey.spi.container.ContainerRequest;
import com.sun.jersey.spi.container.ContainerRequestFilter;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Context;

public class AuthFilter implements ContainerRequestFilter
{

    /**
     * Method, headers, attribute and cookies are read from this injected servlet request; only the
     * path comes from the ContainerRequest argument.
     */
    @Context
    private HttpServletRequest req;
    @Context
    private ResourceConfig rc;

    /**
     * Volatile so the unlocked check below sees the value set under the lock; because excludeRE is
     * written before the flag, a thread that reads true also sees the pattern.
     */
    private volatile boolean initialized = false;
    /**
     * Null means no path is excluded, either because exclude-paths is empty or because it failed
     * to compile.
     */
    private Pattern excludeRE = null;

    @Override
    public ContainerRequest filter(ContainerRequest request)
    {
        String status = (String) req.getAttribute("X-IDENTITY-STATUS");
        if (req.getMethod().equals("OPTIONS")) {
            return request;
        }
        if (status != null && status.equals("Confirmed")) {
            return request;
        }

        // The exclude pattern is compiled once, on the first request that needs it. The flag is
        // set even when compiling fails, so an invalid pattern is not retried.
        if (!initialized)
        {
            synchronized (this)
            {
                // Checked again under the lock so that only the first thread to get here compiles
                // the pattern.
                if (!initialized)
                {
                    String ep = (String) rc.getProperty("exclude-paths");
                    try
                    {
                        excludeRE = StringUtils.isEmpty(ep) ? null : Pattern
                                .compile(ep);
                    }
                    catch (PatternSyntaxException ex)
                    {
                        // an invalid pattern leaves no path excluded
                    }
                    initialized = true;
                }
            }
        }

        String url = request.getPath();
        // matches() requires the whole path to match, so a pattern like public/.* accepts
        // public/info but not api/public/info.
        Matcher excl = excludeRE == null ? null : excludeRE.matcher(url);
        String token = req.getHeader("X-AUTH-TOKEN");
        if (StringUtils.isEmpty(token) && excl != null && excl.matches())
        {
            return request;
        }

        AuthenticationService authenticationService = SpearSpringProxy.getBean(AuthenticationService.class);
        Cookie tokenCookie = getTokenCookie(req.getCookies());
        if (tokenCookie != null)
        {
            // The expiration is used as epoch milliseconds, and the cookie is accepted only while
            // that instant is strictly after the current time.
            long expiration = authenticationService.validate(tokenCookie.getValue()).expiration();
            Date expirationDate = new Date(expiration);
            if (expirationDate.after(new Date()))
            {
                return request;
            }
        }

        throw new AuthenticationException("invalid token", token);
    }

    /**
     * Returns the first cookie named exactly X-Auth-Token (case-sensitive), or null when the array
     * is null or holds no such cookie.
     */
    private Cookie getTokenCookie(Cookie[] cookies)
    {
        if (cookies != null)
        {
            for (Cookie cookie : cookies)
            {
                if (cookie.getName().equals("X-Auth-Token"))
                {
                    return cookie;
                }
            }
        }
        return null;
    }
}
