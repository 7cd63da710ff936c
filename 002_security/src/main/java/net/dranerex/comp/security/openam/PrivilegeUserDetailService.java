/*
 * Turns a verified SSO token into the application principal. It reads the username and granted
 * authorities and lets the parent build an SsoUser. It then creates and stores a matching User
 * entity through UserServiceImpl. It returns a PrivilegedSsoUser that holds the stored login and
 * the authority names as LDAP roles.
 */
package net.dranerex.comp.security.openam;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.dranerex.comp.security.PrivilegedSsoUser;
import net.dranerex.comp.security.domain.User;
import net.dranerex.comp.security.openam.authentication.SsoTokenHolder;
import net.dranerex.comp.security.openam.authentication.SsoTokenUserDetailsService;
import net.dranerex.comp.security.openam.authentication.SsoUser;
import net.dranerex.comp.security.service.UserServiceImpl;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.stereotype.Service;

@Service
public class PrivilegeUserDetailService extends SsoTokenUserDetailsService {

    @Autowired
    private UserServiceImpl userService;

    @Override
    protected UserDetails createUserDetails(
            Authentication authenticationRequest,
            SsoTokenHolder ssoToken,
            Map<String, String> ssoAttributes,
            Map<String, String> userAttributes) {
        String username = ssoAttributes.get(ssoUsernameProperty);
        Collection<? extends GrantedAuthority> grantedAuthorities = getGrantedAuthorities(ssoToken);

        // The cast assumes the parent's createUserDetails returns an SsoUser; any other type
        // raises ClassCastException.
        SsoUser ssoUser = (SsoUser) super.createUserDetails(username, userAttributes, grantedAuthorities);
        User user = userService.create(ssoUser, username);
        // The user is stored on every call. The login returned by store, not the SSO username,
        // becomes the principal's login.
        String login = userService.store(user);
        // Collecting into a set drops duplicate authority names.
        Set<String> ldapRoles = grantedAuthorities.stream().map(x -> x.getAuthority()).collect(Collectors.toSet());

        return new PrivilegedSsoUser(ssoUser, login, ldapRoles);
    }
}
