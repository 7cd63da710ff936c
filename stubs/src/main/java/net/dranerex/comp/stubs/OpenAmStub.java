/*
 * Serves the identity REST calls and a login page over HTTP on the loopback address, checking
 * users against openam-users.properties, which is loaded once at start. signIn issues random
 * tokens into one concurrent map that authenticate, attributes, isTokenValid and logout all share,
 * so a token from either sign-in route works with every call until logout removes it.
 */
package net.dranerex.comp.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the OpenAM sign-in server, for tries and tests only: no part of the library. It
 * serves the identity REST calls that HttpClientRestSsoClient makes and a login page that sets the
 * SSO cookie, for the users in openam-users.properties, on the loopback address under /openam.
 * Start: java -jar stubs/target/openam-stub.jar 8090
 */
public class OpenAmStub {

    private static final String[] ATTRIBUTES = { "cn", "givenname", "sn", "mail", "telephonenumber" };

    private final Properties users = new Properties();
    /** Live tokens and the login each was issued to. */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;

    /** Starts the stand-in; port 0 takes a free one. */
    public OpenAmStub(int port) throws IOException {
        try (InputStream in = OpenAmStub.class.getResourceAsStream("/openam-users.properties")) {
            users.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/openam/identity/authenticate", this::authenticate);
        server.createContext("/openam/identity/attributes", this::attributes);
        server.createContext("/openam/identity/isTokenValid", this::isTokenValid);
        server.createContext("/openam/identity/logout", this::logout);
        server.createContext("/openam/UI/Login", this::login);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        OpenAmStub stub = new OpenAmStub(Integer.parseInt(args[0]));
        System.out.println("OpenAM stand-in on http://localhost:" + stub.getPort() + "/openam");
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void authenticate(HttpExchange exchange) throws IOException {
        String token = signIn(params(exchange));
        if (token == null) {
            send(exchange, 401, "text/plain", "exception.name=InvalidPassword\n");
        } else {
            send(exchange, 200, "text/plain", "token.id=" + token + "\n");
        }
    }

    private void attributes(HttpExchange exchange) throws IOException {
        String token = params(exchange).get("subjectid");
        String login = token == null ? null : tokens.get(token);
        if (login == null) {
            send(exchange, 401, "text/plain", "exception.name=TokenExpired\n");
            return;
        }
        String[] user = users.getProperty(login).split(";");
        StringBuilder body = new StringBuilder("userdetails.token.id=" + token + "\n");
        for (String group : user[1].split(",")) {
            // Every group is reported under one fixed base DN, whereas OpenAM reports the DNs its
            // own identity store holds.
            body.append("userdetails.role=id=").append(group).append(",ou=group,dc=example,dc=org\n");
        }
        body.append("userdetails.attribute.name=uid\nuserdetails.attribute.value=").append(login).append('\n');
        for (int i = 0; i < ATTRIBUTES.length; i++) {
            body.append("userdetails.attribute.name=").append(ATTRIBUTES[i]).append('\n');
            body.append("userdetails.attribute.value=").append(user[i + 2]).append('\n');
        }
        send(exchange, 200, "text/plain; charset=UTF-8", body.toString());
    }

    private void isTokenValid(HttpExchange exchange) throws IOException {
        String token = params(exchange).get("tokenid");
        if (token != null && tokens.containsKey(token)) {
            send(exchange, 200, "text/plain", "boolean=true\n");
        } else {
            send(exchange, 401, "text/plain", "exception.name=TokenExpired\n");
        }
    }

    private void logout(HttpExchange exchange) throws IOException {
        String token = params(exchange).get("subjectid");
        if (token != null && tokens.remove(token) != null) {
            send(exchange, 200, "text/plain", "logout=true\n");
        } else {
            send(exchange, 401, "text/plain", "exception.name=TokenExpired\n");
        }
    }

    /** GET shows the form; POST signs in, sets the SSO cookie and returns to "goto". */
    private void login(HttpExchange exchange) throws IOException {
        Map<String, String> params = params(exchange);
        String back = params.getOrDefault("goto", "");
        boolean post = "POST".equals(exchange.getRequestMethod());
        String token = post ? signIn(params) : null;
        if (token != null && !back.isEmpty()) {
            exchange.getResponseHeaders().add("Set-Cookie", "iPlanetDirectoryPro=" + token + "; Path=/");
            exchange.getResponseHeaders().add("Location", back);
            send(exchange, 302, "text/plain", "Signed in\n");
            return;
        }
        String message = token != null ? "<p>Signed in.</p>"
                : post ? "<p>Wrong user name or password.</p>" : "";
        send(exchange, 200, "text/html; charset=UTF-8", "<html><body><h1>Sign in</h1>" + message
                + "<form method=\"post\"><input type=\"hidden\" name=\"goto\" value=\"" + escape(back) + "\">"
                + "<p>User <input name=\"username\"></p><p>Password <input type=\"password\" name=\"password\"></p>"
                + "<p><button>Sign in</button></p></form></body></html>");
    }

    /** Returns a new token when the user's password is right, else null. */
    private String signIn(Map<String, String> params) {
        String login = params.get("username");
        String user = login == null ? null : users.getProperty(login);
        if (user == null || !user.split(";")[0].equals(params.get("password"))) {
            return null;
        }
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        // Like real SSO tokens, these carry characters that must be encoded in a URL.
        String token = Base64.getEncoder().encodeToString(bytes) + "*";
        tokens.put(token, login);
        return token;
    }

    /** Query parameters, and those of a form body. */
    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> params = new HashMap<>();
        for (String pair : ((query == null ? "" : query) + "&" + body).split("&")) {
            int separator = pair.indexOf('=');
            if (separator > 0) {
                params.put(URLDecoder.decode(pair.substring(0, separator), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(separator + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
