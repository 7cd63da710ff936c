/*
 * Wraps one SSO token id and asks a REST SSO client for its holder's roles, attributes, validity
 * and logout. Roles and attributes are fetched once, on first use, and then kept. A successful
 * validity check is remembered for a set period, so calls within that window skip the remote call.
 * Equality and hash code depend only on the token id, and the cached details and validation
 * timestamp are both guarded by the instance monitor.
 */
package net.dranerex.comp.security.openam.rest;

import java.util.Collection;
import java.util.Map;

import net.dranerex.comp.security.openam.authentication.SsoTokenHolder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.AuthenticationException;
import org.springframework.util.Assert;

public class RestSsoTokenHolder implements SsoTokenHolder {

    private static final Logger LOG = LoggerFactory.getLogger(RestSsoTokenHolder.class);

    private final String tokenId;
    private final RestSsoClient restSsoClient;
    private final long tokenValidationPeriod;
    /**
     * Filled on first access by getSsoUserDetails and then kept for the life of this holder; it is
     * never refreshed.
     */
    private SsoUserDetails ssoUserDetails;
    /**
     * -1 means no validity check has succeeded yet, so the first isValid call always goes to the
     * client.
     */
    private long lastSuccessfulValidationTimestamp = -1;


    public RestSsoTokenHolder(final RestSsoClient restSsoClient, final String tokenId, final long tokenValidationPeriod) {
        Assert.notNull(tokenId, "Token ID must not be null");
        Assert.notNull(restSsoClient, "REST SSO client must not be null");

        this.restSsoClient = restSsoClient;
        this.tokenId = tokenId;
        this.tokenValidationPeriod = tokenValidationPeriod;
    }


    private SsoUserDetails getSsoUserDetails() {
        synchronized (this) {
            // Doing the check and the fetch under the lock means concurrent first callers trigger
            // one remote call; if the client returns null, the next call tries again.
            if (ssoUserDetails == null) {
                ssoUserDetails = restSsoClient.attributes(tokenId);
            }
            return ssoUserDetails;
        }
    }


    @Override
    public String getTokenId() {
        return tokenId;
    }


    @Override
    public Collection<String> getGroups() {
        return getSsoUserDetails().getRoles();
    }


    @Override
    public String getProperty(final String attribute) {
        final String value = getSsoUserDetails().getAttributes().get(attribute);
        // A missing attribute is logged and returned as null rather than raising an error.
        if (value == null) {
            LOG.debug("Cannot find attribute " + attribute);
        }
        return value;
    }


    @Override
    public Map<String, String> getAllProperties() {
        return getSsoUserDetails().getAttributes();
    }


    @Override
    public boolean destroy() {
        // Only an AuthenticationException is turned into a false result; any other exception from
        // logout propagates.
        try {
            restSsoClient.logout(tokenId);
            return true;
        } catch (final AuthenticationException e) {
            LOG.info("Failed attempt to logout", e);
            return false;
        }
    }


    @Override
    public boolean isValid() {
        final long currentTime = System.currentTimeMillis();
        synchronized (this) {
            // Example: with a period of 900000 ms, a last success at 1000000 and a call at
            // 1500000, 1500000-900000=600000 and 1000000>=600000, so the cached true is returned.
            // A negative period sends every call to the client.
            if (tokenValidationPeriod >= 0 && lastSuccessfulValidationTimestamp >= currentTime - tokenValidationPeriod) {
                return true;
            } else {
                final boolean valid = restSsoClient.isTokenValid(tokenId);
                // A failed check leaves the timestamp unchanged, so an invalid token is checked
                // remotely on every call.
                if (valid) {
                    lastSuccessfulValidationTimestamp = currentTime;
                }
                return valid;
            }
        }
    }


    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        // Comparing classes exactly means a subclass instance never equals a RestSsoTokenHolder
        // with the same token id.
        if (o == null || getClass() != o.getClass()) return false;

        final RestSsoTokenHolder that = (RestSsoTokenHolder) o;
        return tokenId.equals(that.tokenId);
    }


    @Override
    public int hashCode() {
        return tokenId.hashCode();
    }
}
