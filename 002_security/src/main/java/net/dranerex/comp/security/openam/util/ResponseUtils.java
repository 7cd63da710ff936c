/*
 * Sends 401 responses marked with an authentication header, and can also add a header carrying the
 * SSO login URL.
 */
package net.dranerex.comp.security.openam.util;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

public class ResponseUtils {

    public static void unauthorized(final HttpServletResponse response) throws IOException {
        response.setHeader("X-Authentication", "openam");
        response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Authentication required");
    }


    public static void unauthorized(final HttpServletResponse response, final String ssoServerLoginUrl) throws IOException {
        // The login URL header is set first, then the shared method adds the other header and
        // sends the error.
        response.setHeader("X-Authenticate", ssoServerLoginUrl);
        unauthorized(response);
    }

}
