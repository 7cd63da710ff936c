/*
 * Defines the beans shared by both security chains. A pre-authentication manager has one provider
 * that loads users through PrivilegeUserDetailService. A REST client for the SSO identity service
 * is built from URL and timeout properties, and the OpenAM filter combines the manager, the client
 * and a web details source. Method-level @PreAuthorize and @PostAuthorize annotations are also
 * enabled.
 */
package net.dranerex.comp.security.config;

import java.net.MalformedURLException;
import java.net.URI;
import java.util.Arrays;

import net.dranerex.comp.security.openam.PrivilegeUserDetailService;
import net.dranerex.comp.security.openam.rest.HttpClientRestSsoClient;
import net.dranerex.comp.security.openam.rest.RestSsoClient;
import net.dranerex.comp.security.openam.web.RestOpenAmSpringFilter;
import net.dranerex.comp.security.service.UserServiceImpl;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.authentication.ProviderManager;
import org.springframework.security.config.annotation.method.configuration.EnableGlobalMethodSecurity;
import org.springframework.security.core.userdetails.AuthenticationUserDetailsService;
import org.springframework.security.web.authentication.WebAuthenticationDetailsSource;
import org.springframework.security.web.authentication.preauth.PreAuthenticatedAuthenticationProvider;

@Configuration
@EnableGlobalMethodSecurity(prePostEnabled = true)
public class SecurityConfig {

    @Value("${security.realmName}")
    protected String realmName;

    @Value("${security.sso.server.login.url}")
    protected String ssoServerLoginUrl;

    @Value("${security.sso.server.identity.url}")
    protected String ssoServerIdentityUrl;

    @Value("${security.sso.server.socket.timeout}")
    protected int socketTimeout;

    @Value("${security.sso.server.connection.timeout}")
    protected int connectionTimeout;

    /**
     * Both WebSecurityConfigurerAdapter classes request this bean by the qualifier
     * openAmSecurityFilter, so one filter instance serves the REST and web chains.
     */
    @Bean
    public RestOpenAmSpringFilter openAmSecurityFilter(
            ProviderManager openAmAuthenticationManager,
            RestSsoClient restSsoClient,
            WebAuthenticationDetailsSource authenticationDetailsSource) throws MalformedURLException {

        RestOpenAmSpringFilter filter = new RestOpenAmSpringFilter();
        filter.setAuthenticationManager(openAmAuthenticationManager);
        filter.setRestSsoClient(restSsoClient);
        filter.setAuthenticationDetailsSource(authenticationDetailsSource);
        return filter;
    }

    /**
     * Its single provider treats the request as already authenticated by SSO and only asks the
     * user details service to build the principal.
     */
    @Bean(name = "openAmAuthenticationManager")
    public ProviderManager openAmAuthenticationManager(AuthenticationUserDetailsService authenticationUserDetailsService) {
        PreAuthenticatedAuthenticationProvider provider = new PreAuthenticatedAuthenticationProvider();
        provider.setPreAuthenticatedUserDetailsService(authenticationUserDetailsService);
        // The provider is created here rather than as a bean, so Spring does not call
        // afterPropertiesSet on it. Calling it checks that the user details service was set and
        // fails at startup if it was not.
        provider.afterPropertiesSet();

        return new ProviderManager(Arrays.asList(provider));
    }
    
    @Bean
    public WebAuthenticationDetailsSource authenticationDetailsSource() {
        return new WebAuthenticationDetailsSource();
    }

    @Bean
    public RestSsoClient restSsoClient() throws MalformedURLException {
        HttpClientRestSsoClient client = new HttpClientRestSsoClient();
        // URI.create throws IllegalArgumentException when the identity URL property is not a valid
        // URI, which aborts context startup.
        client.setIdentityServicesRestUrl(URI.create(ssoServerIdentityUrl));
        client.setConnectionTimeout(connectionTimeout);
        client.setSocketTimeout(socketTimeout);
        return client;
    }

    /**
     * PrivilegeUserDetailService receives this by type and uses it to build and store the User
     * entity each time it creates user details.
     */
    @Bean
    public UserServiceImpl userService() {
        return new UserServiceImpl();
    }

    @Bean
    public AuthenticationUserDetailsService authenticationUserDetailsService() {
        return new PrivilegeUserDetailService();
    }
}
