/*
 * Starts authentication for requests that need it. Ajax requests, marked by X-Requested-With:
 * XMLHttpRequest, get a plain 401. Other requests are redirected to the configured absolute OpenAM
 * login URL with a return-URL parameter and any extra login parameters added. The return URL is
 * the request saved in the session cache, or else the current full request URL, with scheme, host,
 * port, path and query optionally replaced by configured values. setLoginUrl must be called before
 * commence.
 */
package net.dranerex.comp.security.openam.web;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.dranerex.comp.security.openam.util.ResponseUtils;
import net.dranerex.comp.security.openam.util.UriBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.AuthenticationEntryPoint;
import org.springframework.security.web.DefaultRedirectStrategy;
import org.springframework.security.web.RedirectStrategy;
import org.springframework.security.web.savedrequest.HttpSessionRequestCache;
import org.springframework.security.web.savedrequest.SavedRequest;
import org.springframework.security.web.util.UrlUtils;

public class OpenAmFilterEntryPoint implements AuthenticationEntryPoint {

    private static final Logger LOG = LoggerFactory.getLogger(OpenAmFilterEntryPoint.class);

    /**
     * Set only through setLoginUrl, which rejects relative URIs.
     */
    protected URI loginUrl;
    protected Map<?, ?> loginParameters;
    protected String scheme;
    protected String serverName;
    protected Integer serverPort;
    protected String contextPath;
    protected Map<?, ?> queryParams;
    /**
     * Name of the login query parameter that carries the return URL.
     */
    protected String returnUrlParameterName = "goto";
    protected RedirectStrategy redirectStrategy = new DefaultRedirectStrategy();


    @Override
    public void commence(final HttpServletRequest request, final HttpServletResponse response, final AuthenticationException authException) throws IOException, ServletException {
        // Ajax callers cannot follow a redirect to a login page, so they get a 401 to handle
        // themselves.
        if ("XMLHttpRequest".equalsIgnoreCase(request.getHeader("X-Requested-With"))) {
            ResponseUtils.unauthorized(response);
            return;
        }

        final UriBuilder uriBuilder = new UriBuilder(loginUrl);
        try {
            uriBuilder.addQueryParam(returnUrlParameterName, buildReturnRedirectUrl(request, response));
            if (loginParameters != null && !loginParameters.isEmpty()) {
                uriBuilder.addQueryParams(loginParameters);
            }
        } catch (final URISyntaxException e) {
            throw new AuthenticationServiceException("Cannot construct redirect URL to OpenAM", e);
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug("Redirecting to " + uriBuilder);
        }
        redirectStrategy.sendRedirect(request, response, uriBuilder.toString());
    }

    protected String buildReturnRedirectUrl(final HttpServletRequest request, final HttpServletResponse response) throws URISyntaxException {
        // Each non-null setting replaces its matching part of the URL through UriBuilder; null
        // settings keep the part as requested. contextPath is passed to setPath and queryParams to
        // setQuery.
        final UriBuilder uriBuilder = new UriBuilder(getRequestUrl(request, response));
        if (scheme != null) uriBuilder.setScheme(scheme);
        if (serverName != null) uriBuilder.setHost(serverName);
        if (serverPort != null) uriBuilder.setPort(serverPort);
        if (contextPath != null) uriBuilder.setPath(contextPath);
        if (queryParams != null) uriBuilder.setQuery(queryParams);

        return uriBuilder.toString();
    }


    protected String getRequestUrl(final HttpServletRequest request, final HttpServletResponse response) {
        // A request saved in the session by the default session request cache takes priority, so
        // the user goes back to the page first asked for rather than the URL that triggered this
        // entry point.
        final SavedRequest savedRequest = new HttpSessionRequestCache().getRequest(request, response);
        if (savedRequest != null) {
            return savedRequest.getRedirectUrl();
        } else {
            return UrlUtils.buildFullRequestUrl(request);
        }
    }


    @Required
    public void setLoginUrl(final String loginUrl) throws URISyntaxException {
        // new URI throws URISyntaxException on a malformed string; a well-formed URI without a
        // scheme is rejected as not absolute.
        final URI uri = new URI(loginUrl);
        if (!uri.isAbsolute()) {
            throw new IllegalArgumentException("OpenAM login URL must be absolute, provided: " + loginUrl);
        }

        this.loginUrl = uri;
    }


    public void setLoginParameters(Map<?, ?> loginParameters) {
        this.loginParameters = loginParameters;
    }


    public void setScheme(String scheme) {
        this.scheme = scheme;
    }


    public void setServerName(String serverName) {
        this.serverName = serverName;
    }


    public void setServerPort(Integer serverPort) {
        this.serverPort = serverPort;
    }


    public void setContextPath(String contextPath) {
        this.contextPath = contextPath;
    }


    public void setQueryParams(Map<?, ?> queryParams) {
        this.queryParams = queryParams;
    }


    public void setRedirectStrategy(RedirectStrategy redirectStrategy) {
        this.redirectStrategy = redirectStrategy;
    }


    public void setReturnUrlParameterName(String returnUrlParameterName) {
        this.returnUrlParameterName = returnUrlParameterName;
    }
}
