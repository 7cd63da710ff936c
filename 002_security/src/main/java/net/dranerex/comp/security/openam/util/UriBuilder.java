/*
 * Holds the URI's components as separate fields, lets callers replace or extend them, and
 * reassembles them in toString, which toURI then reparses. Path, query and fragment are read in
 * their raw, already-encoded form, so writing them back does not encode them twice. Query
 * parameters accumulate as name=value pairs joined by '&', in the order the given map iterates.
 */
package net.dranerex.comp.security.openam.util;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Builds a URI part by part; query parameters are URL-encoded as they are added, the other parts
 * are kept as given.
 */
public class UriBuilder {

    private String scheme;
    private String host;
    private int port;
    private String path;
    private String query;
    private String fragment;

    public UriBuilder(final URI uri) {
        scheme = uri.getScheme();
        host = uri.getHost();
        // This is -1 when the URI names no port, which toString takes as leave the port out.
        port = uri.getPort();
        path = uri.getRawPath();
        query = uri.getRawQuery();
        fragment = uri.getRawFragment();
    }

    public UriBuilder(final String uri) throws URISyntaxException {
        this(new URI(uri));
    }

    public UriBuilder setScheme(final String scheme) {
        this.scheme = scheme;
        return this;
    }

    public UriBuilder setHost(final String host) {
        this.host = host;
        return this;
    }

    public UriBuilder setPort(final int port) {
        this.port = port;
        return this;
    }

    /**
     * An absolute path replaces the current one; a relative one is resolved against it, so
     * ".../identity/" and "authenticate" give ".../identity/authenticate".
     */
    public UriBuilder setPath(final String path) {
        if (path.startsWith("/") || this.path == null) {
            this.path = path;
        } else {
            // Keeps everything up to and including the last slash: "/a/b" with "c" gives "/a/c".
            this.path = this.path.substring(0, this.path.lastIndexOf('/') + 1) + path;
        }
        return this;
    }

    /**
     * Replaces the whole query with the given parameters.
     */
    public UriBuilder setQuery(final Map<?, ?> params) {
        // Cleared first, so an empty map leaves no query at all and toString writes no '?'.
        query = null;
        return addQueryParams(params);
    }

    public UriBuilder addQueryParam(final String name, final Object value) {
        final String param = encode(name) + "=" + encode(value);
        // An empty existing query counts as none, so no leading '&' is written.
        query = query == null || query.isEmpty() ? param : query + "&" + param;
        return this;
    }

    public UriBuilder addQueryParams(final Map<?, ?> params) {
        for (final Map.Entry<?, ?> param : params.entrySet()) {
            addQueryParam(String.valueOf(param.getKey()), param.getValue());
        }
        return this;
    }

    public URI toURI() throws URISyntaxException {
        return new URI(toString());
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        if (scheme != null) sb.append(scheme).append(':');
        if (host != null) sb.append("//").append(host);
        // Any port from 0 up is written; only the -1 default is omitted.
        if (port >= 0) sb.append(':').append(port);
        if (path != null) sb.append(path);
        if (query != null) sb.append('?').append(query);
        if (fragment != null) sb.append('#').append(fragment);
        return sb.toString();
    }

    private static String encode(final Object value) {
        // Form encoding turns spaces into '+' and escapes '&', '=' and '/', so a value cannot
        // split the query; a null becomes the text "null".
        return URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8);
    }
}
