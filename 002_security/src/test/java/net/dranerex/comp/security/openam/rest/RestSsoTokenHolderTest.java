/*
 * Checks that RestSsoTokenHolder caches the server's validity answer for a period and turns a
 * refused logout into false, with RestSsoClient as a Mockito mock.
 */
package net.dranerex.comp.security.openam.rest;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import org.junit.jupiter.api.Test;
import org.springframework.security.authentication.BadCredentialsException;

class RestSsoTokenHolderTest {

    private final RestSsoClient client = mock(RestSsoClient.class);

    @Test
    void isValidAsksTheServerOncePerPeriodOrEveryTimeWhenNegative() {
        when(client.isTokenValid("t")).thenReturn(true);
        // Within the period of 60000 the second isValid reuses the first answer, so the server is
        // asked only once.
        RestSsoTokenHolder cached = new RestSsoTokenHolder(client, "t", 60000);
        assertThat(cached.isValid() && cached.isValid()).isTrue();
        verify(client, times(1)).isTokenValid("t");

        RestSsoTokenHolder uncached = new RestSsoTokenHolder(client, "t", -1);
        assertThat(uncached.isValid() && uncached.isValid()).isTrue();
        // The count covers the shared mock: one call from the cached holder plus two from the
        // uncached one gives three.
        verify(client, times(3)).isTokenValid("t");
    }

    @Test
    void destroyIsFalseWhenTheLogoutIsRefused() {
        doThrow(new BadCredentialsException("ended")).when(client).logout("t");
        assertThat(new RestSsoTokenHolder(client, "t", 0).destroy()).isFalse();
    }
}
