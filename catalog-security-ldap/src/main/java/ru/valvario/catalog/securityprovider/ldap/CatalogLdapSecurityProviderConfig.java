/*
 * Holds the settings of an LDAP-backed security provider, bound from string properties through
 * airlift @Config setters, and offers a static check of a raw property map before any binding
 * happens. validateProperties runs its checks in a fixed order and returns the first failure
 * message, or empty when every check passes. It also overwrites the keystore and truststore path
 * entries in the map it is given with resolved paths, so callers pass a copy they don't mind being
 * changed. Its last step collects the @Config keys of this class by reflection and rejects any
 * leftover key, so a property is accepted only once a @Config setter declares it.
 */
package ru.valvario.catalog.securityprovider.ldap;

import io.airlift.configuration.Config;
import io.airlift.configuration.ConfigDescription;
import io.airlift.configuration.ConfigSecuritySensitive;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import ru.valvario.catalog.spi.CatalogResourceResolver;
import ru.valvario.catalog.spi.exception.CatalogBadRequestException;

public class CatalogLdapSecurityProviderConfig
{
    static final String URL = "url";
    static final String ALLOW_INSECURE = "allow-insecure";
    static final String SSL_KEYSTORE_PATH = "ssl-keystore-path";
    static final String SSL_KEYSTORE_PASSWORD = "ssl-keystore-password";
    static final String SSL_TRUSTSTORE_PATH = "ssl-truststore-path";
    static final String SSL_TRUSTSTORE_PASSWORD = "ssl-truststore-password";

    static final String TIMEOUT_CONNECT = "connect-timeout";
    static final String TIMEOUT_READ = "read-timeout";

    static final String IGNORE_REFERRALS = "ignore-referrals";
    static final String BIND_USER_DN = "bind-user-dn";
    static final String BIND_PASSWORD = "bind-password";

    static final String AUTH_USER_DN_PATTERN = "user-dn-pattern";
    static final String AUTH_USER_SEARCH_BASE = "user-search-base";
    static final String AUTH_USER_SEARCH_FILTER = "user-search-filter";

    static final String CACHE_TTL = "cache-ttl";
    static final String CACHE_MAX_SIZE = "cache-max-size";

    /**
     * Literal token that every DN pattern and the search filter must contain; validation checks it
     * with String.contains, not as a regex.
     */
    static final String USER_PLACEHOLDER = "${USER}";

    private String ldapUrl;
    private boolean allowInsecure;

    private String keystorePath;
    private String keystorePassword;
    private String trustStorePath;
    private String truststorePassword;
    private boolean ignoreReferrals;
    /**
     * Both timeouts stay 0 when their property is absent, since they have no initializer.
     */
    private long ldapConnectionTimeout;
    private long ldapReadTimeout;
    private String bindUser;
    private String bindPassword;

    /**
     * Starts as an empty list, so the getter never returns null; the List overload also rejects
     * null.
     */
    private List<String> authUserDNPatterns = List.of();
    private String authUserSearchBase;
    private String authUserSearchFilter;

    /**
     * 5 minutes gives a default of 5 * 60 * 1000 = 300000 ms.
     */
    private long cacheTtl = TimeUnit.MINUTES.toMillis(5);
    private int cacheMaxSize = 1000;

    public String getLdapUrl()
    {
        return ldapUrl;
    }

    @Config(URL)
    @ConfigDescription("URL of the LDAP server")
    public CatalogLdapSecurityProviderConfig setLdapUrl(String url)
    {
        ldapUrl = url;
        return this;
    }

    public boolean isAllowInsecure()
    {
        return allowInsecure;
    }

    @Config(ALLOW_INSECURE)
    @ConfigDescription("Allow insecure connection to the LDAP server")
    public CatalogLdapSecurityProviderConfig setAllowInsecure(boolean allowInsecure)
    {
        this.allowInsecure = allowInsecure;
        return this;
    }

    public String getKeystorePath()
    {
        return keystorePath;
    }

    @Config(SSL_KEYSTORE_PATH)
    @ConfigDescription("Path to the PEM or JKS key store")
    public CatalogLdapSecurityProviderConfig setKeystorePath(String path)
    {
        keystorePath = path;
        return this;
    }

    public String getKeystorePassword()
    {
        return keystorePassword;
    }

    @Config(SSL_KEYSTORE_PASSWORD)
    @ConfigSecuritySensitive
    @ConfigDescription("Password for the key store")
    public CatalogLdapSecurityProviderConfig setKeystorePassword(String password)
    {
        keystorePassword = password;
        return this;
    }

    public String getTrustStorePath()
    {
        return trustStorePath;
    }

    @Config(SSL_TRUSTSTORE_PATH)
    @ConfigDescription("Path to the PEM or JKS trust store")
    public CatalogLdapSecurityProviderConfig setTrustStorePath(String path)
    {
        trustStorePath = path;
        return this;
    }

    public String getTruststorePassword()
    {
        return truststorePassword;
    }

    @Config(SSL_TRUSTSTORE_PASSWORD)
    @ConfigSecuritySensitive
    @ConfigDescription("Password for the trust store")
    public CatalogLdapSecurityProviderConfig setTruststorePassword(String password)
    {
        truststorePassword = password;
        return this;
    }

    public boolean isIgnoreReferrals()
    {
        return ignoreReferrals;
    }

    @Config(IGNORE_REFERRALS)
    @ConfigDescription("Referrals allow finding entries across multiple LDAP servers. Ignore them to only search within 1 LDAP server")
    public CatalogLdapSecurityProviderConfig setIgnoreReferrals(boolean ignoreReferrals)
    {
        this.ignoreReferrals = ignoreReferrals;
        return this;
    }

    public long getLdapConnectionTimeout()
    {
        return ldapConnectionTimeout;
    }

    @Config(TIMEOUT_CONNECT)
    @ConfigDescription("Timeout for establishing a connection in milliseconds")
    public CatalogLdapSecurityProviderConfig setLdapConnectionTimeout(long ldapConnectionTimeout)
    {
        this.ldapConnectionTimeout = ldapConnectionTimeout;
        return this;
    }

    public long getLdapReadTimeout()
    {
        return ldapReadTimeout;
    }

    @Config(TIMEOUT_READ)
    @ConfigDescription("Timeout for reading data from LDAP in milliseconds")
    public CatalogLdapSecurityProviderConfig setLdapReadTimeout(long ldapReadTimeout)
    {
        this.ldapReadTimeout = ldapReadTimeout;
        return this;
    }

    public String getBindUser()
    {
        return bindUser;
    }

    @Config(BIND_USER_DN)
    @ConfigDescription("User used to bind to the LDAP server and search for the users being authenticated")
    public CatalogLdapSecurityProviderConfig setBindUser(String bindUser)
    {
        this.bindUser = bindUser;
        return this;
    }

    public String getBindPassword()
    {
        return bindPassword;
    }

    @Config(BIND_PASSWORD)
    @ConfigDescription("Bind user password")
    @ConfigSecuritySensitive
    public CatalogLdapSecurityProviderConfig setBindPassword(String bindPassword)
    {
        this.bindPassword = bindPassword;
        return this;
    }

    public List<String> getAuthUserDNPatterns()
    {
        return authUserDNPatterns;
    }

    public CatalogLdapSecurityProviderConfig setAuthUserDNPatterns(List<String> authUserDNPatterns)
    {
        this.authUserDNPatterns = Objects.requireNonNull(authUserDNPatterns, "authUserDNPatterns is null");
        return this;
    }

    @Config(AUTH_USER_DN_PATTERN)
    @ConfigDescription("Pattern for searching user distinguished name, must contain ${USER} placeholder. " +
            "Multiple patterns can be separated by a colon. " +
            "Example: cn=${USER},dc=example,dc=com")
    public CatalogLdapSecurityProviderConfig setAuthUserDNPatterns(String authUserDNPatterns)
    {
        // Example: "cn=${USER},dc=a : uid=${USER},dc=b" becomes two trimmed entries,
        // "cn=${USER},dc=a" and "uid=${USER},dc=b".
        this.authUserDNPatterns = splitToList(authUserDNPatterns);
        return this;
    }

    public String getAuthUserSearchBase()
    {
        return authUserSearchBase;
    }

    @Config(AUTH_USER_SEARCH_BASE)
    @ConfigDescription("Base DN that should be used for the user search")
    public CatalogLdapSecurityProviderConfig setAuthUserSearchBase(String authUserSearchBase)
    {
        this.authUserSearchBase = authUserSearchBase;
        return this;
    }

    public String getAuthUserSearchFilter()
    {
        return authUserSearchFilter;
    }

    @Config(AUTH_USER_SEARCH_FILTER)
    @ConfigDescription("Filter used to find users, must contain ${USER} placeholder. Example: (&(objectClass=inetOrgPerson)(uid=${USER}))")
    public CatalogLdapSecurityProviderConfig setAuthUserSearchFilter(String authUserSearchFilter)
    {
        this.authUserSearchFilter = authUserSearchFilter;
        return this;
    }

    public long getCacheTtl()
    {
        return cacheTtl;
    }

    @Config(CACHE_TTL)
    @ConfigDescription("LDAP cache TTL in milliseconds, zero value disables caching. Defaults to 5 minutes")
    public CatalogLdapSecurityProviderConfig setCacheTtl(long cacheTtl)
    {
        this.cacheTtl = cacheTtl;
        return this;
    }

    public int getCacheMaxSize()
    {
        return cacheMaxSize;
    }

    @Config(CACHE_MAX_SIZE)
    @ConfigDescription("LDAP cache max size, zero value disables caching. Defaults to 1000")
    public CatalogLdapSecurityProviderConfig setCacheMaxSize(int cacheMaxSize)
    {
        this.cacheMaxSize = cacheMaxSize;
        return this;
    }

    /**
     * Splits on ':' and trims each piece; a null value throws NullPointerException.
     */
    private static List<String> splitToList(String value)
    {
        List<String> result = new ArrayList<>();
        // String.split drops trailing empty pieces but keeps inner ones: "a:b:" gives [a, b],
        // while "a::b" gives [a, "", b].
        for (String pattern : value.split(":")) {
            result.add(pattern.trim());
        }
        return result;
    }

    public static Optional<String> validateProperties(Map<String, String> mutableConfig, CatalogResourceResolver resourceResolver)
    {
        // A key mapped to an empty string counts as missing, the same as an absent key.
        for (String requiredProperty : List.of(URL, BIND_USER_DN, BIND_PASSWORD)) {
            String property = mutableConfig.get(requiredProperty);
            if (null == property || property.isEmpty()) {
                return Optional.of(requiredProperty + " is required");
            }
        }

        String url = mutableConfig.get(URL);
        if (!url.matches("^ldaps?://.*")) {
            return Optional.of("Invalid LDAP server URL. Expected ldap:// or ldaps://");
        }

        boolean allowInsecure = false;
        if (mutableConfig.containsKey(ALLOW_INSECURE)) {
            // Boolean.parseBoolean yields true only for "true" in any case; "yes" or "1" give
            // false.
            allowInsecure = Boolean.parseBoolean(mutableConfig.get(ALLOW_INSECURE));
        }

        if (!allowInsecure && !url.startsWith("ldaps://")) {
            return Optional.of("Connecting to the LDAP server without SSL enabled requires `allow-insecure=true`");
        }

        for (String pathProperty : List.of(SSL_KEYSTORE_PATH, SSL_TRUSTSTORE_PATH)) {
            if (mutableConfig.containsKey(pathProperty)) {
                try {
                    // The resolved path replaces the original value in the caller's map, and a
                    // resolver failure ends validation with the exception's original message.
                    mutableConfig.put(pathProperty, resourceResolver.resolveResourcePath(mutableConfig.get(pathProperty), pathProperty));
                } catch (CatalogBadRequestException e) {
                    return Optional.of(e.getOriginalMessage());
                }
            }
        }

        // These checks use containsKey, so a key present with an empty value still counts as
        // provided.
        if (mutableConfig.containsKey(SSL_KEYSTORE_PASSWORD) && !mutableConfig.containsKey(SSL_KEYSTORE_PATH)) {
            return Optional.of("Keystore password is provided without keystore path");
        }

        if (mutableConfig.containsKey(SSL_TRUSTSTORE_PASSWORD) && !mutableConfig.containsKey(SSL_TRUSTSTORE_PATH)) {
            return Optional.of("Truststore password is provided without truststore path");
        }

        // All three are parsed as int even though the timeout fields are long, so "3000000000"
        // fails with a parse error here.
        for (String intParameter : List.of(TIMEOUT_CONNECT, TIMEOUT_READ, CACHE_MAX_SIZE)) {
            Optional<String> error = validateIntNonNegative(mutableConfig, intParameter);
            if (error.isPresent()) {
                return error;
            }
        }

        boolean authUserDNPatternPresent = mutableConfig.containsKey(AUTH_USER_DN_PATTERN);
        boolean authUserSearchBasePresent = mutableConfig.containsKey(AUTH_USER_SEARCH_BASE);
        boolean authUserSearchFilterPresent = mutableConfig.containsKey(AUTH_USER_SEARCH_FILTER);

        // Search base and filter must be both present or both absent; base without filter fails
        // here.
        if (authUserSearchBasePresent != authUserSearchFilterPresent) {
            return Optional.of("Both user search base and user search filter must be provided together");
        }

        // Base and filter presence agree at this point, so testing the base alone covers the whole
        // search pair.
        if (!authUserDNPatternPresent && !authUserSearchBasePresent) {
            return Optional.of("Either distinguished name pattern or user search base and filter must be provided");
        }

        if (authUserDNPatternPresent && authUserSearchBasePresent) {
            return Optional.of("Both distinguished name pattern and user search filter can not be provided together");
        }

        if (authUserDNPatternPresent) {
            // Each colon-separated pattern is checked on its own: "cn=${USER},dc=a:cn=admin" fails
            // on the second entry.
            for (String bindPattern : splitToList(mutableConfig.get(AUTH_USER_DN_PATTERN))) {
                if (!bindPattern.contains(USER_PLACEHOLDER)) {
                    return Optional.of(String.format("Distinguished name pattern must contain %s placeholder: %s", USER_PLACEHOLDER, bindPattern));
                }
            }
        }

        if (authUserSearchFilterPresent && !mutableConfig.get(AUTH_USER_SEARCH_FILTER).contains(USER_PLACEHOLDER)) {
            return Optional.of(String.format("User search filter must contain %s placeholder: %s", USER_PLACEHOLDER, mutableConfig.get(AUTH_USER_SEARCH_FILTER)));
        }

        // cache-ttl is parsed as long and checked only after the auth rules, so an auth error is
        // reported first.
        Optional<String> ttlError = validateLongNonNegative(mutableConfig, CACHE_TTL);

        if (ttlError.isPresent()) {
            return ttlError;
        }

        // Any key not bound by a @Config setter is rejected
        Map<String, String> unusedConfig = new HashMap<>(mutableConfig);

        // getMethods returns the public methods, inherited ones included, and the value of each
        // @Config found is removed from the copy; keys must match exactly, case included.
        for (Class<?> configClass : List.of(CatalogLdapSecurityProviderConfig.class)) {
            for (Method method : configClass.getMethods()) {
                Config config = method.getAnnotation(Config.class);
                if (null != config) {
                    unusedConfig.remove(config.value());
                }
            }
        }

        if (!unusedConfig.isEmpty()) {
            // Only one leftover key is reported, and with several leftovers HashMap order decides
            // which one.
            return Optional.of(String.format("Unsupported property: \"%s\"", unusedConfig.keySet().iterator().next()));
        }

        return Optional.empty();
    }

    /**
     * An absent key passes; otherwise zero is accepted, "-1" fails the range check and "abc" or
     * any value outside the int range fails parsing.
     */
    private static Optional<String> validateIntNonNegative(Map<String, String> config, String propertyName)
    {
        if (config.containsKey(propertyName)) {
            int value;
            try {
                value = Integer.parseInt(config.get(propertyName));
            } catch (NumberFormatException e) {
                return Optional.of(String.format("Cannot parse \"%s\" parameter: %s", propertyName, config.get(propertyName)));
            }
            if (value < 0) {
                return Optional.of(String.format("%s: must be greater than or equal to 0", propertyName));
            }
        }
        return Optional.empty();
    }

    /**
     * Same rules as validateIntNonNegative but with long parsing, so "3000000000" is accepted
     * here.
     */
    private static Optional<String> validateLongNonNegative(Map<String, String> config, String propertyName)
    {
        if (config.containsKey(propertyName)) {
            long value;
            try {
                value = Long.parseLong(config.get(propertyName));
            } catch (NumberFormatException e) {
                return Optional.of(String.format("Cannot parse \"%s\" parameter: %s", propertyName, config.get(propertyName)));
            }
            if (value < 0) {
                return Optional.of(String.format("%s: must be greater than or equal to 0", propertyName));
            }
        }
        return Optional.empty();
    }
}
