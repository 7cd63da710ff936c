/*
 * Calls an SSO identity REST service to authenticate, fetch attributes, log out and check token
 * validity. Each operation builds a URI below the base URL, sends a GET (or a POST for
 * authenticate) through the request processor, and parses the plain-text reply with a
 * LineResponseHandler subclass. afterPropertiesSet must run before the first call: it adds a
 * trailing slash to the base URL and, when no processor was injected, creates a default one with
 * the configured timeouts. I/O failures become Spring Security exceptions, with 401 mapped to
 * BadCredentialsException.
 */
package net.dranerex.comp.security.openam.rest;

import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dranerex.comp.security.openam.util.UriBuilder;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicNameValuePair;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.authentication.BadCredentialsException;

public class HttpClientRestSsoClient implements InitializingBean, RestSsoClient, Serializable {

    /**
     * Defaults of 5000 and 10000 ms come from property placeholders. Both are used only to build
     * the default processor in afterPropertiesSet, so they have no effect when a processor is
     * injected or when they are set after initialisation.
     */
    @Value("${security.sso.server.socket.timeout:5000}")
    private Integer socketTimeout;
    @Value("${security.sso.server.connection.timeout:10000}")
    private Integer connectionTimeout;
    private boolean authenticateWithPost = true; // false -> use GET request

    private URI identityServicesRestUrl;
    private HttpClientRequestProcessor requestProcessor;

    /**
     * Only a 401 status becomes BadCredentialsException; every other IOException, including other
     * statuses, becomes AuthenticationServiceException. The given URI string is the message, so
     * callers pass one without a password.
     */
    private static RuntimeException launderException(IOException e, URI uri) {
        if (e instanceof HttpResponseException) {
            if (((HttpResponseException) e).getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
                return new BadCredentialsException(uri.toString(), e);
            }
        }
        // generic authentication service exception
        return new AuthenticationServiceException(uri.toString(), e);
    }

    @Required
    public void setIdentityServicesRestUrl(URI identityServicesRestUrl) {
        this.identityServicesRestUrl = identityServicesRestUrl;
    }

    public void setRequestProcessor(HttpClientRequestProcessor requestProcessor) {
        this.requestProcessor = requestProcessor;
    }

    @Override
    public String authenticate(String username, String password) {
        try {
            UriBuilder uriBuilder = new UriBuilder(identityServicesRestUrl).setPath("authenticate")
                    .addQueryParam("username", username);
            // this URI does not contain the password - it is safe for exception messages
            URI partialUri = uriBuilder.toURI();

            // partialUri is captured while the query holds only the username, so the password that
            // the GET branch adds afterwards never reaches the exception messages.
            try {
                if (authenticateWithPost) {
                    // POST sends the password as a UTF-8 form field instead of putting it in the
                    // URL.
                    return processPostRequest(
                            uriBuilder.toURI(),
                            new AuthenticateResponseHandler(),
                            Arrays.asList(new BasicNameValuePair[] { new BasicNameValuePair("password", password) }));
                } else {
                    URI uri = uriBuilder.addQueryParam("password", password).toURI();
                    return processGetRequest(uri, new AuthenticateResponseHandler());
                }
            } catch (IOException e) {
                throw launderException(e, partialUri);
            } catch (ResponseHandlingException e) {
                // if token not parsed from response, then invalid bad credentials
                throw new BadCredentialsException(partialUri.toString(), e);
            }
        } catch (URISyntaxException e) {
            // The error message includes the base URL and the username but never the password.
            throw new AuthenticationServiceException("Cannot create URI for identity service URL=" + identityServicesRestUrl
                    + " and username=" + username, e);
        }
    }

    @Override
    public SsoUserDetails attributes(String tokenId) {
        URI uri;
        try {
            // The attributes and logout calls pass the token as subjectid.
            uri = new UriBuilder(identityServicesRestUrl).setPath("attributes").addQueryParam("subjectid", tokenId).toURI();
        } catch (URISyntaxException e) {
            throw new AuthenticationServiceException("Cannot create URI for identity service URL=" + identityServicesRestUrl
                    + " and tokenId=" + tokenId, e);
        }
        try {
            return processGetRequest(uri, new AttributesResponseHandler());
        } catch (IOException e) {
            throw launderException(e, uri);
        }
    }

    @Override
    public void logout(String tokenId) {
        URI uri;
        try {
            uri = new UriBuilder(identityServicesRestUrl).setPath("logout").addQueryParam("subjectid", tokenId).toURI();
        } catch (URISyntaxException e) {
            throw new AuthenticationServiceException("Cannot create URI for identity service URL=" + identityServicesRestUrl
                    + " and tokenId=" + tokenId, e);
        }
        try {
            // The reply body is ignored. A non-200 status still throws and is laundered below, and
            // a 200 without a body throws ResponseHandlingException unchanged.
            processGetRequest(uri, new LineResponseHandler<Void>() {
                protected Void getResult() {
                    return null;
                };

                protected void processLine(String line) {
                };
            });
        } catch (IOException e) {
            throw launderException(e, uri);
        }
    }

    @Override
    public boolean isTokenValid(String tokenId) {
        URI uri;
        try {
            // Unlike the other calls, validity is checked with the tokenid parameter.
            uri = new UriBuilder(identityServicesRestUrl).setPath("isTokenValid").addQueryParam("tokenid", tokenId).toURI();
        } catch (URISyntaxException e) {
            throw new AuthenticationServiceException("Cannot create URI for identity service URL=" + identityServicesRestUrl
                    + " and tokenId=" + tokenId, e);
        }
        try {
            processGetRequest(uri, new LineResponseHandler<Void>() {
                protected Void getResult() {
                    return null;
                };

                protected void processLine(String line) {
                };
            });
            // Returns true only after a 200 reply with a response entity. A 401 means the token is
            // no longer valid; any other status or I/O failure raises
            // AuthenticationServiceException.
            return true;
        } catch (HttpResponseException e) {
            if (e.getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
                return false;
            }
            throw new AuthenticationServiceException(uri.toString(), e);
        } catch (IOException e) {
            throw new AuthenticationServiceException(uri.toString(), e);
        }
    }

    private <T> T processGetRequest(URI uri, ResponseHandler<T> responseHandler) throws IOException {
        return processRequest(new HttpGet(uri), responseHandler);
    }

    private <T> T processPostRequest(URI uri, ResponseHandler<T> responseHandler, List<? extends NameValuePair> parameters)
            throws IOException {
        HttpPost httpPost = new HttpPost(uri);
        try {
            httpPost.setEntity(new UrlEncodedFormEntity(parameters, "UTF-8"));
        } catch (UnsupportedEncodingException e) { // UTF-8 is always supported
            throw new IllegalStateException(e);
        }
        return processRequest(httpPost, responseHandler);
    }

    private <T> T processRequest(HttpRequestBase request, ResponseHandler<T> responseHandler) throws IOException {
        // requestProcessor is null until it is injected or created in afterPropertiesSet, so
        // calling an operation before initialisation fails with NullPointerException.
        return requestProcessor.processRequest(request, responseHandler);
    }

    public void setSocketTimeout(int socketTimeout) {
        this.socketTimeout = socketTimeout;
    }

    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public void setAuthenticateWithPost(boolean authenticateWithPost) {
        this.authenticateWithPost = authenticateWithPost;
    }

    public void afterPropertiesSet() throws Exception {
        // Add missing "/" at the end of base URI
        if ((identityServicesRestUrl != null) && !identityServicesRestUrl.toString().endsWith("/")) {
            // For example, a base of .../identity becomes .../identity/; a null URL is left as is.
            identityServicesRestUrl = new URI(identityServicesRestUrl + "/");
        }
        // Default HTTP Client Request Processing
        if (requestProcessor == null) {
            HttpClientRequestProcessorImpl httpClientRequestProcessor = new HttpClientRequestProcessorImpl();
            // A null timeout keeps the processor's own default, which has the same value.
            if (socketTimeout != null) {
                httpClientRequestProcessor.setSocketTimeout(socketTimeout);
            }
            if (connectionTimeout != null) {
                httpClientRequestProcessor.setConnectionTimeout(connectionTimeout);
            }
            requestProcessor = httpClientRequestProcessor;
        }
    }

    /**
     * Parses the attribute reply. Role lines yield the text between the role prefix and the first
     * comma. A name line opens an empty value list, and each following value line is appended to
     * the most recently named attribute. Lines matching no prefix are ignored.
     */
    static class AttributesResponseHandler extends LineResponseHandler<SsoUserDetails> {
        private static final String ROLE = "userdetails.role=id=";
        private static final String NAME = "userdetails.attribute.name=";
        private static final String VALUE = "userdetails.attribute.value=";

        private final List<String> roles = new ArrayList<String>();
        // an individual attribute may have several values (multi-valued attributes)
        private final Map<String, List<String>> attributes = new HashMap<String, List<String>>();

        private String currentAttributeName;

        @Override
        protected SsoUserDetails getResult() {
            return new SsoUserDetails(roles, attributes);
        }

        @Override
        protected void processLine(String line) {
            if (line.startsWith(ROLE)) {
                // For example, userdetails.role=id=admin,ou=group gives admin. A role line with no
                // comma makes substring throw, which LineResponseHandler wraps as a
                // ResponseHandlingException.
                String role = line.substring(ROLE.length(), line.indexOf(","));
                roles.add(role);
            } else {
                if (line.startsWith(NAME)) {
                    currentAttributeName = line.substring(NAME.length());
                    // A repeated attribute name replaces its list, discarding the values read for
                    // the earlier occurrence.
                    attributes.put(currentAttributeName, new ArrayList<String>());
                } else {
                    if (line.startsWith(VALUE)) {
                        if (currentAttributeName == null) {
                            throw new IllegalArgumentException("Cannot parse line '" + line + "' before an attribute name.");
                        }
                        attributes.get(currentAttributeName).add(line.substring(VALUE.length()));
                    }
                }
            }
        }
    }

    /**
     * Takes the text after the first '=' of the first line that has an '=' past position zero;
     * later lines are ignored. For example, token.id=abc yields abc, and token.id= yields an empty
     * token.
     */
    static class AuthenticateResponseHandler extends LineResponseHandler<String> {
        private String token;

        @Override
        protected String getResult() {
            if (token == null) {
                // No such line means no token; LineResponseHandler wraps this exception, and
                // authenticate reports it as bad credentials.
                throw new ResponseHandlingException("Unable to parse token");
            }
            return token;
        }

        @Override
        protected void processLine(String line) {
            if (token == null) {
                int separatorIndex = line.indexOf("=");
                if ((separatorIndex > 0) && (separatorIndex < line.length())) {
                    token = line.substring(separatorIndex + 1);
                }
            }
        }
    }
}
