/*
 * Concrete filter that reads the SSO token from the cookie named iPlanetDirectoryPro. It wraps the
 * token in a RestSsoTokenHolder that shares this filter's REST client and validation period.
 */
package net.dranerex.comp.security.openam.web;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import net.dranerex.comp.security.openam.authentication.SsoTokenHolder;
import net.dranerex.comp.security.openam.rest.RestSsoClient;
import net.dranerex.comp.security.openam.rest.RestSsoTokenHolder;

import org.springframework.beans.factory.annotation.Required;
import org.springframework.util.StringUtils;

/**
 * Spring Security pre-authentication filter for REST implementation of OpenAM.
 */
public class RestOpenAmSpringFilter extends AbstractOpenAmSpringFilter {

    protected RestSsoClient restSsoClient;
    /**
     * 15 * 60 * 1000 = 900000 ms, so each token's validity is rechecked remotely at most every
     * fifteen minutes; a negative value checks on every call.
     */
    protected long tokenValidationPeriod = 15 * 60 * 1000;
    protected String DEFAULT_COOKIE_NAME = "iPlanetDirectoryPro";


    @Required
    public void setRestSsoClient(final RestSsoClient restSsoClient) {
        this.restSsoClient = restSsoClient;
    }


    public void setTokenValidationPeriod(final long tokenValidationPeriod) {
        this.tokenValidationPeriod = tokenValidationPeriod;
    }


    @Override
    protected SsoTokenHolder getSsoTokenHolder(final HttpServletRequest request) {
        final Cookie[] cookies = request.getCookies();
        // getCookies returns null when the request has no cookies. The first matching cookie with
        // a non-empty value wins, and empty ones are skipped.
        if (cookies != null) {
            for (final Cookie cookie : cookies) {
                if (cookie.getName().equals(DEFAULT_COOKIE_NAME)) {
                    final String tokenId = cookie.getValue();
                    if (StringUtils.hasLength(tokenId)) {
                        return new RestSsoTokenHolder(restSsoClient, tokenId, tokenValidationPeriod);
                    }
                }
            }
        }
        // Null tells the base filter there is no token, so the request proceeds unauthenticated.
        return null;
    }
}
