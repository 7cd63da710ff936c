/*
 * Configures the catch-all web security chain: every request not taken by the REST chain must be
 * authenticated through the shared OpenAM filter. Anonymous access and form login are off. When
 * authentication is missing, the OpenAmFilterEntryPoint built here, pointed at the SSO login URL,
 * handles the response.
 */
package net.dranerex.comp.security.config;

import java.net.URISyntaxException;

import net.dranerex.comp.security.openam.web.OpenAmFilterEntryPoint;
import net.dranerex.comp.security.openam.web.RestOpenAmSpringFilter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;
import org.springframework.security.web.header.writers.frameoptions.XFrameOptionsHeaderWriter;

@Order(value = 20)
@Configuration
public class WebSsoSecurityConfig extends WebSecurityConfigurerAdapter {

    @Value("${security.sso.server.login.url}")
    protected String ssoServerLoginUrl;

    @Autowired
    @Qualifier("openAmSecurityFilter")
    RestOpenAmSpringFilter restOpenAmSpringFilter;

    @Autowired
    OpenAmFilterEntryPoint openAmFilterEntryPoint;

    @Bean
    public OpenAmFilterEntryPoint openAmFilterEntryPoint() throws URISyntaxException {
        OpenAmFilterEntryPoint point = new OpenAmFilterEntryPoint();
        point.setLoginUrl(ssoServerLoginUrl);
        return point;
    }

    @Override
    protected void configure(HttpSecurity httpSecurity) throws Exception {
        // With anonymous access disabled no anonymous token is set, so an unauthenticated request
        // fails anyRequest().authenticated() and reaches the entry point.
        // filterSecurityInterceptorOncePerRequest(false) repeats the authorization check on
        // forwarded and included dispatches within one request. The OpenAM filter sits before
        // UsernamePasswordAuthenticationFilter, so it sets up the user before authorization runs.
        // The X-Frame-Options writer allows framing only by pages of the same origin.
        httpSecurity
                .servletApi()
                    .and()
                .csrf()
                    .disable()
                .authorizeRequests()
                    .filterSecurityInterceptorOncePerRequest(false)
                    .and()
                .anonymous()
                    .disable()
                .sessionManagement()
                    .and()
                .formLogin()
                    .disable()
                .authorizeRequests()
                    .anyRequest().authenticated()
                    .and()
                .headers()
                    .addHeaderWriter(new XFrameOptionsHeaderWriter(
                            XFrameOptionsHeaderWriter.XFrameOptionsMode.SAMEORIGIN))
                    .and()
                .antMatcher("/**")
                .addFilterBefore(restOpenAmSpringFilter, UsernamePasswordAuthenticationFilter.class)
                .exceptionHandling()
                    .authenticationEntryPoint(openAmFilterEntryPoint);
    }
}
