package net.dranerex.comp.security.config;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.dranerex.comp.security.openam.util.ResponseUtils;
import net.dranerex.comp.security.openam.web.RestOpenAmSpringFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.AuthenticationEntryPoint;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;

@Order(value = 10)
@Configuration
public class RestSsoSecurityConfig extends WebSecurityConfigurerAdapter {

    private static final Logger log = LoggerFactory.getLogger(RestSsoSecurityConfig.class);

    @Value("${security.sso.server.login.url}")
    protected String ssoServerLoginUrl;

    /**
     * This resolves to the openAmSecurityFilter bean defined in SecurityConfig, the same instance
     * that is also added to the web chain.
     */
    @Autowired
    @Qualifier("openAmSecurityFilter")
    RestOpenAmSpringFilter restOpenAmSpringFilter;

    /**
     * antMatcher applies to the whole chain wherever it appears in the builder. Inside
     * authorizeRequests, the /rest/userLogout permitAll rule is listed before
     * anyRequest().authenticated(), so it matches first and logout proceeds without
     * authentication.
     */
    @Override
    protected void configure(HttpSecurity http) throws Exception {
        // @formatter:off
        http
            .csrf().disable()
            .authorizeRequests()
                .antMatchers("/rest/userLogout")
                .permitAll()
            .and()
            .addFilterBefore(restOpenAmSpringFilter, UsernamePasswordAuthenticationFilter.class)
            .exceptionHandling()
                .authenticationEntryPoint(new AuthenticationEntryPoint() {
                    public void commence(HttpServletRequest request, HttpServletResponse response,
                                         AuthenticationException authException)
                            throws IOException, ServletException {
                        if (log.isDebugEnabled())
                            log.debug("Authentication required.");
                        // Hands the unauthorized reply to ResponseUtils along with the configured
                        // SSO login URL.
                        ResponseUtils.unauthorized(response, ssoServerLoginUrl);
                    }
                })
            .and()
            .antMatcher("/rest/**")
                .authorizeRequests()
                    .anyRequest()
                .authenticated();
        // @formatter:on
    }
}
