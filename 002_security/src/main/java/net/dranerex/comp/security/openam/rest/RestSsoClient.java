package net.dranerex.comp.security.openam.rest;

/**
 * Simple interface of a client that calls SSO identity services.
 */
public interface RestSsoClient {
    /**
     * Authenticates in SSO and returns the session identifier
     * 
     * @param username
     * @param password
     * @return the SSO session id
     */
    String authenticate(String username, String password);

    /**
     * Obtains the attributes for the given session
     * 
     * @param tokenId
     */
    SsoUserDetails attributes(String tokenId);

    /**
     * Logs out the session
     * 
     * @param tokenId
     */
    void logout(String tokenId);

    /**
     * Verifies whether a token is still valid
     * 
     * @param token
     */
    boolean isTokenValid(String token);
}
