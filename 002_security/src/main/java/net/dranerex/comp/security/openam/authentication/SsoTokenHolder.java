/*
 * Contract for an SSO session token: its id, group names, one or all properties, a validity check
 * and destruction, kept serializable.
 */
package net.dranerex.comp.security.openam.authentication;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;

public interface SsoTokenHolder extends Serializable {

    String getTokenId();

    Collection<String> getGroups();

    String getProperty(String name);

    Map<String, String> getAllProperties();

    boolean destroy();

    boolean isValid();
}
