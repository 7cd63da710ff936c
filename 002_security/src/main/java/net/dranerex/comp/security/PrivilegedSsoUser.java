/*
 * Builds an SSO user that copies the username, password, account status flags and attributes of a
 * given SsoUser. It adds a stored login and a collection of LDAP role names next to them.
 */
package net.dranerex.comp.security;

import java.util.ArrayList;
import java.util.Collection;

import net.dranerex.comp.security.openam.authentication.SsoUser;

public class PrivilegedSsoUser extends SsoUser {
    private final String login;
    private final Collection<String> ldapRoles;

    public PrivilegedSsoUser(SsoUser ssoUser, String login, Collection<String> ldapRoles) {
        // An empty authority list is passed, so the source user's authorities do not reach this
        // object. Role names are kept only in ldapRoles.
        super(ssoUser.getUsername(),
                ssoUser.getPassword(),
                ssoUser.isEnabled(),
                ssoUser.isAccountNonExpired(),
                ssoUser.isCredentialsNonExpired(),
                ssoUser.isAccountNonLocked(),
                ssoUser.getAttributes(),
                new ArrayList<>()
        );
        this.login = login;
        this.ldapRoles = ldapRoles;
    }

    public String getLogin() {
        return login;
    }

    public Collection<String> getLdapRoles() {
        return ldapRoles;
    }
}
