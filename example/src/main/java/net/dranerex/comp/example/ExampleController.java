/*
 * Endpoints that show the signed-in SSO user: a greeting, a JSON view of login, roles and name, an
 * admin-only text, and logout. The principal arrives as PrivilegedSsoUser, and the display name is
 * looked up by login through UserServiceImpl. Logout ends the server token first, then the HTTP
 * session, then this thread's security context.
 */
package net.dranerex.comp.example;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import net.dranerex.comp.security.PrivilegedSsoUser;
import net.dranerex.comp.security.openam.authentication.SsoTokenHolder;
import net.dranerex.comp.security.service.UserServiceImpl;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class ExampleController {

    @Autowired
    UserServiceImpl userService;

    @GetMapping("/")
    public String hello(@AuthenticationPrincipal PrivilegedSsoUser user) {
        return "Hello, " + userService.getUserFirstAndLastName(user.getLogin()) + "!\n";
    }

    @GetMapping("/rest/user")
    public Map<String, Object> user(@AuthenticationPrincipal PrivilegedSsoUser user) {
        // LinkedHashMap keeps insertion order, so the JSON lists login, ldapRoles and name in that
        // order.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("login", user.getLogin());
        body.put("ldapRoles", user.getLdapRoles());
        body.put("name", userService.getUserFirstAndLastName(user.getLogin()));
        return body;
    }

    /**
     * The expression is checked against the principal before the method runs; without the 'admins'
     * group the call is refused.
     */
    @PreAuthorize("principal.ldapRoles.contains('admins')")
    @GetMapping("/rest/admin")
    public String admin() {
        return "Admins only\n";
    }

    /**
     * Ends the SSO token at the server and the HTTP session; just answers when nobody is signed in.
     */
    @RequestMapping("/rest/userLogout")
    public String logout(Authentication authentication, HttpServletRequest request) {
        // Short-circuits: destroy runs only when the credentials are an SsoTokenHolder, and its
        // result picks the reply.
        boolean ended = authentication != null && authentication.getCredentials() instanceof SsoTokenHolder
                && ((SsoTokenHolder) authentication.getCredentials()).destroy();
        // Passing false avoids creating a session only to invalidate it.
        HttpSession session = request.getSession(false);
        if (session != null) {
            session.invalidate();
        }
        SecurityContextHolder.clearContext();
        return ended ? "Signed out\n" : "Not signed in\n";
    }
}
