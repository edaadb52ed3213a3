/*
 * Shared helpers for request authentication and catalog input. They parse Basic and Bearer
 * Authorization headers, store an AuthenticationContext on a JAX-RS request by replacing its
 * SecurityContext, and read it back. Other helpers hash and check bcrypt passwords, make random
 * strings, and normalize names, property maps and type names. The context travels inside a
 * CatalogPrincipal, and reading it back gives that context, an authentication error, or a fixed
 * anonymous context.
 */
package ru.valvario.catalog;

import at.favre.lib.crypto.bcrypt.BCrypt;

import com.google.common.base.Verify;
import com.google.common.collect.ImmutableMap;

import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.core.SecurityContext;

import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.apache.iceberg.catalog.Namespace;

import ru.valvario.catalog.core.principal.AuthenticatedPrincipal;
import ru.valvario.catalog.core.principal.AuthenticationContext;
import ru.valvario.catalog.server.security.BasicAuthentication;
import ru.valvario.catalog.server.security.CatalogPrincipal;
import ru.valvario.catalog.spi.computeengine.CatalogComputeEngineType;
import ru.valvario.catalog.spi.exception.CatalogAuthenticationException;
import ru.valvario.catalog.spi.exception.CatalogBadRequestException;
import ru.valvario.catalog.spi.exception.CatalogPropertyConflictException;
import ru.valvario.catalog.spi.exception.CatalogUnsupportedOperationException;
import ru.valvario.catalog.spi.filesystem.CatalogFileSystemType;

public final class CatalogUtils
{
    public static final String WILDCARD = "*";

    /**
     * The same principal fills both positions of the fallback context that
     * getAuthenticatedContextOrAnonymous returns.
     */
    private static final AuthenticatedPrincipal ANONYMOUS_PRINCIPAL = new AuthenticatedPrincipal(
            new UUID(0, 0),
            "<anonymous>",
            Optional.empty(),
            Set.of(),
            true);

    private static final AuthenticationContext ANONYMOUS_CONTEXT = new AuthenticationContext(ANONYMOUS_PRINCIPAL, ANONYMOUS_PRINCIPAL);

    public static final String ICEBERG_ENDPOINT_BASE = "/catalog/iceberg/v1";
    public static final String HEADER_ICEBERG_ACCESS_DELEGATION = "X-Iceberg-Access-Delegation";
    public static final String ICEBERG_CATALOG_PROPERTY_PREFIX = "prefix";
    public static final String ICEBERG_CATALOG_PROPERTY_LOCATION = "location";
    public static final String ICEBERG_CATALOG_PROPERTY_VIEW_ENDPOINTS_SUPPORTED = "view-endpoints-supported";
    public static final String ICEBERG_CATALOG_PROPERTY_METRICS_REPORTING_ENABLED = "rest-metrics-reporting-enabled";

    /**
     * bcrypt uses at most 72 bytes of input, so longer passwords are rejected rather than having
     * their tail ignored.
     */
    public static final int BCRYPT_MAX_PASSWORD_LENGTH = 72;

    private static final String BASIC = "Basic";
    private static final String BEARER = "Bearer";
    private static final String AUTH_SCHEME_VALVARIO_CATALOG = "valvario.catalog";

    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * 64 symbols (26 upper, 26 lower, 10 digits, hyphen and underscore), so each character carries
     * 6 bits.
     */
    private static final char[] RANDOMIZED_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ-abcdefghijklmnopqrstuvwxyz_1234567890".toCharArray();

    /**
     * The bcrypt cost is a log2 factor: 10 means 2^10 rounds of key setup.
     */
    private static final int BCRYPT_COST = 10;

    private CatalogUtils() {}

    public static Optional<BasicAuthentication> extractBasic(String authorization)
    {
        // The prefix match is case-sensitive. An invalid Base64 payload makes the decoder throw
        // IllegalArgumentException instead of returning empty.
        if (authorization != null && authorization.startsWith(BASIC)) {
            String encodedContent = authorization.substring(BASIC.length()).trim();
            // UTF-8, as passwords are set through the JSON API. Malformed bytes become replacement
            // characters, so turning decoded bytes into text never fails.
            String content = new String(Base64.getDecoder().decode(encodedContent), StandardCharsets.UTF_8);
            // The split is at the first colon, so "alice:a:b" yields principal "alice" and
            // password "a:b". Content with no colon yields empty.
            int index = content.indexOf(':');
            if (index != -1) {
                // The user part is trimmed and lower-cased, and a name with disallowed characters
                // throws a bad request here.
                String principal = CatalogObjectNameValidation.VALIDATION_PRINCIPAL.normalizeObjectName(content.substring(0, index));
                String password = content.substring(index + 1);
                return Optional.of(new BasicAuthentication(principal, password));
            }
        }
        return Optional.empty();
    }

    public static Optional<String> extractBearer(String authorization)
    {
        if (authorization != null && authorization.startsWith(BEARER)) {
            String token = authorization.substring(BEARER.length()).trim();
            // A header that is only "Bearer" with blanks counts as absent.
            if (!token.isEmpty()) {
                return Optional.of(token);
            }
        }
        return Optional.empty();
    }

    public static void setAuthenticationContext(ContainerRequestContext request, AuthenticationContext context)
    {
        // The HTTPS flag is read from the context being replaced so that the new one reports the
        // same value.
        boolean secure = request.getSecurityContext().isSecure();
        Principal contextPrincipal = new CatalogPrincipal(context);
        request.setSecurityContext(new SecurityContext()
        {
            @Override
            public Principal getUserPrincipal()
            {
                return contextPrincipal;
            }

            @Override
            public boolean isUserInRole(String role)
            {
                // Roles are never reported through this interface, whatever the principal holds.
                return false;
            }

            @Override
            public boolean isSecure()
            {
                return secure;
            }

            @Override
            public String getAuthenticationScheme()
            {
                return AUTH_SCHEME_VALVARIO_CATALOG;
            }
        });
    }

    public static AuthenticationContext getAuthenticationContext(SecurityContext securityContext)
    {
        AuthenticationContext context = getAuthenticationContextInternal(securityContext);
        if (context != null) {
            return context;
        }
        // Raised when no CatalogPrincipal was stored on the request.
        throw new CatalogAuthenticationException();
    }

    public static AuthenticationContext getAuthenticatedContextOrAnonymous(SecurityContext securityContext)
    {
        AuthenticationContext context = getAuthenticationContextInternal(securityContext);
        return context != null ? context : ANONYMOUS_CONTEXT;
    }

    private static AuthenticationContext getAuthenticationContextInternal(SecurityContext securityContext)
    {
        if (securityContext == null) {
            return null;
        }
        Principal principal = securityContext.getUserPrincipal();
        // A null principal also fails the instanceof check, so it yields null as well.
        if (!(principal instanceof CatalogPrincipal catalogPrincipal)) {
            return null;
        }
        return catalogPrincipal.context();
    }

    public static String generateRandomString(int length)
    {
        // A length of 32 gives 32 × 6 = 192 random bits.
        Verify.verify(length > 0);
        char[] res = new char[length];
        for (int i = 0; i < length; ++i) {
            res[i] = RANDOMIZED_ALPHABET[RANDOM.nextInt(RANDOMIZED_ALPHABET.length)];
        }
        return new String(res);
    }

    public static String hashPassword(String password)
    {
        // Surrounding blanks are trimmed before hashing.
        password = normalizeNotEmpty(password, "Password cannot be empty");
        // The limit counts UTF-8 bytes, not characters: 72 ASCII characters pass, while 25
        // three-byte characters (75 bytes) fail.
        if (password.getBytes(StandardCharsets.UTF_8).length > BCRYPT_MAX_PASSWORD_LENGTH) {
            throw new CatalogBadRequestException("Password length cannot be greater than " + BCRYPT_MAX_PASSWORD_LENGTH);
        }
        // Version 2a with a salt chosen by the library, so hashing the same password twice gives
        // different strings.
        return BCrypt.with(BCrypt.Version.VERSION_2A).hashToString(BCRYPT_COST, password.toCharArray());
    }

    public static boolean passwordMatches(String password, Optional<String> hashedPassword)
    {
        // With no stored hash the result is false and bcrypt is never called. The verifier reads
        // salt and cost from the stored hash.
        return hashedPassword.isPresent() && BCrypt.verifyer().verify(password.toCharArray(), hashedPassword.get()).verified;
    }

    public static String flattenIcebergNamespace(Namespace namespace)
    {
        // Both an empty namespace and a nested one are rejected.
        if (namespace.length() != 1) {
            throw new CatalogUnsupportedOperationException("Nested namespaces are not supported");
        }
        return namespace.level(0);
    }

    /**
     * Null arguments count as empty. Removals apply first, then additions, and a key that appears
     * in both throws. For example, {a=1, b=2} with c=3 added and a removed gives {b=2, c=3}.
     * ImmutableMap.copyOf throws on any null key or value.
     */
    public static Map<String, String> mergeProperties(
            Map<String, String> properties,
            Map<String, String> addedProperties,
            Set<String> removedProperties)
    {
        if (properties == null) {
            properties = Map.of();
        }
        if (addedProperties == null) {
            addedProperties = Map.of();
        }
        if (removedProperties == null) {
            removedProperties = Set.of();
        }
        Map<String, String> res = new HashMap<>(properties);

        for (String key : removedProperties) {
            if (addedProperties.containsKey(key)) {
                throw new CatalogPropertyConflictException(key);
            }
            res.remove(key);
        }
        res.putAll(addedProperties);

        return ImmutableMap.copyOf(res);
    }

    public static String normalizeNotEmpty(String value, String errorMessage)
    {
        // Throws on null or blank input, and returns the value trimmed.
        if (isNullOrEmpty(value)) {
            throw new CatalogBadRequestException(errorMessage);
        }
        return value.trim();
    }

    private static boolean isNullOrEmpty(String value)
    {
        return value == null || value.trim().isEmpty();
    }

    public static CatalogFileSystemType resolveFileSystemType(String typeStr)
    {
        typeStr = normalizeNotEmpty(typeStr, "File system type cannot be empty");
        // The match is case-insensitive against the enum constant names after trimming.
        for (CatalogFileSystemType type : CatalogFileSystemType.values()) {
            if (type.name().equalsIgnoreCase(typeStr)) {
                return type;
            }
        }
        throw new CatalogBadRequestException(String.format("Unsupported file system type \"%s\"", typeStr));
    }

    public static CatalogComputeEngineType resolveComputeEngineType(String typeStr)
    {
        typeStr = normalizeNotEmpty(typeStr, "Compute engine type cannot be empty");
        // Works the same way as resolveFileSystemType, with its own error text.
        for (CatalogComputeEngineType type : CatalogComputeEngineType.values()) {
            if (type.name().equalsIgnoreCase(typeStr)) {
                return type;
            }
        }
        throw new CatalogBadRequestException(String.format("Unsupported compute engine type \"%s\"", typeStr));
    }
}
