/*
 * Spring Security filter that, on each request, takes an SSO token from the request, checks it,
 * and authenticates it through the AuthenticationManager. Subclasses decide how the token is read.
 * When the security context already holds an authenticated user, the filter keeps it unless
 * principal-change checking finds the stored token invalid, missing from the request, or
 * different. In that case it clears the context, may invalidate the session, and authenticates
 * again. A failed authentication clears the context and records the exception in the session. The
 * request then goes on down the chain unless the filter is set to rethrow.
 */
package net.dranerex.comp.security.openam.web;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.dranerex.comp.security.openam.authentication.SsoTokenHolder;
import net.dranerex.comp.security.openam.rest.RestSsoTokenHolder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.security.authentication.AuthenticationDetailsSource;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.event.InteractiveAuthenticationSuccessEvent;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.authentication.WebAuthenticationDetailsSource;
import org.springframework.security.web.authentication.preauth.PreAuthenticatedAuthenticationToken;
import org.springframework.security.web.authentication.rememberme.InvalidCookieException;
import org.springframework.util.Assert;
import org.springframework.web.filter.OncePerRequestFilter;

public abstract class AbstractOpenAmSpringFilter extends OncePerRequestFilter {

    private static final Logger LOG = LoggerFactory.getLogger(RestSsoTokenHolder.class);

    /**
     * When null, no success event is published.
     */
    protected ApplicationEventPublisher eventPublisher = null;
    protected AuthenticationDetailsSource authenticationDetailsSource = new WebAuthenticationDetailsSource();
    protected AuthenticationManager authenticationManager;
    protected boolean continueFilterChainOnUnsuccessfulAuthentication = true;
    protected boolean checkForPrincipalChanges = true;
    protected boolean invalidateSessionOnPrincipalChange = true;

    @Required
    public void setAuthenticationManager(final AuthenticationManager authenticationManager) {
        this.authenticationManager = authenticationManager;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public final void afterPropertiesSet() throws ServletException {
        // The base setup runs first, then both collaborators are asserted; the method is final, so
        // subclasses cannot skip these checks.
        super.afterPropertiesSet();
        Assert.notNull(authenticationManager, "An authenticationManager must be set.");
        Assert.notNull(authenticationDetailsSource, "An authenticationDetailsSource must be set.");
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void doFilterInternal(final HttpServletRequest request, final HttpServletResponse response, final FilterChain chain) throws IOException, ServletException {

        // Null when the request carries no usable token.
        final SsoTokenHolder providedToken = getSsoTokenHolder(request);
        
        if (authenticationIsRequired(request, providedToken)) {
            // When authentication is needed but no token was sent, the request continues down the
            // chain unauthenticated.
            if (providedToken != null) {
                try {
                    // The default handleInvalidTokenResponse throws InvalidCookieException, an
                    // AuthenticationException, so it lands in the catch below. The return is
                    // reached only if an override does not throw, and then the chain is not
                    // called.
                    if (!providedToken.isValid()) {
                        handleInvalidTokenResponse(response);
                        return;
                    }

                    // The token is both principal and credentials, so if the manager's result
                    // keeps it as credentials, authenticationIsRequired can later compare it with
                    // the token on the next request.
                    final PreAuthenticatedAuthenticationToken authenticationRequest = new PreAuthenticatedAuthenticationToken(providedToken, providedToken);
                    authenticationRequest.setDetails(authenticationDetailsSource.buildDetails(request));

                    final Authentication authenticationResponse = authenticationManager.authenticate(authenticationRequest);

                    successfulAuthentication(request, response, authenticationResponse);
                    
                } catch (final AuthenticationException e) {
                    unsuccessfulAuthentication(request, e);
                    if (!continueFilterChainOnUnsuccessfulAuthentication) {
                        // Rethrowing stops the chain; by default the flag is true and the request
                        // goes on unauthenticated.
                        throw e;
                    }
                }
            }
        }
        chain.doFilter(request, response);
    }


    protected void handleInvalidTokenResponse(final HttpServletResponse response) throws IOException {
        throw new InvalidCookieException("SSO token is invalid");
    }


    /**
     * Returns true when there is no authenticated user. For an authenticated user it returns true
     * only if checking is enabled, the credentials are an SsoTokenHolder and invalidSsoToken
     * reports a mismatch, and then it also clears the context. In every other case it returns
     * false.
     */
    protected boolean authenticationIsRequired(final HttpServletRequest request, final SsoTokenHolder providedSsoToken) {
        final Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if (authentication != null && authentication.isAuthenticated()) {
            final Object credentials = authentication.getCredentials();
            if (checkForPrincipalChanges && credentials instanceof SsoTokenHolder && invalidSsoToken(providedSsoToken, (SsoTokenHolder) credentials)) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("SSO token does not match, re-authenticating: " + authentication);
                }
                SecurityContextHolder.clearContext();

                if (invalidateSessionOnPrincipalChange) {
                    // getSession(false) avoids creating a session just to invalidate it.
                    final HttpSession session = request.getSession(false);
                    if (session != null) {
                        if (LOG.isDebugEnabled()) {
                            LOG.debug("Invalidating existing session");
                        }
                        session.invalidate();
                    }
                }

                return true;
            }
            return false;
        }
        return true;
    }


    /**
     * Checks run in this order: the stored token's validity (this may call the SSO server), then a
     * missing token in the request, then equality. Any failure returns true.
     */
    protected boolean invalidSsoToken(SsoTokenHolder providedToken, SsoTokenHolder currentToken) {
        if (!currentToken.isValid()) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("SSO token saved in session is invalid: " + currentToken);
            }
            return true;
        }

        if (providedToken == null) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Session is authenticated with SSO token but the token is missing in current request: " + currentToken);
            }
            return true;
        }

        // For RestSsoTokenHolder, equals compares token ids, so a new cookie value for the same
        // session counts as a change.
        if (!providedToken.equals(currentToken)) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Session is authenticated with SSO token but the token is missing in current request: " + currentToken);
            }
            return true;
        }

        return false;
    }


    /**
     * Puts the {@code Authentication} instance returned by the authentication manager into the secure context.
     */
    protected void successfulAuthentication(final HttpServletRequest request, final HttpServletResponse response, final Authentication authResult) {
        if (LOG.isTraceEnabled()) {
            LOG.trace("Authentication success: " + authResult);
        } else if (LOG.isDebugEnabled()) {
            LOG.debug("Authentication success: " + authResult.getName());
        }

        // Storing the result in the context is what lets authenticationIsRequired skip
        // authentication on later requests.
        SecurityContextHolder.getContext().setAuthentication(authResult);
        if (eventPublisher != null) {
            eventPublisher.publishEvent(new InteractiveAuthenticationSuccessEvent(authResult, getClass()));
        }
    }


    protected void unsuccessfulAuthentication(final HttpServletRequest request, final AuthenticationException failed) throws IOException {
        SecurityContextHolder.clearContext();
        if (LOG.isDebugEnabled()) {
            LOG.debug("Cleared security context due to exception", failed);
        }
        // getSession() creates a session if none exists, so the failure is always recorded under
        // this attribute name.
        request.getSession().setAttribute("SPRING_SECURITY_LAST_EXCEPTION", failed);
    }


    /**
     * Must return null when the request holds no token; doFilterInternal treats null as
     * unauthenticated.
     */
    protected abstract SsoTokenHolder getSsoTokenHolder(final HttpServletRequest request);


    public void setApplicationEventPublisher(final ApplicationEventPublisher anApplicationEventPublisher) {
        eventPublisher = anApplicationEventPublisher;
    }


    public void setAuthenticationDetailsSource(final AuthenticationDetailsSource authenticationDetailsSource) {
        this.authenticationDetailsSource = authenticationDetailsSource;
    }

    /**
     * Sets whether the filter chain processing should continue after
     * authentication has failed.
     * <p/>
     * Defaults to {@code true}.
     */
    public void setContinueFilterChainOnUnsuccessfulAuthentication(final boolean shouldContinue) {
        continueFilterChainOnUnsuccessfulAuthentication = shouldContinue;
    }


    /**
     * Controls whether the filter checks if the SSO token the current authentication holds has
     * changed.
     */
    public void setCheckForPrincipalChanges(boolean checkForPrincipalChanges) {
        this.checkForPrincipalChanges = checkForPrincipalChanges;
    }


    public void setInvalidateSessionOnPrincipalChange(boolean invalidateSessionOnPrincipalChange) {
        this.invalidateSessionOnPrincipalChange = invalidateSessionOnPrincipalChange;
    }
}
