/*
 * Starts the example on a random port with custom timeouts and with the SSO login and identity
 * URLs pointed at an OpenAmStub server, then drives it with java.net.http requests whose cookies
 * are set by hand. Tokens come straight from the application's own RestSsoClient and travel in the
 * iPlanetDirectoryPro cookie. The cases cover access without a token, the login round trip,
 * storing the user at sign-in, made-up and ended tokens, the admin check and the timeout
 * properties.
 */
package net.dranerex.comp.example;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import net.dranerex.comp.security.dao.IUserDao;
import net.dranerex.comp.security.domain.User;
import net.dranerex.comp.security.openam.rest.RestSsoClient;
import net.dranerex.comp.stubs.OpenAmStub;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The jobs through the example on a real port, against the OpenAM stand-in on a free port.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = { "security.sso.server.socket.timeout=4321", "security.sso.server.connection.timeout=4322" })
class ExampleApplicationTest {

    static OpenAmStub stub;

    @DynamicPropertySource
    static void ssoServer(DynamicPropertyRegistry registry) throws IOException {
        // Started inside this method so that its port exists before the context reads the
        // registered suppliers at startup.
        stub = new OpenAmStub(0);
        registry.add("security.sso.server.login.url", ExampleApplicationTest::loginUrl);
        registry.add("security.sso.server.identity.url", () -> "http://localhost:" + stub.getPort() + "/openam/identity");
    }

    @AfterAll
    static void stopStub() {
        stub.stop();
    }

    static String loginUrl() {
        return "http://localhost:" + stub.getPort() + "/openam/UI/Login";
    }

    @LocalServerPort
    int port;

    @Autowired
    RestSsoClient restSsoClient;

    @Autowired
    IUserDao userDao;

    // This client has no cookie handler and does not follow redirects, so tests see each 302 and
    // pass every cookie themselves.
    private final HttpClient http = HttpClient.newHttpClient();

    private HttpResponse<String> send(HttpRequest.Builder request, String... headers) throws Exception {
        if (headers.length > 0) {
            // Headers come as alternating names and values.
            request.headers(headers);
        }
        return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private HttpResponse<String> get(String path, String... headers) throws Exception {
        return send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + path)), headers);
    }

    private String signIn(String login) {
        // The password is built from the login in the same way for every test user.
        return "iPlanetDirectoryPro=" + restSsoClient.authenticate(login, login + "-secret");
    }

    @Test
    void restApiWithoutTokenIsUnauthorized() throws Exception {
        HttpResponse<String> response = get("/rest/user");
        // REST calls get a 401 plus headers naming the login page and the scheme, not a redirect.
        assertThat(response.statusCode()).isEqualTo(401);
        assertThat(response.headers().firstValue("X-Authenticate")).hasValue(loginUrl());
        assertThat(response.headers().firstValue("X-Authentication")).hasValue("openam");
        // Logout without a token still answers, reporting that nobody is signed in.
        assertThat(get("/rest/userLogout").body()).isEqualTo("Not signed in\n");
    }

    @Test
    void pagesRedirectToTheLoginPageAndBack() throws Exception {
        String asked = "http://localhost:" + port + "/?lang=en";
        HttpResponse<String> response = get("/?lang=en");
        assertThat(response.statusCode()).isEqualTo(302);
        String location = response.headers().firstValue("Location").orElseThrow();
        // The goto value is the whole requested URL, query included, form-encoded in UTF-8.
        assertThat(location).isEqualTo(loginUrl() + "?goto=" + URLEncoder.encode(asked, StandardCharsets.UTF_8));
        // The XMLHttpRequest header turns the page redirect into a 401, as for REST calls.
        assertThat(get("/", "X-Requested-With", "XMLHttpRequest").statusCode()).isEqualTo(401);

        HttpResponse<String> login = send(HttpRequest.newBuilder(URI.create(location))
                .POST(HttpRequest.BodyPublishers.ofString("username=bob&password=bob-secret")),
                "Content-Type", "application/x-www-form-urlencoded");
        // The stub sends the client back to the goto target and sets the token cookie, of which
        // only the name=value part is reused.
        assertThat(login.headers().firstValue("Location")).hasValue(asked);
        String cookie = login.headers().firstValue("Set-Cookie").orElseThrow().split(";")[0];
        HttpResponse<String> page = get("/?lang=en", "Cookie", cookie);
        assertThat(page.body()).isEqualTo("Hello, Bob Baker!\n");
        // Framing is limited to pages of the same origin.
        assertThat(page.headers().firstValue("X-Frame-Options")).hasValue("SAMEORIGIN");
    }

    @Test
    void tokenSignsInAndStoresTheUser() throws Exception {
        String alice = signIn("alice");
        HttpResponse<String> response = get("/rest/user", "Cookie", alice);
        // The JSON must match exactly: field order comes from the controller's LinkedHashMap, and
        // roles appear in the order the stub reports them.
        assertThat(response.body()).isEqualTo("{\"login\":\"alice\",\"ldapRoles\":[\"admins\",\"users\"],\"name\":\"Alice Archer\"}");
        assertThat(get("/", "Cookie", signIn("alice")).body()).isEqualTo("Hello, Alice Archer!\n");

        // Two sign-ins with the same login must leave one row, not two.
        assertThat(userDao.findAll()).filteredOn(user -> user.getLogin().equals("alice")).hasSize(1);
        User stored = userDao.findByLogin("alice");
        assertThat(stored.getFullName()).isEqualTo("Alice Archer");
        assertThat(stored.getEmail()).isEqualTo("alice@example.org");
        assertThat(stored.getPhoneNumber()).isEqualTo("+1 555 0101");
        // The profile fields come from the token's attributes, and createdBy holds the login
        // itself.
        assertThat(stored.getCreatedBy()).isEqualTo("alice");

        // another token on the same session signs the other user in
        String session = response.headers().firstValue("Set-Cookie").orElseThrow().split(";")[0];
        // Both cookies go in one header, separated by '; '.
        assertThat(get("/rest/user", "Cookie", session + "; " + signIn("bob")).body()).contains("\"login\":\"bob\"");
    }

    @Test
    void madeUpTokenIsRefused() throws Exception {
        // An unknown token is treated like no token: 401 for REST, 302 for pages.
        assertThat(get("/rest/user", "Cookie", "iPlanetDirectoryPro=madeup").statusCode()).isEqualTo(401);
        assertThat(get("/", "Cookie", "iPlanetDirectoryPro=madeup").statusCode()).isEqualTo(302);
    }

    @Test
    void logoutEndsTheToken() throws Exception {
        String alice = signIn("alice");
        assertThat(get("/rest/userLogout", "Cookie", alice).body()).isEqualTo("Signed out\n");
        // Drops the cookie name so the bare token can be checked at the server.
        assertThat(restSsoClient.isTokenValid(alice.substring(alice.indexOf('=') + 1))).isFalse();
        assertThat(get("/rest/user", "Cookie", alice).statusCode()).isEqualTo(401);
    }

    @Test
    void adminEndpointIsForAdminsOnly() throws Exception {
        assertThat(get("/rest/admin", "Cookie", signIn("alice")).statusCode()).isEqualTo(200);
        // A signed-in user without the admins group gets a 403, not a redirect to login.
        assertThat(get("/rest/admin", "Cookie", signIn("bob")).statusCode()).isEqualTo(403);
    }

    @Test
    void clientUsesTheConfiguredTimeouts() {
        // Private fields are read by name, so renaming requestProcessor or its timeout fields
        // breaks this test at runtime.
        Object processor = ReflectionTestUtils.getField(restSsoClient, "requestProcessor");
        assertThat(ReflectionTestUtils.getField(processor, "socketTimeout")).isEqualTo(4321);
        assertThat(ReflectionTestUtils.getField(processor, "connectionTimeout")).isEqualTo(4322);
    }
}
