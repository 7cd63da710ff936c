/*
 * Unit tests for turning a pre-authenticated SSO token into Spring Security user details, with
 * SsoTokenHolder as a Mockito mock so no server is contacted. The load helper always calls
 * afterPropertiesSet before loadUserDetails, the order Spring itself uses, and passes the same
 * token as both principal and credentials. The tests cover the attribute mapping of the plain
 * service, the static chainMaps join, and the privileged service that saves the user through
 * UserServiceImpl.
 */
package net.dranerex.comp.security.openam.authentication;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.entry;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.util.List;
import java.util.Map;

import net.dranerex.comp.security.PrivilegedSsoUser;
import net.dranerex.comp.security.domain.User;
import net.dranerex.comp.security.openam.PrivilegeUserDetailService;
import net.dranerex.comp.security.service.UserServiceImpl;

import org.junit.jupiter.api.Test;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.web.authentication.preauth.PreAuthenticatedAuthenticationToken;
import org.springframework.test.util.ReflectionTestUtils;

class SsoTokenUserDetailsServiceTest {

    private final SsoTokenHolder token = mock(SsoTokenHolder.class);

    private UserDetails load(SsoTokenUserDetailsService service) {
        service.afterPropertiesSet();
        return service.loadUserDetails(new PreAuthenticatedAuthenticationToken(token, token));
    }

    @Test
    void mapsAttributesAndKeepsGroupNames() {
        when(token.getGroups()).thenReturn(List.of("admins"));
        when(token.getProperty("uid")).thenReturn("alice");
        when(token.getProperty("Mail")).thenReturn("alice@example.org");
        SsoTokenUserDetailsService service = new SsoTokenUserDetailsService();
        // Keys name the attributes the user details expose and values name the token properties
        // that are read, so "eMail" comes from "Mail".
        service.setUserDetailsSsoAttributesMapping(Map.of("login", "uid", "eMail", "Mail"));

        SsoUser user = (SsoUser) load(service);
        assertThat(user.getUsername()).isEqualTo("alice");
        // The group name becomes the authority unchanged, with no prefix added.
        assertThat(AuthorityUtils.authorityListToSet(user.getAuthorities())).containsExactly("admins");
        assertThat(user.getAttributes()).containsOnly(entry("login", "alice"), entry("eMail", "alice@example.org"));
        assertThat(user.getAttribute("eMail")).isEqualTo("alice@example.org");
    }

    @Test
    void chainMapsJoinsCaseInsensitivelyAndDropsUnmatched() {
        // The two maps are joined through the middle value, ignoring case: "Mail" meets the key
        // "mail", which gives email its value, while "tel" finds nothing and phone is dropped.
        assertThat(SsoTokenUserDetailsService.chainMaps(Map.of("email", "Mail", "phone", "tel"), Map.of("mail", "a@x.org")))
                .containsOnly(entry("email", "a@x.org"));
    }

    @Test
    void privilegedUserIsStoredAndHasEachGroupOnce() {
        // The repeated group must collapse to a single entry, as the last assertion checks.
        when(token.getGroups()).thenReturn(List.of("admins", "users", "admins"));
        when(token.getAllProperties()).thenReturn(Map.of("uid", "alice"));
        UserServiceImpl userService = mock(UserServiceImpl.class);
        User record = new User();
        when(userService.create(any(), eq("alice"))).thenReturn(record);
        when(userService.store(record)).thenReturn("alice");
        PrivilegeUserDetailService service = new PrivilegeUserDetailService();
        // The field is set by name through reflection, so renaming it makes this test fail at
        // runtime, not at compile time.
        ReflectionTestUtils.setField(service, "userService", userService);

        PrivilegedSsoUser user = (PrivilegedSsoUser) load(service);
        assertThat(user.getLogin()).isEqualTo("alice");
        assertThat(user.getLdapRoles()).containsExactlyInAnyOrder("admins", "users");
    }
}
