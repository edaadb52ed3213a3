/*
 * Manages catalog principals (users and roles), their role grants, ownership and access tokens,
 * and authenticates callers by password, stored access token, short-lived JWT or an external
 * OpenID Connect token. Each mutating call normalizes names, loads the target from PrincipalStore,
 * asks the Authorizer, writes to the store and emits an event to the listener manager. Most writes
 * run under the cache's write lock and then drop the affected name and token-id entries, so later
 * lookups do not return stale roles. Authentication goes through a PrincipalLoader that checks the
 * cache first, falls back to the store and caches successful results. initialize must run once at
 * startup to create the first admin.
 */
package ru.valvario.catalog.core.principal;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Predicate;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableSet;
import com.google.inject.Inject;

import io.airlift.log.Logger;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.Instant;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiPredicate;
import java.util.stream.Collectors;

import ru.valvario.catalog.CatalogObjectNameValidation;
import ru.valvario.catalog.CatalogUtils;
import ru.valvario.catalog.config.CatalogConfig;
import ru.valvario.catalog.core.PageData;
import ru.valvario.catalog.core.eventlistener.CatalogEventListenerManager;
import ru.valvario.catalog.core.principal.cache.PrincipalServiceCache;
import ru.valvario.catalog.core.principal.cache.PrincipalServiceCacheEntry;
import ru.valvario.catalog.core.security.authorization.Authorizer;
import ru.valvario.catalog.core.security.authorization.PrivilegeInternalService;
import ru.valvario.catalog.core.security.authorization.predicate.AuthorizerPrincipalPredicate;
import ru.valvario.catalog.core.security.provider.SecurityProviderService;
import ru.valvario.catalog.spi.client.ResultPage;
import ru.valvario.catalog.spi.eventlistener.CatalogPrincipalEvent;
import ru.valvario.catalog.spi.eventlistener.CatalogRoleEvent;
import ru.valvario.catalog.spi.eventlistener.CatalogTemporaryTokenEvent;
import ru.valvario.catalog.spi.eventlistener.CatalogTokenEvent;
import ru.valvario.catalog.spi.exception.CatalogAccessTokenDoesNotExistException;
import ru.valvario.catalog.spi.exception.CatalogAuthenticationException;
import ru.valvario.catalog.spi.exception.CatalogBadRequestException;
import ru.valvario.catalog.spi.exception.CatalogInternalServerErrorException;
import ru.valvario.catalog.spi.exception.CatalogPrincipalAlreadyExistsException;
import ru.valvario.catalog.spi.exception.CatalogPrincipalDoesNotExistException;
import ru.valvario.catalog.spi.model.AccessTokenCreateRequest;
import ru.valvario.catalog.spi.model.AccessTokenCreateResponse;
import ru.valvario.catalog.spi.model.AccessTokenCreateTemporaryResponse;
import ru.valvario.catalog.spi.model.AccessTokenListResponse;
import ru.valvario.catalog.spi.model.GrantRoleRequest;
import ru.valvario.catalog.spi.model.PrincipalCreateRequest;
import ru.valvario.catalog.spi.model.PrincipalInfo;
import ru.valvario.catalog.spi.model.PrincipalListResponse;
import ru.valvario.catalog.spi.model.PrincipalUpdateRequest;
import ru.valvario.catalog.spi.model.RevokeRoleRequest;
import ru.valvario.catalog.spi.model.RoleMemberInfo;
import ru.valvario.catalog.spi.model.RoleMembersResponse;
import ru.valvario.catalog.spi.model.UpdateResponse;
import ru.valvario.catalog.spi.security.CatalogOpenIDConnectAuthenticator;
import ru.valvario.catalog.spi.security.CatalogSecurityProvider;
import ru.valvario.catalog.spi.security.OIDCPrincipal;
import ru.valvario.catalog.store.PrincipalStore;

import static com.google.common.base.Preconditions.checkState;
import static java.lang.Math.max;
import static java.lang.String.format;
import static java.nio.file.StandardOpenOption.TRUNCATE_EXISTING;
import static java.nio.file.attribute.PosixFilePermission.OWNER_READ;
import static java.nio.file.attribute.PosixFilePermission.OWNER_WRITE;
import static java.util.Objects.requireNonNull;

public class PrincipalService
{
    private static final Logger logger = Logger.get(PrincipalService.class);

    /**
     * Owner read and write only, so the generated initial admin token file is not readable by
     * other local accounts on POSIX file systems.
     */
    private static final FileAttribute<?> INITIAL_ACCESS_TOKEN_FILE_ATTRIBUTES = PosixFilePermissions.asFileAttribute(Set.of(OWNER_READ, OWNER_WRITE));

    /**
     * Reserved prefix; any normalized principal name starting with it is treated as built-in and
     * cannot be created, renamed to, updated or deleted here.
     */
    private static final String BUILTIN_PREFIX = "builtin";

    /**
     * Prefix of every generated access token id; the id is this prefix followed by a UUID with its
     * hyphens removed.
     */
    public static final String CLIENT_ID_PREFIX = "U-";

    private final Authorizer authorizer;
    private final PrincipalStore store;
    private final PrincipalRoleIdService roleIdService;
    private final CatalogConfig config;
    private final JwtTokenManager jwtTokenManager;
    /**
     * Default lifetime for temporary JWTs, in whole seconds and never below one.
     */
    private final int jwtTtlSeconds;
    /**
     * Guards initialize so the admin bootstrap runs at most once per service instance even if it
     * is called again.
     */
    private final AtomicBoolean initialized = new AtomicBoolean();
    private final PrincipalServiceCache principalCache;
    private final PrivilegeInternalService privilegeInternalService;
    private final SecurityProviderService securityProviderService;
    private final CatalogEventListenerManager eventListenerManager;

    @Inject
    public PrincipalService(
            CatalogConfig config,
            Authorizer authorizer,
            PrincipalStore store,
            PrincipalRoleIdService roleIdService,
            JwtTokenManager jwtTokenManager,
            PrincipalServiceCache principalCache,
            PrivilegeInternalService privilegeInternalService,
            SecurityProviderService securityProviderService,
            CatalogEventListenerManager eventListenerManager)
    {
        this.authorizer = requireNonNull(authorizer, "authorizer");
        this.store = requireNonNull(store, "store");
        this.roleIdService = requireNonNull(roleIdService, "roleIdService");
        this.config = requireNonNull(config, "config");
        this.principalCache = requireNonNull(principalCache, "principalCache");
        this.jwtTokenManager = requireNonNull(jwtTokenManager, "jwtTokenManager");
        // The configured TTL is rounded to whole seconds and clamped to at least 1, so a value
        // such as 400 ms, which rounds to 0, still yields a 1-second token.
        this.jwtTtlSeconds = max((int) config.getJwtTokenTtl().roundTo(TimeUnit.SECONDS), 1);
        this.privilegeInternalService = requireNonNull(privilegeInternalService, "privilegeInternalService");
        this.securityProviderService = requireNonNull(securityProviderService, "securityPluginService");
        this.eventListenerManager = requireNonNull(eventListenerManager, "eventListenerManager");
    }

    /**
     * The id is 34 characters: two for the prefix plus the 32 hex digits left after removing the
     * four hyphens from the 36-character UUID text.
     */
    private static String createAccessTokenId()
    {
        return CLIENT_ID_PREFIX + UUID.randomUUID().toString().replace("-", "");
    }

    // The token is its ID, a colon and random characters, 72 characters in total
    private static String createAccessToken(String accessTokenId)
    {
        // The random part takes whatever is left of BCRYPT_MAX_PASSWORD_LENGTH after the id and
        // the colon, so for a 34-character id it is that limit minus 35; loaderByAccessToken later
        // splits on the colon to recover the id.
        return accessTokenId + ":" + CatalogUtils.generateRandomString(CatalogUtils.BCRYPT_MAX_PASSWORD_LENGTH - accessTokenId.length() - 1);
    }

    @PostConstruct
    public void initialize()
    {
        // Only the first caller proceeds; later calls return at once.
        if (!initialized.compareAndSet(false, true)) {
            return;
        }

        // The bootstrap happens only on an empty installation; once any user principal exists,
        // configuration changes to the admin name or password have no effect here.
        if (store.countUserPrincipals() > 0) {
            return;
        }

        String initialAdminPrincipal;

        try {
            // A bad admin name is wrapped as an internal server error so startup fails with the
            // property name in the message.
            initialAdminPrincipal = CatalogObjectNameValidation.VALIDATION_PRINCIPAL.normalizeObjectName(config.getAdminPrincipal());
        }
        catch (Exception e) {
            throw new CatalogInternalServerErrorException(format("Invalid property %s: %s", "admin-principal", e.getMessage()), e);
        }

        boolean printAccessToken;

        String hashedInitialAdminPassword;

        // With no configured password the admin gets a random password whose value is discarded
        // after hashing, so it cannot log in by password, and an access token is issued instead.
        if (config.getAdminPassword() == null || config.getAdminPassword().isEmpty()) {
            printAccessToken = true;
            hashedInitialAdminPassword = CatalogUtils.hashPassword(CatalogUtils.generateRandomString(CatalogUtils.BCRYPT_MAX_PASSWORD_LENGTH));
        }
        else {
            printAccessToken = false;
            hashedInitialAdminPassword = CatalogUtils.hashPassword(config.getAdminPassword());
        }

        // The admin is created active, with the internal provider, directly granted the admin
        // role, and owned by the admin role id; an empty result means a principal with this name
        // already exists, and then nothing is logged or issued.
        Optional<UUID> principalId = store.createPrincipalIfNotExists(
                initialAdminPrincipal,
                PrincipalType.USER,
                hashedInitialAdminPassword,
                Map.of(roleIdService.adminRoleId(), "builtin.admin"),
                true,
                SecurityProviderService.INTERNAL_PROVIDER_ID,
                Map.of(),
                roleIdService.adminRoleId());

        if (principalId.isPresent()) {
            logger.info("Created initial admin principal: " + initialAdminPrincipal);

            if (printAccessToken) {
                // The principal is reloaded by name so createAccessToken runs as the admin itself
                // and passes its own authorization check.
                AuthenticatedPrincipal initialAdminPrincipalValue = principal(initialAdminPrincipal);

                String accessToken = createAccessToken(initialAdminPrincipalValue, new AccessTokenCreateRequest(initialAdminPrincipal, "Initial access token")).getAccessToken();
                printInitialAccessToken(accessToken);
            }
            else {
                logger.info("Skipping initial access token creation because an explicit admin password has been provided");
            }
        }
    }

    private void printInitialAccessToken(String accessToken)
    {
        Path path = config.getAdminAccessTokenFilePath().toPath();

        try {
            // createFile fails when the path already exists, so any old token file is removed
            // first.
            Files.deleteIfExists(path);

            Path parentPath = path.getParent();

            if (parentPath != null) {
                Files.createDirectories(parentPath);
            }

            // Creating the file with the owner-only attributes before writing means the token
            // never sits in a file with wider permissions.
            Files.createFile(path, INITIAL_ACCESS_TOKEN_FILE_ATTRIBUTES);
            Files.writeString(path, accessToken, TRUNCATE_EXISTING);
            logger.info("Created initial access token file: " + path);
        }
        catch (IOException e) {
            // On any I/O failure the token is written to the log so the administrator can still
            // obtain it.
            logger.warn(e, "Failed to create initial access token file, token will be printed to the log: " + e.getMessage());
            logger.info("Created initial access token: " + accessToken);
        }
    }

    @VisibleForTesting
    public String getAdminPrincipal()
    {
        return config.getAdminPrincipal();
    }

    @VisibleForTesting
    public String getAdminPassword()
    {
        return config.getAdminPassword();
    }

    /**
     * Authorization happens before any validation, so an unauthorized caller is rejected even for
     * a malformed request.
     */
    public void createPrincipal(AuthenticatedPrincipal currentPrincipal, PrincipalCreateRequest request)
    {
        authorizer.authorizePrincipalCreate(currentPrincipal);

        String normalizedPrincipalName = CatalogObjectNameValidation.VALIDATION_PRINCIPAL.normalizeObjectName(request.getPrincipalName());

        if (isBuiltinRole(normalizedPrincipalName)) {
            throw new CatalogBadRequestException(format("Principal name cannot start with \"%s\"", BUILTIN_PREFIX));
        }

        String principalType = request.getPrincipalType();
        // An unrecognized type string yields a bad request naming the original value.
        PrincipalType normalizedPrincipalType = PrincipalType.resolveFromString(principalType)
                .orElseThrow(() -> new CatalogBadRequestException("Unsupported principal type: \"" + principalType + "\""));

        String hashedPassword;
        boolean active;
        UUID identifiedWith;

        if (normalizedPrincipalType == PrincipalType.USER) {
            // A user may be created without a password, in which case no hash is stored; a present
            // but empty password is rejected by normalizeNotEmpty.
            String password = request.getPassword() != null ? CatalogUtils.normalizeNotEmpty(request.getPassword(), "Password cannot be empty") : null;
            hashedPassword = password != null ? CatalogUtils.hashPassword(password) : null;
            // Users default to active when the request leaves the flag unset.
            active = request.getActive() != null ? request.getActive() : true;
            // An absent identifiedWith is passed as an empty Optional and resolved by the security
            // provider service on behalf of the caller.
            identifiedWith = securityProviderService.resolveProviderId(currentPrincipal, Optional.ofNullable(request.getIdentifiedWith()));
        }
        else {
            // Roles may not carry a password, an inactive flag or an authentication provider; they
            // are always stored active with no hash and no provider.
            if (request.getPassword() != null) {
                throw new CatalogBadRequestException("Role cannot have a password");
            }

            if (request.getActive() != null && !request.getActive()) {
                throw new CatalogBadRequestException("Role cannot be inactive");
            }

            if (request.getIdentifiedWith() != null) {
                throw new CatalogBadRequestException("Cannot change authentication for role");
            }

            hashedPassword = null;
            active = true;
            identifiedWith = null;
        }

        principalCache.withWriteLock(() -> {
            // The creator becomes the owner; an empty result means the name is already taken and
            // is reported as a conflict.
            Optional<UUID> principalId = store.createPrincipalIfNotExists(
                    normalizedPrincipalName,
                    normalizedPrincipalType,
                    hashedPassword,
                    Map.of(),
                    active,
                    identifiedWith,
                    request.getProperties(),
                    currentPrincipal.id());
            if (principalId.isEmpty()) {
                throw new CatalogPrincipalAlreadyExistsException(normalizedPrincipalName);
            }

            // The event carries the request's name and type as given, not their normalized forms.
            eventListenerManager.principalEvent(new CatalogPrincipalEvent(
                    Instant.now(),
                    CatalogPrincipalEvent.EventType.CREATE_PRINCIPAL,
                    currentPrincipal.name(),
                    request.getPrincipalName(),
                    request.getPrincipalType()));
        });
    }

    public void updatePrincipal(AuthenticatedPrincipal currentPrincipal, String principalName, PrincipalUpdateRequest request)
    {
        String normalizedPrincipalName = CatalogObjectNameValidation.VALIDATION_PRINCIPAL.normalizeObjectName(principalName);

        if (isBuiltinRole(normalizedPrincipalName)) {
            throw new CatalogBadRequestException("Cannot update built-in principal");
        }

        // Each absent request field becomes an empty Optional and leaves that attribute unchanged;
        // only present fields are validated and normalized.
        Optional<String> newPrincipalName = request.getPrincipalName() != null ? Optional.of(CatalogObjectNameValidation.VALIDATION_PRINCIPAL.normalizeObjectName(request.getPrincipalName().getValue())) : Optional.empty();
        Optional<String> newPassword = request.getPassword() != null ? Optional.of(CatalogUtils.normalizeNotEmpty(request.getPassword().getValue(), "Password cannot be empty")) : Optional.empty();
        Optional<Boolean> newActive = request.getActive() != null ? Optional.of(request.getActive().getValue()) : Optional.empty();

        Map<String, String> updatedProperties = request.getUpdatedProperties();
        Set<String> removedProperties = request.getRemovedProperties();

        // A present identifiedWith whose value is null or empty is kept as an empty string instead
        // of being normalized, and that string is what resolveProviderId receives.
        Optional<String> newIdentifiedWith = request.getIdentifiedWith() != null
                ? Optional.of(request.getIdentifiedWith().getValue() == null || request.getIdentifiedWith().getValue().isEmpty()
                ? ""
                : CatalogObjectNameValidation.VALIDATION_SECURITY_PROVIDER.normalizeObjectName(request.getIdentifiedWith().getValue()))
                : Optional.empty();

        // A request in which every field is absent, and the property map and removal set are null
        // or empty, is rejected.
        if (newPrincipalName.isEmpty()
                && newPassword.isEmpty()
                && newActive.isEmpty()
                && (updatedProperties == null || updatedProperties.isEmpty())
                && (removedProperties == null || removedProperties.isEmpty())
                && newIdentifiedWith.isEmpty()) {
            throw new CatalogBadRequestException("Nothing to update");
        }

        // Renaming into the built-in namespace is rejected just like creating such a name.
        if (newPrincipalName.isPresent() && isBuiltinRole(newPrincipalName.get())) {
            throw new CatalogBadRequestException(format("Principal name cannot start with \"%s\"", BUILTIN_PREFIX));
        }

        principalCache.withWriteLock(() -> {
            // Loading and authorizing inside the write lock means the checks and the update see
            // the same stored principal.
            Optional<PrincipalDetails> principal = store.getPrincipalDetailsByName(normalizedPrincipalName, false);
            if (principal.isEmpty()) {
                throw new CatalogPrincipalDoesNotExistException(normalizedPrincipalName);
            }

            authorizer.authorizePrincipalAlter(currentPrincipal, principal.get().toSecurable());

            // Password, active flag and provider changes are rejected for roles only after
            // loading, because the type is known only from the store.
            if (newPassword.isPresent() && principal.get().type() == PrincipalType.ROLE) {
                throw new CatalogBadRequestException("Cannot change password for role");
            }

            if (newActive.isPresent() && principal.get().type() == PrincipalType.ROLE) {
                throw new CatalogBadRequestException("Cannot change active flag for role");
            }

            // Starts from the stored provider, which may be null, and is replaced only when the
            // request names a new one.
            UUID resolvedIdentifiedWith = principal.get().identifiedWith().orElse(null);

            if (newIdentifiedWith.isPresent()) {
                if (principal.get().type() == PrincipalType.ROLE) {
                    throw new CatalogBadRequestException("Cannot change authentication for role");
                }
                resolvedIdentifiedWith = securityProviderService.resolveProviderId(currentPrincipal, newIdentifiedWith);
            }

            String resolvedPrincipalName = newPrincipalName.orElse(principal.get().name());
            boolean resolvedActive = newActive.orElse(principal.get().active());

            // New properties are merged into the stored ones, with updated entries applied and
            // removed keys dropped.
            Map<String, String> resolvedProperties = CatalogUtils.mergeProperties(principal.get().properties(), updatedProperties, removedProperties);

            // The password is trimmed before hashing; a false result means the principal
            // disappeared between the load and the update.
            boolean updated = store.updatePrincipalIfExists(principal.get().id(), resolvedPrincipalName, resolvedActive, resolvedIdentifiedWith, resolvedProperties, newPassword.map(v -> CatalogUtils.hashPassword(v.trim())));
            if (!updated) {
                throw new CatalogPrincipalDoesNotExistException(normalizedPrincipalName);
            }

            eventListenerManager.principalEvent(new CatalogPrincipalEvent(
                    Instant.now(),
                    CatalogPrincipalEvent.EventType.UPDATE_PRINCIPAL,
                    currentPrincipal.name(),
                    newPrincipalName.orElse(principalName),
                    principal.get().type().getCaption()));

            // The cache is cleared under the old normalized name together with every token id of
            // the principal, because cached entries hold the old name, flags and roles.
            Collection<String> accessTokenIds = store.listAccessTokenIds(principal.get().id());
            principalCache.invalidatePrincipalNameAndAccessTokenIds(normalizedPrincipalName, accessTokenIds);
        });
    }

    public void deletePrincipal(AuthenticatedPrincipal currentPrincipal, String principalName)
    {
        String normalizedPrincipalName = CatalogObjectNameValidation.VALIDATION_PRINCIPAL.normalizeObjectName(principalName);

        if (isBuiltinRole(normalizedPrincipalName)) {
            throw new CatalogBadRequestException("Cannot delete built-in principal");
        }

        // The load and the self-delete and authorization checks run before the write lock is
        // taken.
        Optional<PrincipalDetails> principalDetails = store.getPrincipalDetailsByName(normalizedPrincipalName, false);
        if (principalDetails.isEmpty()) {
            throw new CatalogPrincipalDoesNotExistException(normalizedPrincipalName);
        }

        UUID principalId = principalDetails.get().id();

        // A caller cannot delete the principal it is authenticated as.
        if (currentPrincipal.id().equals(principalId)) {
            throw new CatalogBadRequestException("Cannot delete self");
        }

        authorizer.authorizePrincipalDrop(currentPrincipal, principalDetails.get().toSecurable());

        principalCache.withWriteLock(() -> {
            // Token ids are collected before the delete so their cache entries can be removed
            // afterwards.
            Collection<String> accessTokenIds = store.listAccessTokenIds(principalId);

            boolean deleted = store.deletePrincipalIfExists(principalId, normalizedPrincipalName);
            if (!deleted) {
                throw new CatalogPrincipalDoesNotExistException(normalizedPrincipalName);
            }

            principalCache.invalidatePrincipalNameAndAccessTokenIds(normalizedPrincipalName, accessTokenIds);
        });

        eventListenerManager.principalEvent(new CatalogPrincipalEvent(
                Instant.now(),
                CatalogPrincipalEvent.EventType.DELETE_PRINCIPAL,
                currentPrincipal.name(),
                principalName,
                principalDetails.get().type().getCaption()));

        // Privileges are cleared after the lock is released and the event is sent.
        privilegeInternalService.clearPrivileges();
    }

    public PrincipalInfo getPrincipal(AuthenticatedPrincipal currentPrincipal, String principalName)
    {
        String normalizedPrincipalName = CatalogObjectNameValidation.VALIDATION_PRINCIPAL.normalizeObjectName(principalName);

        // The existence check comes before authorization, so an unknown name yields does-not-exist
        // whatever the caller's rights.
        Optional<PrincipalInfoEx> info = store.getPrincipal(normalizedPrincipalName);
        if (info.isEmpty()) {
            throw new CatalogPrincipalDoesNotExistException(normalizedPrincipalName);
        }

        authorizer.authorizePrincipalDescribe(currentPrincipal, info.get().toSecurable());

        return info.get().info();
    }

    public PrincipalListResponse listPrincipals(AuthenticatedPrincipal currentPrincipal, Optional<String> principalType, Optional<Boolean> active, ResultPage page)
    {
        // The authorizer returns a predicate that the store applies to each candidate row, so each
        // page holds only principals the caller may see.
        AuthorizerPrincipalPredicate predicate = authorizer.authorizePrincipalList(currentPrincipal);

        PageData<PrincipalInfoEx> pageData = store.listPrincipals(
                principalType,
                active,
                page,
                info -> predicate.test(info.toSecurable()));

        return new PrincipalListResponse(
                pageData.pageData().stream().map(PrincipalInfoEx::info).toList(),
                pageData.nextPageToken(),
                pageData.prevPageToken());
    }

    /**
     * Returns false when the new owner already owns the principal and true after a change;
     * everything, including name normalization, runs under the write lock.
     */
    public boolean grantOwnership(AuthenticatedPrincipal currentPrincipal, String principalName, AuthenticatedPrincipal newOwnerPrincipal)
    {
        return principalCache.withWriteLock(() -> {
            String normalizedPrincipalName = CatalogObjectNameValidation.VALIDATION_PRINCIPAL.normalizeObjectName(principalName);

            Optional<PrincipalDetails> principal = store.getPrincipalDetailsByName(normalizedPrincipalName, false);
            if (principal.isEmpty()) {
                throw new CatalogPrincipalDoesNotExistException(normalizedPrincipalName);
            }

            authorizer.authorizeGrantOwnership(currentPrincipal, principal.get().toSecurable());

            // ownerId is an Optional, so it is compared against an Optional of the new owner's id.
            if (principal.get().ownerId().equals(Optional.of(newOwnerPrincipal.id()))) {
                return false;
            }

            boolean updated = store.updatePrincipalOwnerIfExists(principal.get().id(), newOwnerPrincipal.id());
            if (!updated) {
                throw new CatalogPrincipalDoesNotExistException(normalizedPrincipalName);
            }

            Collection<String> accessTokenIds = store.listAccessTokenIds(principal.get().id());
            principalCache.invalidatePrincipalNameAndAccessTokenIds(normalizedPrincipalName, accessTokenIds);

            return true;
        });
    }

    public UpdateResponse grantRole(AuthenticatedPrincipal currentPrincipal, GrantRoleRequest request)
    {
        // A null or empty role list is rejected before any lookup.
        if (request.getRoles() == null || request.getRoles().isEmpty()) {
            throw new CatalogBadRequestException("No roles provided");
        }

        String normalizedPrincipalName = CatalogObjectNameValidation.VALIDATION_PRINCIPAL.normalizeObjectName(request.getPrincipalName());
        // Normalizing into a set removes duplicates, so naming one role twice grants it once.
        Set<String> normalizedRoleNames = request.getRoles().stream().map(CatalogObjectNameValidation.VALIDATION_ROLE::normalizeObjectName).collect(Collectors.toSet());

        // The public role cannot receive grants.
        if ("builtin.public".equals(normalizedPrincipalName)) {
            throw new CatalogBadRequestException(format("Cannot grant role to \"%s\"", "builtin.public"));
        }

        return principalCache.withWriteLock(() -> {
            PrincipalDetails principal = store.getPrincipalDetailsByName(normalizedPrincipalName, false)
                    .orElseThrow(() -> new CatalogPrincipalDoesNotExistException(normalizedPrincipalName));

            Map<UUID, String> roles = new HashMap<>();

            // Each role must exist, pass the grant authorization, be a role rather than a user,
            // and differ from the grantee; the first failing role aborts the whole request before
            // anything is stored.
            for (String roleName : normalizedRoleNames) {
                PrincipalDetails role = store.getPrincipalDetailsByName(roleName, false)
                        .orElseThrow(() -> new CatalogPrincipalDoesNotExistException(roleName));

                authorizer.authorizeRoleGrant(currentPrincipal, role.toSecurable());

                if (role.type() == PrincipalType.USER) {
                    throw new CatalogBadRequestException(format("\"%s\" references a user", roleName));
                }

                if (role.id().equals(principal.id())) {
                    throw new CatalogBadRequestException("Role and principal cannot be the same");
                }

                // The public role is skipped instead of stored; a request naming only the public
                // role reaches grantRoles with an empty map.
                if (role.id().equals(roleIdService.publicRoleId())) {
                    continue;
                }

                roles.put(role.id(), role.name());
            }

            // When the store reports no change, no event is sent and the cache is left untouched.
            boolean updated = store.grantRoles(principal.id(), principal.name(), roles);
            if (!updated) {
                return new UpdateResponse(false);
            }

            // The event lists the roles as written in the request, including any skipped public
            // role.
            eventListenerManager.roleEvent(new CatalogRoleEvent(
                    Instant.now(),
                    CatalogRoleEvent.EventType.GRANT,
                    currentPrincipal.name(),
                    principal.name(),
                    request.getRoles()));

            Collection<String> accessTokenIds = store.listAccessTokenIds(principal.id());
            principalCache.invalidatePrincipalNameAndAccessTokenIds(normalizedPrincipalName, accessTokenIds);

            return new UpdateResponse(true);
        });
    }

    public UpdateResponse revokeRole(AuthenticatedPrincipal currentPrincipal, RevokeRoleRequest request)
    {
        // Validation mirrors grantRole: non-empty list, roles deduplicated after normalization,
        // and the public role excluded as a target.
        if (request.getRoles() == null || request.getRoles().isEmpty()) {
            throw new CatalogBadRequestException("No roles provided");
        }

        String normalizedPrincipalName = CatalogObjectNameValidation.VALIDATION_PRINCIPAL.normalizeObjectName(request.getPrincipalName());
        Set<String> normalizedRoleNames = request.getRoles().stream().map(CatalogObjectNameValidation.VALIDATION_ROLE::normalizeObjectName).collect(Collectors.toSet());

        if ("builtin.public".equals(normalizedPrincipalName)) {
            throw new CatalogBadRequestException(format("Cannot revoke role from \"%s\"", "builtin.public"));
        }

        return principalCache.withWriteLock(() -> {
            PrincipalDetails principal = store.getPrincipalDetailsByName(normalizedPrincipalName, false)
                    .orElseThrow(() -> new CatalogPrincipalDoesNotExistException(normalizedPrincipalName));

            Set<UUID> roleIds = new HashSet<>();

            for (String roleName : normalizedRoleNames) {
                PrincipalDetails role = store.getPrincipalDetailsByName(roleName, false)
                        .orElseThrow(() -> new CatalogPrincipalDoesNotExistException(roleName));

                authorizer.authorizeRoleRevoke(currentPrincipal, role.toSecurable());

                if (role.type() == PrincipalType.USER) {
                    throw new CatalogBadRequestException(format("\"%s\" references a user", roleName));
                }

                if (role.id().equals(principal.id())) {
                    throw new CatalogBadRequestException("Role and principal cannot be the same");
                }

                // Unlike grantRole, naming the public role here is an error, not a skip.
                if (role.id().equals(roleIdService.publicRoleId())) {
                    throw new CatalogBadRequestException(format("Cannot revoke %s role", "builtin.public"));
                }

                // Revoking admin is refused only when the caller targets itself and currently
                // holds the admin role id; revoking admin from another principal passes this
                // check.
                UUID adminRoleId = roleIdService.adminRoleId();
                if (role.id().equals(adminRoleId)
                        && currentPrincipal.id().equals(principal.id())
                        && currentPrincipal.roleIds().contains(adminRoleId)) {
                    throw new CatalogBadRequestException(format("Cannot revoke role \"%s\" from self", "builtin.admin"));
                }

                roleIds.add(role.id());
            }

            // A false result means none of the listed roles were held, and the response reports no
            // update.
            boolean updated = store.revokeRoles(principal.id(), roleIds);
            if (!updated) {
                return new UpdateResponse(false);
            }

            eventListenerManager.roleEvent(new CatalogRoleEvent(
                    Instant.now(),
                    CatalogRoleEvent.EventType.REVOKE,
                    currentPrincipal.name(),
                    principal.name(),
                    request.getRoles()));

            Collection<String> accessTokenIds = store.listAccessTokenIds(principal.id());
            principalCache.invalidatePrincipalNameAndAccessTokenIds(normalizedPrincipalName, accessTokenIds);

            return new UpdateResponse(true);
        });
    }

    public RoleMembersResponse roleMembers(AuthenticatedPrincipal currentPrincipal, String roleName)
    {
        String normalizedRoleName = CatalogObjectNameValidation.VALIDATION_ROLE.normalizeObjectName(roleName);

        PrincipalDetails role = store.getPrincipalDetailsByName(normalizedRoleName, false)
                .orElseThrow(() -> new CatalogPrincipalDoesNotExistException(normalizedRoleName));

        // Authorization runs before the type check, so a caller without rights gets an
        // authorization error even for a user name.
        authorizer.authorizeRoleListMembers(currentPrincipal, role.toSecurable());

        if (role.type() != PrincipalType.ROLE) {
            throw new CatalogBadRequestException(format("Principal \"%s\" is not a role", roleName));
        }

        // The second argument is true only for the public role, letting the store handle its
        // membership differently.
        List<RoleMemberInfo> items = store.roleMembers(role.id(), roleIdService.publicRoleId().equals(role.id()));
        return new RoleMembersResponse(items);
    }

    public AccessTokenCreateTemporaryResponse createTemporaryAccessToken(AuthenticationContext actorContext, String subject)
    {
        // Uses the configured TTL computed in the constructor.
        return createTemporaryAccessToken(actorContext, subject, jwtTtlSeconds);
    }

    public AccessTokenCreateTemporaryResponse createTemporaryAccessToken(AuthenticationContext actorContext, String subject, Integer ttl)
    {
        // The subject must be able to authenticate with catalog-issued tokens.
        Optional<AuthenticatedPrincipal> subjectPrincipal = authenticateByName(subject, true);
        if (subjectPrincipal.isEmpty()) {
            // When the subject is unknown or refused, a principal bound to an OpenID Connect
            // provider gets a bad request explaining why, and every other case gets a plain
            // authentication failure.
            principalSecurityProvider(subject).securityProviderId().ifPresent(this::rejectCatalogTokensForOpenIDConnect);
            throw new CatalogAuthenticationException();
        }

        // If the subject is the caller itself the context is reused; otherwise impersonation rules
        // and authorization apply.
        AuthenticationContext impersonatedContext = impersonate(actorContext, subjectPrincipal.get());

        // The JWT carries only the actor and subject names; their roles are looked up again when
        // the token is used.
        String subjectToken = jwtTokenManager.wrapCredentials(
                new JwtCredentials(impersonatedContext.actor().name(), impersonatedContext.subject().name()),
                ttl);

        eventListenerManager.temporaryTokenEvent(new CatalogTemporaryTokenEvent(
                Instant.now(),
                actorContext.actor().name(),
                subject,
                ttl));

        return new AccessTokenCreateTemporaryResponse(subject, subjectToken, ttl);
    }

    /**
     * Returns the actor and subject stored in a JWT, or empty when the token manager rejects it.
     */
    public Optional<JwtCredentials> getTemporaryAccessTokenCredentials(String token)
    {
        return jwtTokenManager.unwrapCredentials(token);
    }

    public AccessTokenCreateResponse createAccessToken(AuthenticatedPrincipal currentPrincipal, AccessTokenCreateRequest request)
    {
        String normalizedPrincipalName = CatalogObjectNameValidation.VALIDATION_PRINCIPAL.normalizeObjectName(request.getPrincipalName());

        Optional<PrincipalDetails> principal = store.getPrincipalDetailsByName(normalizedPrincipalName, false);
        if (principal.isEmpty()) {
            throw new CatalogPrincipalDoesNotExistException(normalizedPrincipalName);
        }

        authorizer.authorizePrincipalCreateAccessToken(currentPrincipal, principal.get().toSecurable());

        // Only users can hold access tokens.
        if (principal.get().type() != PrincipalType.USER) {
            throw new CatalogBadRequestException("Cannot create access token for " + principal.get().type().getCaption());
        }

        // A user without a provider id makes orElseThrow fail; users bound to an OpenID Connect
        // provider are refused catalog tokens.
        rejectCatalogTokensForOpenIDConnect(principal.get().identifiedWith().orElseThrow());

        String accessTokenId = createAccessTokenId();
        String accessToken = createAccessToken(accessTokenId);
        // Only the hash is stored; the plain token is returned once in the response and cannot be
        // retrieved later.
        String hashedAccessToken = CatalogUtils.hashPassword(accessToken);

        principalCache.withWriteLock(() -> {
            store.createAccessToken(principal.get().id(), normalizedPrincipalName, accessTokenId, hashedAccessToken, request.getDescription());
        });

        eventListenerManager.tokenEvent(new CatalogTokenEvent(
                Instant.now(),
                CatalogTokenEvent.EventType.CREATE_TOKEN,
                currentPrincipal.name(),
                request.getPrincipalName()));

        return new AccessTokenCreateResponse(accessTokenId, accessToken);
    }

    /**
     * Throws a bad request when the given provider is an OpenID Connect provider, otherwise
     * returns normally.
     */
    private void rejectCatalogTokensForOpenIDConnect(UUID providerId)
    {
        if (securityProviderService.isOpenIDConnectProvider(providerId)) {
            throw new CatalogBadRequestException("Cannot use Example Metastore tokens for principal authenticated with OpenID Connect");
        }
    }

    public void deleteAccessToken(AuthenticatedPrincipal currentPrincipal, String accessTokenId)
    {
        String normalizedAccessTokenId = CatalogUtils.normalizeNotEmpty(accessTokenId, "Access token ID cannot be empty");

        // The owner is looked up by token id so authorization can check rights over that
        // principal.
        Optional<PrincipalDetails> principal = store.getPrincipalDetailsByAccessTokenId(normalizedAccessTokenId);
        if (principal.isEmpty()) {
            throw new CatalogAccessTokenDoesNotExistException(normalizedAccessTokenId);
        }

        authorizer.authorizePrincipalDropAccessToken(currentPrincipal, principal.get().toSecurable());

        principalCache.withWriteLock(() -> {
            // A false result means the token was deleted concurrently after the lookup.
            boolean deleted = store.deleteAccessTokenIfExists(normalizedAccessTokenId);
            if (!deleted) {
                throw new CatalogAccessTokenDoesNotExistException(normalizedAccessTokenId);
            }

            eventListenerManager.tokenEvent(new CatalogTokenEvent(
                    Instant.now(),
                    CatalogTokenEvent.EventType.DELETE_TOKEN,
                    currentPrincipal.name(),
                    principal.get().name()));

            // Only this token's cache entry is dropped; the principal's name entry stays.
            principalCache.invalidateAccessTokenId(normalizedAccessTokenId);
        });
    }

    public AccessTokenListResponse listAccessTokens(AuthenticatedPrincipal currentPrincipal, Optional<String> principalName, ResultPage page)
    {
        AuthorizerPrincipalPredicate authorizerPredicate = authorizer.authorizePrincipalListAccessTokens(currentPrincipal);
        // Adapts the authorizer predicate to token rows so the store can filter each page.
        Predicate<AccessTokenInfoEx> predicate = accessTokenInfo -> authorizerPredicate.test(accessTokenInfo.toSecurable());

        Optional<UUID> principalId = Optional.empty();

        // An unknown principal name yields an empty list with no page tokens rather than an error;
        // without a name, tokens of all principals are candidates.
        if (principalName.isPresent()) {
            String normalizePrincipalName = CatalogObjectNameValidation.VALIDATION_PRINCIPAL.normalizeObjectName(principalName.get());
            principalId = store.getPrincipalIdByName(normalizePrincipalName);
            if (principalId.isEmpty()) {
                return new AccessTokenListResponse(List.of(), null, null);
            }
        }

        return store.listAccessTokens(page, principalId, predicate);
    }

    /**
     * Name-only authentication, for callers whose identity is already established elsewhere,
     * checked with the provider's validatePrincipal.
     */
    public Optional<AuthenticatedPrincipal> authenticate(String principalName)
    {
        return authenticateByName(principalName, false);
    }

    /**
     * Like authenticate by name but checked with validatePrincipalForCatalogToken, the rule used
     * for catalog-issued tokens.
     */
    public Optional<AuthenticatedPrincipal> authenticateTemporaryTokenPrincipal(String principalName)
    {
        return authenticateByName(principalName, true);
    }

    /**
     * The id loader never reads or writes the cache, so each call goes to the store.
     */
    public Optional<AuthenticatedPrincipal> authenticate(UUID principalId)
    {
        return authenticate(loaderById(principalId), PrincipalAuthenticator::validatePrincipal);
    }

    private Optional<AuthenticatedPrincipal> authenticateByName(String principalName, boolean forCatalogToken)
    {
        // The flag chooses which authenticator check applies to the principal name.
        return authenticate(loaderByName(principalName, false), (authenticator, name) -> forCatalogToken ? authenticator.validatePrincipalForCatalogToken(name) : authenticator.validatePrincipal(name));
    }

    public Optional<AuthenticatedPrincipal> authenticate(String principalName, String password)
    {
        // Empty passwords are rejected before any lookup.
        String normalizedPassword = CatalogUtils.normalizeNotEmpty(password, "Password cannot be empty");

        // Password checks skip the cache and always load from the store with the password hash,
        // but a success still caches the principal by name.
        return principalCache.withReadLock(() -> authenticateStoredAndPutInCache(loaderByName(principalName, true), (principalAuthenticator, principalDetails) -> principalAuthenticator.authenticateByPassword(principalDetails, normalizedPassword)));
    }

    public Optional<AuthenticatedPrincipal> authenticateAccessToken(String accessToken)
    {
        // An empty loader means the token is null or not shaped as id:secret, and it fails without
        // touching the cache or store.
        Optional<PrincipalLoader> principalAccess = loaderByAccessToken(accessToken);
        if (principalAccess.isEmpty()) {
            return Optional.empty();
        }

        return authenticate(principalAccess.get(), PrincipalAuthenticator::validatePrincipalForCatalogToken);
    }

    /**
     * Shared path for checks that need only the principal name; runs under the cache read lock.
     */
    private Optional<AuthenticatedPrincipal> authenticate(PrincipalLoader principalLoader, BiPredicate<PrincipalAuthenticator, String> authenticateFunction)
    {
        return principalCache.withReadLock(() -> {
            // A cache hit is rechecked with the authenticator of the cached provider; if that
            // provider yields no authenticator or the check fails, the result is empty without
            // consulting the store.
            Optional<PrincipalServiceCacheEntry> cached = principalLoader.getFromCache(principalCache);
            if (cached.isPresent()) {
                Optional<PrincipalAuthenticator> authenticator = securityProviderService.principalAuthenticator(cached.get().identifiedWith());
                if (authenticator.isEmpty()) {
                    return Optional.empty();
                }

                // try-with-resources closes the authenticator whether or not the check passes.
                try (PrincipalAuthenticator authenticatorInstance = authenticator.get()) {
                    if (authenticateFunction.test(authenticatorInstance, cached.get().name())) {
                        return cached.map(PrincipalServiceCacheEntry::toPrincipal);
                    }
                }

                return Optional.empty();
            }

            // On a cache miss the same name-based check is applied to the stored details.
            return authenticateStoredAndPutInCache(principalLoader, (principalAuthenticator, principalDetails) -> authenticateFunction.test(principalAuthenticator, principalDetails.name()));
        });
    }

    /**
     * Loads from the store, refuses principals that cannot authenticate, runs the check with the
     * principal's provider and caches only successful results.
     */
    private Optional<AuthenticatedPrincipal> authenticateStoredAndPutInCache(PrincipalLoader principalLoader, BiPredicate<PrincipalAuthenticator, PrincipalDetails> authenticateFunction)
    {
        Optional<PrincipalDetails> optionalDetails = principalLoader.getFromStore(store);
        if (optionalDetails.isEmpty() || !optionalDetails.get().canAuthenticate()) {
            return Optional.empty();
        }

        PrincipalDetails principalDetails = optionalDetails.get();

        // A principal that can authenticate is expected to have a provider id; if it has none,
        // orElseThrow throws.
        Optional<PrincipalAuthenticator> authenticator = securityProviderService.principalAuthenticator(principalDetails.identifiedWith().orElseThrow());
        if (authenticator.isPresent()) {
            boolean authenticated;

            try (PrincipalAuthenticator authenticatorInstance = authenticator.get()) {
                authenticated = authenticateFunction.test(authenticatorInstance, principalDetails);
            }

            if (authenticated) {
                // The public role id is passed in when building the principal's role set.
                AuthenticatedPrincipal principal = principalDetails.toPrincipal(roleIdService.publicRoleId());
                principalLoader.putInCache(principalCache, principal, principalDetails.identifiedWith().get());
                return Optional.of(principal);
            }
        }

        return Optional.empty();
    }

    public Optional<AuthenticatedPrincipal> authenticateExternalAccessToken(String token)
    {
        // The token is handed to the providers through executeForAll; only providers with an
        // OpenID Connect authenticator can produce a result.
        Optional<ExternalAuthentication> maybeAuthentication = securityProviderService.executeForAll((securityProvider, securityProviderId) -> {
            return authenticateOidc(securityProviderId, securityProvider, token);
        });

        return maybeAuthentication.flatMap(this::authenticateExternalAccessToken);
    }

    public Optional<AuthenticatedPrincipal> authenticateExternalAccessToken(UUID securityProviderId, String token)
    {
        // Only a custom provider whose instance is present is tried; otherwise the result is
        // empty.
        Optional<ExternalAuthentication> maybeAuthentication = securityProviderService.execute(securityProviderId, (securityProvider, isCustomProvider) -> {
            if (isCustomProvider && !securityProvider.isEmpty()) {
                return authenticateOidc(securityProviderId, securityProvider.get(), token);
            }
            return Optional.empty();
        });

        return maybeAuthentication.flatMap(this::authenticateExternalAccessToken);
    }

    private static Optional<ExternalAuthentication> authenticateOidc(
            UUID securityProviderId,
            CatalogSecurityProvider securityProvider,
            String token)
    {
        CatalogOpenIDConnectAuthenticator authenticator = securityProvider.openIDConnectAuthenticator();
        // Providers without an OpenID Connect authenticator cannot accept external tokens.
        if (authenticator == null) {
            return Optional.empty();
        }
        // The provider's createUsers and useLocalRoleGrants flags are captured with the result and
        // decide later provisioning and role handling.
        return authenticator.authenticatePrincipal(token).map(principal -> new ExternalAuthentication(
                securityProviderId,
                principal,
                authenticator.createUsers(),
                authenticator.useLocalRoleGrants()));
    }

    private Optional<AuthenticatedPrincipal> authenticateExternalAccessToken(ExternalAuthentication externalAuthentication)
    {
        String normalizedPrincipalName = CatalogObjectNameValidation.VALIDATION_PRINCIPAL.normalizeObjectName(externalAuthentication.principal().name());
        // The lookup runs under the read lock; creation, if needed, takes the write lock
        // separately after it is released.
        Optional<AuthenticatedPrincipal> principal = principalCache.withReadLock(() -> findExternalPrincipal(normalizedPrincipalName, externalAuthentication.securityProviderId()));
        if (principal.isEmpty()) {
            // Unknown principals are rejected unless the provider allows automatic user creation.
            if (!externalAuthentication.createUsers()) {
                return Optional.empty();
            }
            principal = createExternalPrincipal(normalizedPrincipalName, externalAuthentication);
        }

        // The returned principal's role set is rebuilt from the token's roles before use.
        return principal.map(principalValue -> withExternalRoles(principalValue, externalAuthentication));
    }

    private Optional<AuthenticatedPrincipal> findExternalPrincipal(String normalizedPrincipalName, UUID securityProviderId)
    {
        // A cached principal counts only when it is bound to the same provider; a match bound to
        // another provider gives empty without checking the store.
        Optional<PrincipalServiceCacheEntry> cached = principalCache.getByPrincipalName(normalizedPrincipalName);
        if (cached.isPresent()) {
            if (securityProviderId.equals(cached.get().identifiedWith())) {
                return cached.map(PrincipalServiceCacheEntry::toPrincipal);
            }
            return Optional.empty();
        }

        Optional<PrincipalDetails> principalDetails = store.getPrincipalDetailsByName(normalizedPrincipalName, false);
        // The stored principal must exist, be able to authenticate, and be bound to exactly this
        // provider.
        if (principalDetails.isEmpty() || !principalDetails.get().canAuthenticate() || !securityProviderId.equals(principalDetails.get().identifiedWith().orElse(null))) {
            return Optional.empty();
        }

        AuthenticatedPrincipal principal = principalDetails.get().toPrincipal(roleIdService.publicRoleId());
        // Cached by name with no token, so later name lookups hit the cache.
        principalCache.putPrincipalName(principal.toCacheEntry(null, principalDetails.get().identifiedWith().get()));
        return Optional.of(principal);
    }

    private Optional<AuthenticatedPrincipal> createExternalPrincipal(String normalizedPrincipalName, ExternalAuthentication externalAuthentication)
    {
        return principalCache.withWriteLock(() -> {
            // Checks again under the write lock because another request may have created the
            // principal after the read-locked lookup.
            Optional<AuthenticatedPrincipal> existing = findExternalPrincipal(normalizedPrincipalName, externalAuthentication.securityProviderId());
            if (existing.isPresent()) {
                return existing;
            }

            if (isBuiltinRole(normalizedPrincipalName)) {
                throw new CatalogBadRequestException(format("Principal name cannot start with \"%s\"", BUILTIN_PREFIX));
            }

            // Creation is done as the principal configured for the provider, and that principal
            // must itself be allowed to create principals.
            AuthenticatedPrincipal creatingPrincipal = createUsersAsPrincipal(externalAuthentication);
            authorizer.authorizePrincipalCreate(creatingPrincipal);

            // External users are created active, with no password or properties, bound to this
            // provider and owned by the creating principal.
            Optional<UUID> principalId = store.createPrincipalIfNotExists(
                    normalizedPrincipalName,
                    PrincipalType.USER,
                    null,
                    Map.of(),
                    true,
                    externalAuthentication.securityProviderId(),
                    Map.of(),
                    creatingPrincipal.id());
            if (principalId.isEmpty()) {
                // An empty result means the name was taken meanwhile; the lookup then succeeds
                // only if that principal belongs to the same provider.
                return findExternalPrincipal(normalizedPrincipalName, externalAuthentication.securityProviderId());
            }

            eventListenerManager.principalEvent(new CatalogPrincipalEvent(
                    Instant.now(),
                    CatalogPrincipalEvent.EventType.CREATE_PRINCIPAL,
                    creatingPrincipal.name(),
                    normalizedPrincipalName,
                    PrincipalType.USER.getCaption()));

            // Reloading through findExternalPrincipal returns the new principal and caches it.
            return findExternalPrincipal(normalizedPrincipalName, externalAuthentication.securityProviderId());
        });
    }

    private AuthenticatedPrincipal createUsersAsPrincipal(ExternalAuthentication externalAuthentication)
    {
        // Throws does-not-exist, through principalById, when the configured principal id has no
        // stored principal.
        UUID creatingPrincipalId = securityProviderService.securityProviderSyncUsersAsPrincipalId(externalAuthentication.securityProviderId());
        return principalById(creatingPrincipalId);
    }

    private AuthenticatedPrincipal withExternalRoles(AuthenticatedPrincipal catalogPrincipal, ExternalAuthentication externalAuthentication)
    {
        // Example: token roles resolving to ids A and B give {self, public, A, B} without local
        // grants, or {self, local roles, A, B} with them.
        Set<UUID> externalRoleIds = resolveExternalRoleIds(externalAuthentication.principal().roles());
        // With no usable token roles, local grants keep the principal unchanged; otherwise it is
        // reduced to its own id and the public role.
        if (externalRoleIds.isEmpty()) {
            if (externalAuthentication.useLocalRoleGrants()) {
                return catalogPrincipal;
            }
            return catalogPrincipal.withRoleIds(ImmutableSet.of(catalogPrincipal.id(), roleIdService.publicRoleId()));
        }

        ImmutableSet.Builder<UUID> roleIds = ImmutableSet.builder();
        roleIds.add(catalogPrincipal.id());
        if (externalAuthentication.useLocalRoleGrants()) {
            roleIds.addAll(catalogPrincipal.roleIds());
        }
        else {
            roleIds.add(roleIdService.publicRoleId());
        }
        roleIds.addAll(externalRoleIds);
        return catalogPrincipal.withRoleIds(roleIds.build());
    }

    /**
     * Invalid role names from the token are skipped and logged at debug level instead of failing
     * the login.
     */
    private Set<UUID> resolveExternalRoleIds(Set<String> roleNames)
    {
        if (roleNames.isEmpty()) {
            return Set.of();
        }

        Set<String> normalizedRoleNames = new HashSet<>();
        for (String roleName : roleNames) {
            try {
                normalizedRoleNames.add(CatalogObjectNameValidation.VALIDATION_ROLE.normalizeObjectName(roleName));
            }
            catch (CatalogBadRequestException e) {
                logger.debug(e, "Ignoring role name \"%s\" from access token", roleName);
            }
        }
        if (normalizedRoleNames.isEmpty()) {
            return Set.of();
        }

        // The store expands the names to role ids recursively.
        return store.resolveRolesRecursively(normalizedRoleNames);
    }

    /**
     * Loads a principal by id and converts it with the public role id, throwing does-not-exist
     * when missing.
     */
    private AuthenticatedPrincipal principalById(UUID principalId)
    {
        PrincipalDetails principal = store.getPrincipalDetailsById(principalId)
                .orElseThrow(() -> new CatalogPrincipalDoesNotExistException(principalId.toString()));
        return principal.toPrincipal(roleIdService.publicRoleId());
    }

    public AuthenticationContext impersonate(AuthenticationContext context, String subject)
    {
        // The subject must pass name-only authentication; otherwise impersonation fails with an
        // authentication error.
        AuthenticatedPrincipal subjectPrincipal = authenticate(subject).orElseThrow(CatalogAuthenticationException::new);

        return impersonate(context, subjectPrincipal);
    }

    public AuthenticationContext impersonate(AuthenticationContext context, UUID subjectId)
    {
        AuthenticatedPrincipal subjectPrincipal = authenticate(subjectId).orElseThrow(CatalogAuthenticationException::new);

        return impersonate(context, subjectPrincipal);
    }

    public AuthenticationContext impersonate(AuthenticationContext context, AuthenticatedPrincipal subjectPrincipal)
    {
        // Naming the current subject returns the context unchanged, even when that context is
        // already an impersonation.
        if (context.subject().id().equals(subjectPrincipal.id())) {
            return context;
        }

        if (context.isImpersonated()) {
            throw new CatalogAuthenticationException(); // double impersonation not allowed
        }

        AuthenticatedPrincipal actorPrincipal = context.actor();

        // Authorization is checked for the actor, not for the current subject.
        authorizer.authorizePrincipalImpersonate(actorPrincipal, subjectPrincipal.toSecurable());

        return new AuthenticationContext(actorPrincipal, subjectPrincipal);
    }

    /**
     * Loads by name from the store without the cache or any authentication check, and throws when
     * the name is unknown.
     */
    public AuthenticatedPrincipal principal(String principalName)
    {
        String normalizedPrincipalName = CatalogObjectNameValidation.VALIDATION_PRINCIPAL.normalizeObjectName(principalName);

        PrincipalDetails principal = store.getPrincipalDetailsByName(normalizedPrincipalName, false)
                .orElseThrow(() -> new CatalogPrincipalDoesNotExistException(normalizedPrincipalName));
        return principal.toPrincipal(roleIdService.publicRoleId());
    }

    public static boolean isBuiltinRole(String normalizedPrincipalName)
    {
        // A plain prefix test, so "builtin.admin" and "builtinuser" both count as built-in.
        return normalizedPrincipalName.startsWith(BUILTIN_PREFIX);
    }

    /**
     * Reports whether a principal may log in and through which provider, consulting the cache
     * before the store.
     */
    public PrincipalSecurityProviderDetails principalSecurityProvider(String principalName)
    {
        return principalCache.withReadLock(() -> {
            String normalizedPrincipalName = CatalogObjectNameValidation.VALIDATION_PRINCIPAL.normalizeObjectName(principalName);

            Optional<PrincipalServiceCacheEntry> cached = principalCache.getByPrincipalName(normalizedPrincipalName);
            if (cached.isPresent()) {
                // A cached principal always counts as able to authenticate, with its cached
                // provider.
                return new PrincipalSecurityProviderDetails(true, Optional.of(cached.get().identifiedWith()));
            }

            Optional<PrincipalDetails> principalDetails = store.getPrincipalDetailsByName(normalizedPrincipalName, false);
            if (principalDetails.isEmpty()) {
                // Unknown names report that a new user may authenticate, with no provider.
                return PrincipalSecurityProviderDetails.AUTH_NEW_USER;
            }

            if (!principalDetails.get().canAuthenticate()) {
                return PrincipalSecurityProviderDetails.NO_AUTH;
            }

            // The stored provider id is passed through and may be empty.
            return new PrincipalSecurityProviderDetails(
                    true,
                    principalDetails.get().identifiedWith());
        });
    }

    /**
     * Describes a principal's login eligibility and its provider id, if known.
     */
    public record PrincipalSecurityProviderDetails(boolean canAuthenticate, Optional<UUID> securityProviderId)
    {
        public static final PrincipalSecurityProviderDetails NO_AUTH = new PrincipalSecurityProviderDetails(false, Optional.empty());
        public static final PrincipalSecurityProviderDetails AUTH_NEW_USER = new PrincipalSecurityProviderDetails(true, Optional.empty());

        public PrincipalSecurityProviderDetails
        {
            // A provider id is allowed only when authentication is allowed; a combination such as
            // (false, some id) fails with IllegalStateException.
            checkState(securityProviderId.isEmpty() || canAuthenticate);
        }
    }

    /**
     * The name is normalized when the loader is built, so an invalid name throws before any cache
     * or store access.
     */
    private PrincipalLoader loaderByName(String principalName, boolean readPassword)
    {
        String normalizedPrincipalName = CatalogObjectNameValidation.VALIDATION_PRINCIPAL.normalizeObjectName(principalName);

        return new PrincipalLoader()
        {
            @Override
            public Optional<PrincipalServiceCacheEntry> getFromCache(PrincipalServiceCache principalCache)
            {
                return principalCache.getByPrincipalName(normalizedPrincipalName);
            }

            @Override
            public void putInCache(PrincipalServiceCache principalCache, AuthenticatedPrincipal principal, UUID identifiedWith)
            {
                // Name entries are cached without a token.
                principalCache.putPrincipalName(principal.toCacheEntry(null, identifiedWith));
            }

            @Override
            public Optional<PrincipalDetails> getFromStore(PrincipalStore store)
            {
                // The flag decides whether the stored password hash is loaded, which only password
                // authentication needs.
                return store.getPrincipalDetailsByName(normalizedPrincipalName, readPassword);
            }
        };
    }

    /**
     * Id lookups bypass the cache in both directions and always read the store.
     */
    private PrincipalLoader loaderById(UUID principalId)
    {
        return new PrincipalLoader()
        {
            @Override
            public Optional<PrincipalServiceCacheEntry> getFromCache(PrincipalServiceCache principalCache)
            {
                return Optional.empty();
            }

            @Override
            public void putInCache(PrincipalServiceCache principalCache, AuthenticatedPrincipal principal, UUID identifiedWith)
            {
            }

            @Override
            public Optional<PrincipalDetails> getFromStore(PrincipalStore store)
            {
                return store.getPrincipalDetailsById(principalId);
            }
        };
    }

    private Optional<PrincipalLoader> loaderByAccessToken(String accessToken)
    {
        if (accessToken == null) {
            return Optional.empty();
        }

        // Exactly one colon is required: "U-abc:xyz" gives id "U-abc", while "abc" or "a:b:c"
        // gives an empty loader.
        List<String> parts = Splitter.on(':').splitToList(accessToken);
        if (parts.size() != 2) {
            return Optional.empty();
        }

        // Only the id part is trimmed; the full token is used for cache verification and hash
        // comparison.
        String accessTokenId = parts.getFirst().trim();
        if (accessTokenId.isEmpty()) {
            return Optional.empty();
        }

        return Optional.of(new PrincipalLoader()
        {
            @Override
            public Optional<PrincipalServiceCacheEntry> getFromCache(PrincipalServiceCache principalCache)
            {
                // The full token is passed along with the id so the cache can check the stored
                // token for this id.
                return principalCache.getByAccessTokenId(accessTokenId, accessToken);
            }

            @Override
            public void putInCache(PrincipalServiceCache principalCache, AuthenticatedPrincipal principal, UUID identifiedWith)
            {
                // Caches the full token with the entry so later cache lookups can compare against
                // it.
                principalCache.putAccessTokenId(accessTokenId, principal.toCacheEntry(accessToken, identifiedWith));
            }

            @Override
            public Optional<PrincipalDetails> getFromStore(PrincipalStore store)
            {
                Optional<PrincipalDetails> principalDetails = store.getPrincipalDetailsByAccessTokenId(accessTokenId);
                // A stored principal is returned only when the token matches the stored hash; a
                // mismatch looks the same as an unknown token id.
                if (principalDetails.isPresent() && !CatalogUtils.passwordMatches(accessToken, principalDetails.get().hashedPassword())) {
                    return Optional.empty();
                }
                return principalDetails;
            }
        });
    }

    /**
     * Abstracts how a principal is looked up, by name, by id or by token, so one authentication
     * path serves every kind of credential.
     */
    private interface PrincipalLoader
    {
        Optional<PrincipalServiceCacheEntry> getFromCache(PrincipalServiceCache principalCache);

        void putInCache(PrincipalServiceCache principalCache, AuthenticatedPrincipal principal, UUID identifiedWith);

        Optional<PrincipalDetails> getFromStore(PrincipalStore store);
    }

    /**
     * Result of a successful external token check: the provider, the principal it reported, and
     * the provider's user-creation and local-role flags.
     */
    private record ExternalAuthentication(
            UUID securityProviderId,
            OIDCPrincipal principal,
            boolean createUsers,
            boolean useLocalRoleGrants)
    {
    }
}
