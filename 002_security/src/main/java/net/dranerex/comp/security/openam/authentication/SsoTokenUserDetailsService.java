package net.dranerex.comp.security.openam.authentication;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import net.dranerex.comp.security.openam.rest.RestSsoTokenHolder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.mapping.Attributes2GrantedAuthoritiesMapper;
import org.springframework.security.core.authority.mapping.SimpleAttributes2GrantedAuthoritiesMapper;
import org.springframework.security.core.userdetails.AuthenticationUserDetailsService;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

@SuppressWarnings("WeakerAccess")
public class SsoTokenUserDetailsService implements AuthenticationUserDetailsService, InitializingBean {

    private static final Logger LOG = LoggerFactory.getLogger(RestSsoTokenHolder.class);

    /**
     * Mapping of user details attribute names to SSO token property names
     */
    protected Map<String, String> userDetailsSsoAttributesMapping;

    protected String ssoUsernameProperty = "uid";
    protected Attributes2GrantedAuthoritiesMapper mapper;

    /**
     * Without a configured mapper, group names become authorities unchanged: the prefix is
     * cleared, so a group "admins" stays "admins" rather than "ROLE_admins".
     */
    public void afterPropertiesSet() {
        if (mapper == null) {
            SimpleAttributes2GrantedAuthoritiesMapper authoritiesMapper = new SimpleAttributes2GrantedAuthoritiesMapper();
            authoritiesMapper.setAttributePrefix("");
            mapper = authoritiesMapper;
        }
    }

    protected Collection<? extends GrantedAuthority> getGrantedAuthorities(SsoTokenHolder ssoToken) {
        Collection<String> groupNames = ssoToken.getGroups();
        if (LOG.isDebugEnabled()) {
            LOG.debug("Found groups: " + groupNames);
        }
        return mapper.getGrantedAuthorities(groupNames);
    }

    /**
     * @param userDetailsSsoAttributesMapping the attributes to map from the SSO token into the attributes belonging to
     *            the UserDetails created, keyed by the UserDetails attribute name
     */
    public void setUserDetailsSsoAttributesMapping(Map<String, String> userDetailsSsoAttributesMapping) {
        this.userDetailsSsoAttributesMapping = userDetailsSsoAttributesMapping;
    }

    public void setMapper(Attributes2GrantedAuthoritiesMapper mapper) {
        this.mapper = mapper;
    }

    public void setSsoUsernameProperty(String ssoUsernameProperty) {
        this.ssoUsernameProperty = ssoUsernameProperty;
    }

    /**
     * The credentials must be an SsoTokenHolder; any other type fails with ClassCastException.
     */
    public UserDetails loadUserDetails(Authentication token) throws UsernameNotFoundException {
        SsoTokenHolder ssoToken = (SsoTokenHolder) token.getCredentials();
        Map<String, String> ssoAttributes = getUserInfo(ssoToken);
        Map<String, String> userAttributes = createUserAttributes(ssoAttributes);
        return createUserDetails(token, ssoToken, ssoAttributes, userAttributes);
    }

    /**
     * Without a mapping the SSO properties are passed through under their own names.
     */
    protected Map<String, String> createUserAttributes(Map<String, String> ssoAttributes) {
        return userDetailsSsoAttributesMapping == null ? ssoAttributes
                : chainMaps(userDetailsSsoAttributesMapping, ssoAttributes);
    }

    protected UserDetails createUserDetails(
            Authentication authenticationRequest,
            SsoTokenHolder ssoToken,
            Map<String, String> ssoAttributes,
            Map<String, String> userAttributes) {

        // The username is read from the SSO attributes, not the mapped ones. When a mapping is
        // set, those hold only the mapped property names, so "uid" (or the configured property)
        // must be among the mapping values or the username is null, which Spring's User rejects.
        return createUserDetails(ssoAttributes.get(ssoUsernameProperty), userAttributes, getGrantedAuthorities(ssoToken));
    }

    protected UserDetails createUserDetails(String username, Map<String, String> userAttributes,
            Collection<? extends GrantedAuthority> grantedAuthorities) {
        return new SsoUser(username, "N/A", true, true, true, true, userAttributes, grantedAuthorities);
    }

    protected UserDetails createUserDetails(String username, String password, Map<String, String> userAttributes,
            Collection<? extends GrantedAuthority> grantedAuthorities) {
        return new SsoUser(username, password, true, true, true, true, userAttributes, grantedAuthorities);
    }

    /**
     * With a mapping, only the mapped property names are fetched and keyed by those names; each
     * value is stored as getProperty returns it.
     */
    protected Map<String, String> getUserInfo(SsoTokenHolder ssoToken) {
        if (userDetailsSsoAttributesMapping == null) {
            return ssoToken.getAllProperties();
        } else {
            Map<String, String> attributeMap = new HashMap<String, String>();
            for (String attribute : userDetailsSsoAttributesMapping.values()) {
                String value = ssoToken.getProperty(attribute);
                attributeMap.put(attribute, value);
            }
            return attributeMap;
        }
    }

    /**
     * Obtains an equivalent of an inner join of two maps: the values of keyMap are matched (case-insensitively) against
     * the keys of valueMap. Only entries of keyMap whose value is present as a key in valueMap are given to the result
     * map. This way a key used in one map as a value can be joined with the other map.
     * 
     * @param keyMap the map with key set from which the "pairs" of resulting map are built
     * @param valueMap the map with value set from which the "pairs" of resulting map are built
     * @return the result map
     */
    public static <K, V> Map<K, V> chainMaps(Map<? extends K, String> keyMap, Map<String, ? extends V> valueMap) {
        // Example: keyMap {email=Mail} and valueMap {mail=x@y} give {email=x@y}; an entry
        // {phone=tel} with no "tel" key in valueMap is dropped.
        Map<K, V> result = new HashMap<K, V>();

        // copy of valueMap with lowercase keys for case-insensitive lookup
        Map<String, V> lowercaseValueMap = new HashMap<String, V>();
        for (Map.Entry<String, ? extends V> valueEntry : valueMap.entrySet()) {
            // Keys that differ only in case collapse into one entry; which value survives follows
            // the iteration order of valueMap.
            lowercaseValueMap.put(valueEntry.getKey().toLowerCase(), valueEntry.getValue());
        }

        // iterate over keyMap entries and add to result that are in both maps
        for (Map.Entry<? extends K, String> keyEntry : keyMap.entrySet()) {
            String lowercaseKeyMapValue = keyEntry.getValue().toLowerCase();
            if (lowercaseValueMap.containsKey(lowercaseKeyMapValue)) {
                result.put(keyEntry.getKey(), lowercaseValueMap.get(lowercaseKeyMapValue));
            }
        }
        return result;
    }
}
