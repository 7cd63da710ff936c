/*
 * Tests the entry point that sends unauthenticated requests to the SSO login page with a goto
 * parameter naming where to come back. The redirect helper runs commence on a fresh response and
 * reads back its redirect target. The cases show overrides replacing parts of the current URL, a
 * request saved in the session winning over the current one, and a relative login URL being
 * refused in its setter.
 */
package net.dranerex.comp.security.openam.web;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.security.authentication.InsufficientAuthenticationException;
import org.springframework.security.web.savedrequest.HttpSessionRequestCache;

class OpenAmFilterEntryPointTest {

    private static final String LOGIN = "http://sso.example.org/openam/UI/Login";

    private final OpenAmFilterEntryPoint entryPoint = new OpenAmFilterEntryPoint();

    private String redirect(MockHttpServletRequest request) throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        entryPoint.commence(request, response, new InsufficientAuthenticationException("none"));
        return response.getRedirectedUrl();
    }

    @Test
    void returnUrlTakesTheOverridesAndLoginParameters() throws Exception {
        entryPoint.setLoginUrl(LOGIN);
        entryPoint.setScheme("https");
        entryPoint.setServerName("www.example.org");
        entryPoint.setServerPort(8443);
        entryPoint.setContextPath("/app");
        entryPoint.setQueryParams(Map.of("lang", "en"));
        entryPoint.setLoginParameters(Map.of("realm", "staff"));
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/page");
        request.setQueryString("a=1");
        // The request's own path and its query "a=1" are gone: the scheme, host, port, context
        // path and configured query build the return URL, which is encoded as one goto value, and
        // the login parameters follow it.
        assertThat(redirect(request))
                .isEqualTo(LOGIN + "?goto=https%3A%2F%2Fwww.example.org%3A8443%2Fapp%3Flang%3Den&realm=staff");
    }

    @Test
    void savedRequestIsPreferredToTheCurrentUrl() throws Exception {
        entryPoint.setLoginUrl(LOGIN);
        MockHttpSession session = new MockHttpSession();
        MockHttpServletRequest first = new MockHttpServletRequest("GET", "/first");
        first.setSession(session);
        // Stores the first request in the shared session, where the entry point later finds it.
        new HttpSessionRequestCache().saveRequest(first, new MockHttpServletResponse());
        MockHttpServletRequest current = new MockHttpServletRequest("GET", "/current");
        current.setSession(session);
        // The mock request defaults to http on localhost at port 80, and that default port is not
        // written.
        assertThat(redirect(current)).isEqualTo(LOGIN + "?goto=http%3A%2F%2Flocalhost%2Ffirst");
    }

    @Test
    void relativeLoginUrlIsRefused() {
        assertThatThrownBy(() -> entryPoint.setLoginUrl("/openam/UI/Login")).isInstanceOf(IllegalArgumentException.class);
    }
}
