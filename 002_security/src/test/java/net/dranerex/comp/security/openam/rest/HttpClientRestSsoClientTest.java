/*
 * Tests the HTTP client of the SSO REST identity services in two ways: against an OpenAmStub
 * server shared by the whole class, and through its response handlers on hand-built responses. The
 * client helper applies the identity URL and the choice between POST and GET before
 * afterPropertiesSet, matching the order Spring uses. The cases cover the cycle of sign-in,
 * validation, attributes and sign-out, which failures turn into which Spring Security exceptions,
 * and how response bodies are parsed or refused.
 */
package net.dranerex.comp.security.openam.rest;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.entry;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import net.dranerex.comp.security.openam.rest.HttpClientRestSsoClient.AttributesResponseHandler;
import net.dranerex.comp.security.openam.rest.HttpClientRestSsoClient.AuthenticateResponseHandler;
import net.dranerex.comp.stubs.OpenAmStub;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpResponseException;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.authentication.BadCredentialsException;

class HttpClientRestSsoClientTest {

    static OpenAmStub stub;

    @BeforeAll
    static void startStub() throws IOException {
        // Started with 0 and asked for its port afterwards, so no test hard-codes a port.
        stub = new OpenAmStub(0);
    }

    @AfterAll
    static void stopStub() {
        stub.stop();
    }

    /** Set up as SecurityConfig.restSsoClient() and Spring do it. */
    private static RestSsoClient client(int port, boolean post) throws Exception {
        HttpClientRestSsoClient client = new HttpClientRestSsoClient();
        client.setIdentityServicesRestUrl(URI.create("http://localhost:" + port + "/openam/identity"));
        client.setAuthenticateWithPost(post);
        client.afterPropertiesSet();
        return client;
    }

    @Test
    void signsInReadsAttributesAndSignsOut() throws Exception {
        RestSsoClient client = client(stub.getPort(), true);
        String token = client.authenticate("alice", "alice-secret");
        assertThat(client.isTokenValid(token)).isTrue();
        SsoUserDetails details = client.attributes(token);
        // The check is order-sensitive: roles must come back in the order the server listed them.
        assertThat(details.getRoles()).containsExactly("admins", "users");
        assertThat(details.getAttributes()).contains(entry("uid", "alice"), entry("givenname", "Alice"),
                entry("mail", "alice@example.org"));
        client.logout(token);
        // An ended token reads as invalid rather than raising an error.
        assertThat(client.isTokenValid(token)).isFalse();
    }

    @Test
    void failuresBecomeSecurityExceptions() throws Exception {
        // The same checks, with the requests sent in their GET form.
        RestSsoClient getClient = client(stub.getPort(), false);
        assertThat(getClient.isTokenValid(getClient.authenticate("bob", "bob-secret"))).isTrue();
        // Exactly BadCredentialsException, not a subclass, so a wrong password stays distinct from
        // a server fault.
        assertThatThrownBy(() -> getClient.authenticate("bob", "wrong")).isExactlyInstanceOf(BadCredentialsException.class);
        assertThat(getClient.isTokenValid("unknown")).isFalse();

        int closedPort;
        // Binding port 0 and closing the socket at once yields a port on which, most likely,
        // nothing is listening.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        RestSsoClient unreachable = client(closedPort, true);
        // An unreachable server becomes AuthenticationServiceException, unlike the bad-credentials
        // case above.
        assertThatThrownBy(() -> unreachable.authenticate("bob", "bob-secret"))
                .isExactlyInstanceOf(AuthenticationServiceException.class);
    }

    private static HttpResponse response(int status, String body) {
        BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, status, "Reason");
        response.setEntity(new StringEntity(body, StandardCharsets.UTF_8));
        return response;
    }

    @Test
    void parsesResponsesAndRejectsBadOnes() throws IOException {
        // One name line is followed by two value lines; only the first value survives, through
        // SsoUserDetails.
        SsoUserDetails details = new AttributesResponseHandler().handleResponse(response(200,
                "userdetails.attribute.name=mail\nuserdetails.attribute.value=a@x.org\nuserdetails.attribute.value=b@x.org\n"));
        assertThat(details.getAttributes()).containsExactly(entry("mail", "a@x.org"));

        // A role line of this shape is refused, and the role name appears in the message.
        assertThatThrownBy(() -> new AttributesResponseHandler().handleResponse(response(200, "userdetails.role=id=admins\n")))
                .isInstanceOf(ResponseHandlingException.class).hasMessageContaining("admins");
        // A successful status whose body carries no token is still an error.
        assertThatThrownBy(() -> new AuthenticateResponseHandler().handleResponse(response(200, "no token\n")))
                .isInstanceOf(ResponseHandlingException.class);
        // A 500 raises HttpResponseException quoting the response body.
        assertThatThrownBy(() -> new AuthenticateResponseHandler().handleResponse(response(500, "server down")))
                .isInstanceOf(HttpResponseException.class).hasMessageContaining("server down");
    }
}
