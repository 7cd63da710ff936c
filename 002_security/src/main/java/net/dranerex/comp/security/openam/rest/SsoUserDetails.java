/*
 * Flattens an SSO server's answer into a copied role list and one string per attribute.
 */
package net.dranerex.comp.security.openam.rest;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Roles and attributes of an SSO session. A multi-valued attribute keeps its first value; one
 * without values is left out.
 */
public class SsoUserDetails implements Serializable {

    private final List<String> roles;
    private final Map<String, String> attributes = new HashMap<String, String>();

    public SsoUserDetails(List<String> roles, Map<String, List<String>> attributes) {
        // Copied, so later changes to the caller's list are not seen here.
        this.roles = new ArrayList<String>(roles);
        for (Map.Entry<String, List<String>> attribute : attributes.entrySet()) {
            // The first value wins: {mail: [a, b], tel: []} becomes {mail: a}.
            if (!attribute.getValue().isEmpty()) {
                this.attributes.put(attribute.getKey(), attribute.getValue().get(0));
            }
        }
    }

    public List<String> getRoles() {
        return roles;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }
}
