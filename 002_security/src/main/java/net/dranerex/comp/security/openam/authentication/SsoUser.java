/*
 * Spring Security user that carries a copy of SSO attributes alongside the username, password,
 * account flags and authorities passed to User. Attributes are read through an unmodifiable view
 * or by name, with a lowercase fallback.
 */
package net.dranerex.comp.security.openam.authentication;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.User;
import org.springframework.util.Assert;

public class SsoUser extends User {

    private static final long serialVersionUID = 200902021721L;

    protected final Map<String, String> attributes;
    @SuppressWarnings("unused")
    private String encodedPassword;

    public SsoUser(String username, String password, boolean enabled, boolean accountNonExpired,
            boolean credentialsNonExpired,
            boolean accountNonLocked, Map<String, String> attributes,
            Collection<? extends GrantedAuthority> grantedAuthorities) {
        super(username, password, enabled, accountNonExpired, credentialsNonExpired, accountNonLocked,
                grantedAuthorities);
        // A null attribute map is rejected, and copying it means later changes to the caller's map
        // do not reach this user.
        Assert.notNull(attributes);
        this.attributes = new HashMap<String, String>(attributes);
    }

    public Map<String, String> getAttributes() {
        // Callers get a read-only view, so the copy stays fixed after construction.
        return Collections.unmodifiableMap(attributes);
    }

    public String getAttribute(String attributeName) {
        // The name as given is looked up first, then lowercased; a null name looks up the null key.
        String value = attributes.get(attributeName);
        return value != null || attributeName == null ? value : attributes.get(attributeName.toLowerCase());
    }
}
