/*
 * Holds the OIDC security provider's settings and checks a raw property map before those settings
 * are bound. Airlift fills the object through the @Config setters, and list settings arrive as
 * comma-separated strings that splitToList turns into lists. validateProperties is a static
 * pre-check on a mutable map. It tests required keys, issuer URL syntax, the PKCE method, scope
 * syntax, audiences, store paths, password pairing, integer ranges and booleans, then rejects keys
 * that no setter declares. It stops at the first failure, so a caller sees at most one message,
 * and it rewrites store paths in the map it is given.
 */
package ru.valvario.catalog.securityprovider.oidc;

import com.google.common.base.Strings;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.pkce.CodeChallengeMethod;

import io.airlift.configuration.Config;
import io.airlift.configuration.ConfigDescription;
import io.airlift.configuration.ConfigSecuritySensitive;

import java.lang.reflect.Method;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import ru.valvario.catalog.plugin.common.config.ConfigParameterMetadata;
import ru.valvario.catalog.spi.CatalogResourceResolver;
import ru.valvario.catalog.spi.exception.CatalogBadRequestException;

public class CatalogOidcSecurityProviderConfig
{
    static final String OPENID_SCOPE = "openid";
    static final String ISSUER_URL = "issuer-url";
    static final String CLIENT_ID = "client-id";
    static final String CLIENT_SECRET = "client-secret";
    static final String PKCE_METHOD = "pkce-method";
    static final String PRINCIPAL_CLAIM = "principal-claim";
    static final String VERIFY_AUDIENCES = "verify-audiences";
    static final String VERIFY_SCOPES = "verify-scopes";
    static final String LOGOUT_FROM_AUTH_SERVER = "logout-from-auth-server";
    static final String MAX_CLOCK_SKEW = "max-clock-skew";
    static final String SSL_KEYSTORE_PATH = "ssl-keystore-path";
    static final String SSL_KEYSTORE_PASSWORD = "ssl-keystore-password";
    static final String SSL_TRUSTSTORE_PATH = "ssl-truststore-path";
    static final String SSL_TRUSTSTORE_PASSWORD = "ssl-truststore-password";
    static final String REQUEST_SCOPES = "request-scopes";
    static final String AUTH_FLOW_TIMEOUT = "auth-flow-timeout";
    static final String SESSION_TIMEOUT = "session-timeout";
    static final String CREATE_USERS = "create-users";
    static final String ROLES_CLAIM_PATHS = "roles-claim-paths";
    static final String USE_LOCAL_ROLE_GRANTS = "use-local-role-grants";

    private String issuerUrl;
    private String clientId;
    private String clientSecret;
    private String principalClaim;
    /**
     * Empty until a PKCE method is configured, so code exchange runs without a code challenge
     * unless pkce-method is set.
     */
    private Optional<CodeChallengeMethod> proofKeyForCodeExchangeMethod = Optional.empty();
    private List<String> verifyAudiences = List.of();
    private List<String> verifyScopes = List.of();
    private List<String> requestScopes = List.of();
    /**
     * These defaults apply whenever a property is absent, because the provider passes every
     * property as optional. validateProperties requires max-clock-skew to be at least 0 and the
     * two timeouts to be above 0.
     */
    private boolean logoutFromAuthServer = true;
    private int maxClockSkew = 60;
    private int authFlowTimeout = 300;
    private int sessionTimeout = 900;
    /**
     * Defaults to false, so principals are not created unless create-users is set.
     */
    private boolean createUsers;
    private List<String> rolesClaimPaths = List.of();
    private boolean useLocalRoleGrants = true;
    private String keystorePath;
    private String keystorePassword;
    private String trustStorePath;
    private String truststorePassword;

    public String getIssuerUrl()
    {
        return issuerUrl;
    }

    /**
     * The setter stores the string as given. Presence and URL syntax are checked only in
     * validateProperties, which rejects a missing or malformed issuer before binding.
     */
    @Config(ISSUER_URL)
    @ConfigDescription("OIDC issuer URL")
    @ConfigParameterMetadata(required = true, order = 1)
    public CatalogOidcSecurityProviderConfig setIssuerUrl(String issuerUrl)
    {
        this.issuerUrl = issuerUrl;
        return this;
    }

    public String getClientId()
    {
        return clientId;
    }

    @Config(CLIENT_ID)
    @ConfigDescription("Client ID")
    @ConfigParameterMetadata(required = true, order = 2)
    public CatalogOidcSecurityProviderConfig setClientId(String clientId)
    {
        this.clientId = clientId;
        return this;
    }

    public String getClientSecret()
    {
        return clientSecret;
    }

    /**
     * ConfigSecuritySensitive marks the value as secret for Airlift. The provider's
     * redactedPropertyKeys names the same key, together with the two store passwords.
     */
    @Config(CLIENT_SECRET)
    @ConfigSecuritySensitive
    @ConfigDescription("Client secret")
    @ConfigParameterMetadata(required = true, order = 3)
    public CatalogOidcSecurityProviderConfig setClientSecret(String clientSecret)
    {
        this.clientSecret = clientSecret;
        return this;
    }

    public String getPrincipalClaim()
    {
        return principalClaim;
    }

    @Config(PRINCIPAL_CLAIM)
    @ConfigDescription("Access token's claim name to use as the principal name")
    @ConfigParameterMetadata(required = true, order = 4)
    public CatalogOidcSecurityProviderConfig setPrincipalClaim(String principalClaim)
    {
        this.principalClaim = principalClaim;
        return this;
    }

    public List<String> getRequestScopes()
    {
        return requestScopes;
    }

    /**
     * Stores the split list rather than the raw string. For example, "openid, profile" becomes
     * ["openid", "profile"], and null or "" becomes an empty list.
     */
    @Config(REQUEST_SCOPES)
    @ConfigParameterMetadata(order = 10)
    public CatalogOidcSecurityProviderConfig setRequestScopes(String requestScopes)
    {
        this.requestScopes = splitToList(requestScopes);
        return this;
    }

    public List<String> getVerifyAudiences()
    {
        return verifyAudiences;
    }

    @Config(VERIFY_AUDIENCES)
    @ConfigParameterMetadata(order = 20)
    public CatalogOidcSecurityProviderConfig setVerifyAudiences(String verifyAudiences)
    {
        this.verifyAudiences = splitToList(verifyAudiences);
        return this;
    }

    public List<String> getVerifyScopes()
    {
        return verifyScopes;
    }

    @Config(VERIFY_SCOPES)
    @ConfigParameterMetadata(order = 21)
    public CatalogOidcSecurityProviderConfig setVerifyScopes(String verifyScopes)
    {
        this.verifyScopes = splitToList(verifyScopes);
        return this;
    }

    public Optional<CodeChallengeMethod> getProofKeyForCodeExchangeMethod()
    {
        return proofKeyForCodeExchangeMethod;
    }

    /**
     * Only an empty value or the exact, case-sensitive S256 value is accepted; anything else
     * throws from the setter. validateProperties runs the same parse first, so a bad value is
     * returned as a validation message instead.
     */
    @Config(PKCE_METHOD)
    @ConfigDescription("S256")
    @ConfigParameterMetadata(order = 30)
    public CatalogOidcSecurityProviderConfig setProofKeyForCodeExchangeMethod(String proofKeyForCodeExchangeMethod)
    {
        this.proofKeyForCodeExchangeMethod = parseProofKeyForCodeExchangeMethod(proofKeyForCodeExchangeMethod);
        return this;
    }

    public boolean isLogoutFromAuthServer()
    {
        return logoutFromAuthServer;
    }

    @Config(LOGOUT_FROM_AUTH_SERVER)
    @ConfigDescription("Whether to logout from Authorization Server when user is logging out of the Catalog")
    @ConfigParameterMetadata(order = 40, hasDefaultValue = true)
    public CatalogOidcSecurityProviderConfig setLogoutFromAuthServer(boolean logoutFromAuthServer)
    {
        this.logoutFromAuthServer = logoutFromAuthServer;
        return this;
    }

    public int getMaxClockSkew()
    {
        return maxClockSkew;
    }

    @Config(MAX_CLOCK_SKEW)
    @ConfigDescription("Max clock skew between Authorization Server and Catalog")
    @ConfigParameterMetadata(order = 50, hasDefaultValue = true)
    public CatalogOidcSecurityProviderConfig setMaxClockSkew(int maxClockSkew)
    {
        this.maxClockSkew = maxClockSkew;
        return this;
    }

    public String getKeystorePath()
    {
        return keystorePath;
    }

    @Config(SSL_KEYSTORE_PATH)
    @ConfigDescription("Path to the PEM or JKS key store")
    @ConfigParameterMetadata(order = 60)
    public CatalogOidcSecurityProviderConfig setKeystorePath(String keystorePath)
    {
        this.keystorePath = keystorePath;
        return this;
    }

    public String getKeystorePassword()
    {
        return keystorePassword;
    }

    @Config(SSL_KEYSTORE_PASSWORD)
    @ConfigSecuritySensitive
    @ConfigDescription("Password for the key store")
    @ConfigParameterMetadata(order = 61)
    public CatalogOidcSecurityProviderConfig setKeystorePassword(String keystorePassword)
    {
        this.keystorePassword = keystorePassword;
        return this;
    }

    public String getTrustStorePath()
    {
        return trustStorePath;
    }

    @Config(SSL_TRUSTSTORE_PATH)
    @ConfigDescription("Path to the PEM or JKS trust store")
    @ConfigParameterMetadata(order = 70)
    public CatalogOidcSecurityProviderConfig setTrustStorePath(String trustStorePath)
    {
        this.trustStorePath = trustStorePath;
        return this;
    }

    public String getTruststorePassword()
    {
        return truststorePassword;
    }

    @Config(SSL_TRUSTSTORE_PASSWORD)
    @ConfigSecuritySensitive
    @ConfigDescription("Password for the trust store")
    @ConfigParameterMetadata(order = 71)
    public CatalogOidcSecurityProviderConfig setTruststorePassword(String trustStorePassword)
    {
        this.truststorePassword = trustStorePassword;
        return this;
    }

    public int getAuthFlowTimeout()
    {
        return authFlowTimeout;
    }

    @Config(AUTH_FLOW_TIMEOUT)
    @ConfigDescription("Maximum duration of the OpenID Connect authorization code flow")
    @ConfigParameterMetadata(order = 80, hasDefaultValue = true)
    public CatalogOidcSecurityProviderConfig setAuthFlowTimeout(int authFlowTimeout)
    {
        this.authFlowTimeout = authFlowTimeout;
        return this;
    }

    public int getSessionTimeout()
    {
        return sessionTimeout;
    }

    @Config(SESSION_TIMEOUT)
    @ConfigDescription("Maximum session time for the user authenticated by the Authorization Server")
    @ConfigParameterMetadata(order = 90, hasDefaultValue = true)
    public CatalogOidcSecurityProviderConfig setSessionTimeout(int sessionTimeout)
    {
        this.sessionTimeout = sessionTimeout;
        return this;
    }

    public boolean isCreateUsers()
    {
        return createUsers;
    }

    @Config(CREATE_USERS)
    @ConfigDescription("Create principals missing in the catalog on successful authentication with an access token")
    @ConfigParameterMetadata(order = 100, hasDefaultValue = true)
    public CatalogOidcSecurityProviderConfig setCreateUsers(boolean createUsers)
    {
        this.createUsers = createUsers;
        return this;
    }

    public List<String> getRolesClaimPaths()
    {
        return rolesClaimPaths;
    }

    /**
     * Each comma-separated item becomes one path. validateProperties rejects a list with an empty
     * item, such as "realm_access.roles,,x".
     */
    @Config(ROLES_CLAIM_PATHS)
    @ConfigDescription("Comma-separated paths to the access token claims containing role names, e.g. realm_access.roles,resource_access.<client_id>.roles")
    @ConfigParameterMetadata(order = 102)
    public CatalogOidcSecurityProviderConfig setRolesClaimPaths(String rolesClaimPaths)
    {
        this.rolesClaimPaths = splitToList(rolesClaimPaths);
        return this;
    }

    public boolean isUseLocalRoleGrants()
    {
        return useLocalRoleGrants;
    }

    @Config(USE_LOCAL_ROLE_GRANTS)
    @ConfigDescription("Use roles granted to the principal via catalog API in addition to the roles extracted from the access token")
    @ConfigParameterMetadata(order = 103, hasDefaultValue = true)
    public CatalogOidcSecurityProviderConfig setUseLocalRoleGrants(boolean useLocalRoleGrants)
    {
        this.useLocalRoleGrants = useLocalRoleGrants;
        return this;
    }

    /**
     * Returns an empty list for null or "". Otherwise it splits on commas and trims each piece,
     * keeping empty middle items: "a, ,b" gives ["a", "", "b"]. String.split drops trailing empty
     * pieces, so "a," gives ["a"], and " " gives [""]. The setters and the validator both use this
     * method, so they see the same items.
     */
    private static List<String> splitToList(String value)
    {
        if (Strings.isNullOrEmpty(value)) {
            return Collections.emptyList();
        }
        List<String> result = new ArrayList<>();
        for (String pattern : value.split(",")) {
            result.add(pattern.trim());
        }
        return result;
    }

    /**
     * Returns empty for null or "", and S256 for an exact match of its string value. Any other
     * value, including a different case such as "s256", raises IllegalArgumentException naming the
     * value.
     */
    private static Optional<CodeChallengeMethod> parseProofKeyForCodeExchangeMethod(String proofKeyForCodeExchangeMethod)
    {
        if (Strings.isNullOrEmpty(proofKeyForCodeExchangeMethod)) {
            return Optional.empty();
        }
        if (CodeChallengeMethod.S256.getValue().equals(proofKeyForCodeExchangeMethod)) {
            return Optional.of(CodeChallengeMethod.S256);
        }
        throw new IllegalArgumentException("Unsupported PKCE method: " + proofKeyForCodeExchangeMethod);
    }

    /**
     * Returns empty when the map is acceptable, otherwise one error message. The map is modified,
     * because store paths are replaced by resolved paths, so callers pass a copy that is later
     * used for binding. Path resolution runs before the password-pairing checks, and the
     * unknown-key scan runs last, over the keys as they stand at that point.
     */
    public static Optional<String> validateProperties(Map<String, String> mutableConfig, CatalogResourceResolver resourceResolver)
    {
        // A key that is missing or maps to "" fails with "<key> is required". The first missing
        // key in this list order is the one reported.
        List<String> mandatoryProperties = List.of(ISSUER_URL, CLIENT_ID, CLIENT_SECRET, PRINCIPAL_CLAIM);
        for (String property : mandatoryProperties) {
            String value = mutableConfig.get(property);
            if (Strings.isNullOrEmpty(value)) {
                return Optional.of("%s is required".formatted(property));
            }
        }

        // URI.create rejects bad syntax, and toURL rejects relative URIs and schemes Java has no
        // URL handler for. The caught exception's message is appended to the error.
        try {
            URI.create(mutableConfig.get(ISSUER_URL)).toURL();
        }
        catch (Exception e) {
            return Optional.of("Invalid %s: %s".formatted(ISSUER_URL, e.getMessage()));
        }

        // Checked only when the key is present. A present but empty value parses to empty and
        // passes.
        if (mutableConfig.containsKey(PKCE_METHOD)) {
            try {
                parseProofKeyForCodeExchangeMethod(mutableConfig.get(PKCE_METHOD));
            }
            catch (IllegalArgumentException e) {
                return Optional.of(e.getMessage());
            }
        }

        // Both scope properties are split the same way before Scope.parse; parse errors come back
        // labelled with the property name. An empty value splits to an empty list.
        List<String> scopes = List.of(VERIFY_SCOPES, REQUEST_SCOPES);
        for (String property : scopes) {
            if (mutableConfig.containsKey(property)) {
                try {
                    Scope.parse(splitToList(mutableConfig.get(property)));
                }
                catch (IllegalArgumentException e) {
                    return Optional.of("Invalid %s: %s".formatted(property, e.getMessage()));
                }
            }
        }

        // Every audience item must be non-empty after trimming, so "a, ,b" fails while "a,b"
        // passes.
        if (mutableConfig.containsKey(VERIFY_AUDIENCES)) {
            for (String audience : splitToList(mutableConfig.get(VERIFY_AUDIENCES))) {
                if (Strings.isNullOrEmpty(audience)) {
                    return Optional.of("Invalid %s: The value must not be null or empty string".formatted(VERIFY_AUDIENCES));
                }
            }
        }

        // Each present path is resolved through the resource resolver and written back into the
        // map, so the bound config and the HTTP client see the resolved path. A resolver failure
        // returns that exception's original message.
        List<String> keystorePaths = List.of(SSL_KEYSTORE_PATH, SSL_TRUSTSTORE_PATH);
        for (String property : keystorePaths) {
            if (mutableConfig.containsKey(property)) {
                try {
                    mutableConfig.put(property, resourceResolver.resolveResourcePath(mutableConfig.get(property), property));
                }
                catch (CatalogBadRequestException e) {
                    return Optional.of(e.getOriginalMessage());
                }
            }
        }

        // Both pairing checks use containsKey, so a password key present with any value needs its
        // path key as well.
        if (mutableConfig.containsKey(SSL_KEYSTORE_PASSWORD) && !mutableConfig.containsKey(SSL_KEYSTORE_PATH)) {
            return Optional.of("Keystore password is provided without keystore path");
        }
        if (mutableConfig.containsKey(SSL_TRUSTSTORE_PASSWORD) && !mutableConfig.containsKey(SSL_TRUSTSTORE_PATH)) {
            return Optional.of("Truststore password is provided without truststore path");
        }

        Optional<String> result;

        // Clock skew may be 0, which is why allowZero is true here and false for the two timeouts
        // below.
        result = validateInt(mutableConfig, MAX_CLOCK_SKEW, true);
        if (result.isPresent()) {
            return result;
        }

        List<String> intProperties = List.of(AUTH_FLOW_TIMEOUT, SESSION_TIMEOUT);
        for (String property : intProperties) {
            result = validateInt(mutableConfig, property, false);
            if (result.isPresent()) {
                return result;
            }
        }

        // Each of these must be "true" or "false" in any letter case when present.
        List<String> booleanProperties = List.of(LOGOUT_FROM_AUTH_SERVER, CREATE_USERS, USE_LOCAL_ROLE_GRANTS);
        for (String property : booleanProperties) {
            result = validateBoolean(mutableConfig, property);
            if (result.isPresent()) {
                return result;
            }
        }

        // Same emptiness rule as for audiences: every comma-separated claim path must be non-empty
        // after trimming.
        if (mutableConfig.containsKey(ROLES_CLAIM_PATHS)) {
            for (String claimPath : splitToList(mutableConfig.get(ROLES_CLAIM_PATHS))) {
                if (Strings.isNullOrEmpty(claimPath)) {
                    return Optional.of("Invalid %s: claim paths must not be null or empty string".formatted(ROLES_CLAIM_PATHS));
                }
            }
        }

        // Works on a copy and removes every name declared by a @Config annotation on a public
        // method, so any key left over has no setter. A misspelled key such as "client-secrett"
        // ends up here.
        Map<String, String> unusedConfig = new HashMap<>(mutableConfig);
        List<Class<?>> configClasses = List.of(CatalogOidcSecurityProviderConfig.class);
        for (Class<?> configClass : configClasses) {
            for (Method method : configClass.getMethods()) {
                Config annotation = method.getAnnotation(Config.class);
                if (annotation != null) {
                    unusedConfig.remove(annotation.value());
                }
            }
        }
        if (!unusedConfig.isEmpty()) {
            // If several keys are left, the one named depends on HashMap iteration order and is
            // not fixed.
            return Optional.of(String.format("Unsupported property: \"%s\"", unusedConfig.keySet().iterator().next()));
        }
        return Optional.empty();
    }

    /**
     * An absent key passes. A present key passes only for "true" or "false", ignoring case, so
     * "TRUE" passes, while "yes" and a null value fail.
     */
    private static Optional<String> validateBoolean(Map<String, String> config, String propertyName)
    {
        if (config.containsKey(propertyName)) {
            String value = config.get(propertyName);
            if ("true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value)) {
                return Optional.empty();
            }
            return Optional.of(String.format("Cannot parse \"%s\" parameter: %s", propertyName, value));
        }
        return Optional.empty();
    }

    /**
     * An absent key passes. Integer.parseInt rejects "", "1.5" and values outside the int range.
     * With allowZero, 0 passes and -1 fails; without it, 0 fails and 1 passes.
     */
    private static Optional<String> validateInt(Map<String, String> config, String propertyName, boolean allowZero)
    {
        if (config.containsKey(propertyName)) {
            int value;
            try {
                value = Integer.parseInt(config.get(propertyName));
            }
            catch (NumberFormatException e) {
                return Optional.of(String.format("Cannot parse \"%s\" parameter: %s", propertyName, config.get(propertyName)));
            }
            if (allowZero) {
                if (value < 0) {
                    return Optional.of(String.format("%s: must be greater than or equal to 0", propertyName));
                }
            }
            else if (value <= 0) {
                return Optional.of(String.format("%s: must be greater than 0", propertyName));
            }
        }
        return Optional.empty();
    }
}
