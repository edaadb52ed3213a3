/*
 * Manages catalog principals, both users and roles, together with their role memberships,
 * ownership, stored access tokens and short-lived JWT tokens, and authenticates callers by name,
 * id, password or access token. Mutating calls check the Authorizer, then do their store writes
 * inside the principal cache's write lock and evict cached entries by principal name and
 * access-token id, so later lookups reload from the store. Authentication runs under the cache's
 * read lock: it tries the cache first, falls back to the store and puts successful results back
 * into the cache. At startup, initialize seeds an admin user only when the store reports no user
 * principals. Password checks go to the security provider when it uses custom authentication, and
 * otherwise compare against the stored hash.
 */
package ru.valvario.catalog.core.principal;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Predicate;
import com.google.common.base.Splitter;
import com.google.inject.Inject;

import io.airlift.log.Logger;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import ru.valvario.catalog.config.CatalogConfig;
import ru.valvario.catalog.core.PageData;
import ru.valvario.catalog.core.principal.cache.PrincipalServiceCache;
import ru.valvario.catalog.core.principal.cache.PrincipalServiceCacheEntry;
import ru.valvario.catalog.core.security.authorization.Authorizer;
import ru.valvario.catalog.core.security.authorization.PrivilegeInternalService;
import ru.valvario.catalog.core.security.authorization.predicate.AuthorizerPrincipalPredicate;
import ru.valvario.catalog.core.security.provider.SecurityProviderService;
import ru.valvario.catalog.spi.client.ResultPage;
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
import ru.valvario.catalog.store.PrincipalStore;

import static com.google.common.base.Verify.verify;
import static java.lang.Math.max;
import static java.nio.file.StandardOpenOption.TRUNCATE_EXISTING;
import static java.util.Objects.requireNonNull;
import static java.util.concurrent.TimeUnit.SECONDS;
import static ru.valvario.catalog.CatalogObjectNameValidation.VALIDATION_PRINCIPAL;
import static ru.valvario.catalog.CatalogObjectNameValidation.VALIDATION_ROLE;
import static ru.valvario.catalog.CatalogObjectNameValidation.VALIDATION_SECURITY_PROVIDER;
import static ru.valvario.catalog.CatalogUtils.generateRandomString;
import static ru.valvario.catalog.CatalogUtils.hashPassword;
import static ru.valvario.catalog.CatalogUtils.mergeProperties;
import static ru.valvario.catalog.CatalogUtils.normalizeNotEmpty;
import static ru.valvario.catalog.CatalogUtils.passwordMatches;
import static ru.valvario.catalog.core.principal.PrincipalType.ROLE;
import static ru.valvario.catalog.core.principal.PrincipalType.USER;

/**
 * Keeps no mutable state of its own except the initialized flag; principal and token data live in
 * the store, and authenticated results live in the shared cache whose lock orders writers against
 * readers.
 */
public class PrincipalService
{
    private static final Logger logger = Logger.get(PrincipalService.class);

    /**
     * Owner read/write only; the attribute is applied when createFile makes the file, before the
     * token is written into it.
     */
    private static final FileAttribute<?> INITIAL_ACCESS_TOKEN_FILE_ATTRIBUTES =
            PosixFilePermissions.asFileAttribute(Set.of(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE));

    /**
     * Reserved name prefix tested with a plain startsWith, so "builtinfoo" counts as built-in just
     * as "builtin.admin" does.
     */
    private static final String BUILTIN_PREFIX = "builtin";

    /**
     * Leading part of every generated access-token id; with a dashless UUID appended, an id is 2 +
     * 32 = 34 characters.
     */
    public static final String CLIENT_ID_PREFIX = "U-";

    private final Authorizer authorizer;
    private final PrincipalStore store;
    private final PrincipalRoleIdService roleIdService;
    private final CatalogConfig config;
    private final JwtTokenManager jwtTokenManager;
    private final int jwtTtlSeconds;
    /**
     * Set by the first initialize call before any work runs, so the bootstrap is attempted at most
     * once per instance, even if that attempt throws.
     */
    private final AtomicBoolean initialized = new AtomicBoolean();
    private final PrincipalServiceCache principalCache;
    private final PrivilegeInternalService privilegeInternalService;
    private final SecurityProviderService securityProviderService;

    @Inject
    public PrincipalService(
            CatalogConfig config,
            Authorizer authorizer,
            PrincipalStore store,
            PrincipalRoleIdService roleIdService,
            JwtTokenManager jwtTokenManager,
            PrincipalServiceCache principalCache,
            PrivilegeInternalService privilegeInternalService,
            SecurityProviderService securityProviderService)
    {
        this.authorizer = requireNonNull(authorizer, "authorizer");
        this.store = requireNonNull(store, "store");
        this.roleIdService = requireNonNull(roleIdService, "roleIdService");
        this.config = requireNonNull(config, "config");
        this.principalCache = requireNonNull(principalCache, "principalCache");
        this.jwtTokenManager = requireNonNull(jwtTokenManager, "jwtTokenManager");
        // Rounds the configured JWT lifetime to whole seconds and clamps it to at least 1, so a
        // sub-second setting that rounds to 0 still produces tokens that live one second.
        this.jwtTtlSeconds = max((int) config.getJwtTokenTtl().roundTo(SECONDS), 1);
        this.privilegeInternalService = requireNonNull(privilegeInternalService, "privilegeInternalService");
        this.securityProviderService = requireNonNull(securityProviderService, "securityPluginService");
    }

    /**
     * Produces an id such as "U-" followed by 32 hex digits; the dashes are stripped so the id
     * itself never holds the ':' that separates it from the secret.
     */
    private static String createAccessTokenId()
    {
        return CLIENT_ID_PREFIX + UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * The random part is sized as 72 minus the id length minus one for the separator; for a
     * 34-character id that is 37 characters, so the whole "id:secret" string is 72 characters when
     * the generator returns the requested length. The id prefix lets authenticateAccessToken find
     * the row before checking the whole string against its hash.
     */
    private static String createAccessToken(String accessTokenId)
    {
        return accessTokenId + ":" + generateRandomString(72 - accessTokenId.length() - 1);
    }

    @PostConstruct
    public void initialize()
    {
        // Only the caller that flips the flag from false to true carries on; repeated or
        // concurrent calls return at once.
        if (!initialized.compareAndSet(false, true)) {
            return;
        }

        // Seeding happens only on an empty store as reported by countUserPrincipals, so restarts
        // against an existing catalog change nothing.
        if (store.countUserPrincipals() > 0) {
            return;
        }

        String initialAdminPrincipal;
        try {
            // A bad admin-principal setting is reported as an internal server error that names the
            // property, with the validation error as the cause.
            initialAdminPrincipal = VALIDATION_PRINCIPAL.normalizeObjectName(config.getAdminPrincipal());
        }
        catch (Exception e) {
            throw new CatalogInternalServerErrorException(String.format("Invalid property %s: %s", "admin-principal", e.getMessage()), e);
        }

        boolean printAccessToken;
        String hashedInitialAdminPassword;

        // An explicit non-empty password is hashed and used directly. Without one, a random
        // 72-character password is hashed and never shown, so the access token written out below
        // becomes the only usable credential for the admin.
        if (config.getAdminPassword() != null && !config.getAdminPassword().isEmpty()) {
            printAccessToken = false;
            hashedInitialAdminPassword = hashPassword(config.getAdminPassword());
        }
        else {
            printAccessToken = true;
            hashedInitialAdminPassword = hashPassword(generateRandomString(72));
        }

        // Creates an active user on the internal provider, with the admin role granted and the
        // admin role set as owner. An empty result means the name already exists, and then nothing
        // is logged and no token is created.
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
                // Loads the admin just created so it acts as the creator of its own token; the
                // authorization check inside createAccessToken therefore runs against the admin
                // itself.
                String accessToken = createAccessToken(principal(initialAdminPrincipal), new AccessTokenCreateRequest(
                        initialAdminPrincipal,
                        "Initial access token"))
                        .getAccessToken();
                printInitialAccessToken(accessToken);
            }
            else {
                logger.info("Skipping initial access token creation because an explicit admin password has been provided");
            }
        }
    }

    private void printInitialAccessToken(String accessToken)
    {
        // The file is rewritten on each successful bootstrap at the configured path.
        Path path = config.getAdminAccessTokenFilePath().toPath();
        try {
            // Deleting first lets createFile succeed, since it fails when the file already exists,
            // and ensures the restricted permissions apply to a newly created file.
            Files.deleteIfExists(path);
            Path parentPath = path.getParent();
            // A bare file name has no parent, so directory creation is skipped for it.
            if (parentPath != null) {
                Files.createDirectories(parentPath);
            }
            Files.createFile(path, INITIAL_ACCESS_TOKEN_FILE_ATTRIBUTES);
            Files.writeString(path, accessToken, TRUNCATE_EXISTING);
            logger.info("Created initial access token file: " + path);
        }
        catch (IOException e) {
            // On any I/O failure the token is written to the info log instead, so the operator can
            // still obtain the only credential for the admin.
            logger.warn(e, "Failed to create initial access token file, token will be printed to the log: " + e.getMessage());
            logger.info("Created initial access token: " + accessToken);
        }
    }

    /**
     * Returns the raw configured value, not the normalized name that initialize stores.
     */
    @VisibleForTesting
    public String getAdminPrincipal()
    {
        return config.getAdminPrincipal();
    }

    /**
     * Returns the raw configured password, which may be null or empty when a random one was
     * generated.
     */
    @VisibleForTesting
    public String getAdminPassword()
    {
        return config.getAdminPassword();
    }

    /**
     * Creates a user or role owned by the caller. Permission is checked before the name and type
     * are validated, so an unauthorized caller is rejected whatever the request holds.
     */
    public void createPrincipal(AuthenticatedPrincipal currentPrincipal, PrincipalCreateRequest request)
    {
        this.authorizer.authorizePrincipalCreate(currentPrincipal);

        String normalizedPrincipalName = VALIDATION_PRINCIPAL.normalizeObjectName(request.getPrincipalName());
        // The reserved prefix applies to users as well as roles.
        if (isBuiltinRole(normalizedPrincipalName)) {
            throw new CatalogBadRequestException(String.format("Principal name cannot start with \"%s\"", BUILTIN_PREFIX));
        }

        String principalType = request.getPrincipalType();
        PrincipalType normalizedPrincipalType = PrincipalType.resolveFromString(principalType)
                .orElseThrow(() -> new CatalogBadRequestException("Unsupported principal type: \"" + principalType + "\""));

        String hashedPassword;
        boolean active;
        UUID identifiedWith;
        if (normalizedPrincipalType == USER) {
            // A user may be created without a password; a supplied one must be non-empty and is
            // stored only as a hash.
            String password = request.getPassword() != null ? normalizeNotEmpty(request.getPassword(), "Password cannot be empty") : null;
            hashedPassword = password != null ? hashPassword(password) : null;
            // An absent active flag defaults to true.
            active = request.getActive() != null ? request.getActive() : true;
            // The provider is resolved from the optional requested name; an absent name is passed
            // on as an empty Optional for the provider service to resolve.
            identifiedWith = securityProviderService.resolveProviderId(currentPrincipal, Optional.ofNullable(request.getIdentifiedWith()));
        }
        else {
            // Roles accept no credentials or provider and are always active; each forbidden field
            // is rejected explicitly rather than silently dropped.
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

        // Creation runs under the write lock so it cannot interleave with cache reads. An empty
        // Optional from the store means the name is taken, and the request fails with an
        // already-exists error.
        this.principalCache.withWriteLock(() -> {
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
        });
    }

    /**
     * Applies a partial update. Each request field that is null leaves the stored value unchanged;
     * a present field replaces it.
     */
    public void updatePrincipal(AuthenticatedPrincipal currentPrincipal, String principalName, PrincipalUpdateRequest request)
    {
        // The current name is checked against the reserved prefix before any other validation, so
        // built-in principals cannot be updated at all.
        String normalizedPrincipalName = VALIDATION_PRINCIPAL.normalizeObjectName(principalName);
        if (isBuiltinRole(normalizedPrincipalName)) {
            throw new CatalogBadRequestException("Cannot update built-in principal");
        }

        Optional<String> newPrincipalName = request.getPrincipalName() != null
                ? Optional.of(VALIDATION_PRINCIPAL.normalizeObjectName(request.getPrincipalName().getValue()))
                : Optional.empty();
        Optional<String> newPassword = request.getPassword() != null
                ? Optional.of(normalizeNotEmpty(request.getPassword().getValue(), "Password cannot be empty"))
                : Optional.empty();
        Optional<Boolean> newActive = request.getActive() != null
                ? Optional.of(request.getActive().getValue())
                : Optional.empty();
        Map<String, String> updatedProperties = request.getUpdatedProperties();
        Set<String> removedProperties = request.getRemovedProperties();
        // An identifiedWith field that is present but null or empty becomes "" instead of a
        // normalized provider name, and resolveProviderId then decides what that means. A missing
        // field leaves the provider as it is.
        Optional<String> newIdentifiedWith = request.getIdentifiedWith() != null
                ? Optional.of(request.getIdentifiedWith().getValue() != null && !request.getIdentifiedWith().getValue().isEmpty()
                ? VALIDATION_SECURITY_PROVIDER.normalizeObjectName(request.getIdentifiedWith().getValue())
                : "")
                : Optional.empty();

        // A request that changes nothing at all is rejected rather than treated as a successful
        // no-op.
        if (newPrincipalName.isEmpty() &&
                newPassword.isEmpty() &&
                newActive.isEmpty() &&
                (updatedProperties == null || updatedProperties.isEmpty()) &&
                (removedProperties == null || removedProperties.isEmpty()) &&
                newIdentifiedWith.isEmpty()) {
            throw new CatalogBadRequestException("Nothing to update");
        }

        // A rename may not move a principal into the reserved prefix.
        if (newPrincipalName.isPresent() && isBuiltinRole(newPrincipalName.get())) {
            throw new CatalogBadRequestException(String.format("Principal name cannot start with \"%s\"", BUILTIN_PREFIX));
        }

        // Loading, authorization and the update all run under one write lock, so the checks apply
        // to the same row that gets written. Authorization needs the loaded principal's securable,
        // which is why it sits inside the lock.
        this.principalCache.withWriteLock(() -> {
            Optional<PrincipalDetails> principal = store.getPrincipalDetailsByName(normalizedPrincipalName, false);
            if (principal.isEmpty()) {
                throw new CatalogPrincipalDoesNotExistException(normalizedPrincipalName);
            }
            this.authorizer.authorizePrincipalAlter(currentPrincipal, principal.get().toSecurable());
            if (newPassword.isPresent() && principal.get().type() == ROLE) {
                throw new CatalogBadRequestException("Cannot change password for role");
            }
            if (newActive.isPresent() && principal.get().type() == ROLE) {
                throw new CatalogBadRequestException("Cannot change active flag for role");
            }
            // Starts from the stored provider, which may be absent, and replaces it only when the
            // request supplied one.
            UUID resolvedIdentifiedWith = principal.get().identifiedWith().orElse(null);
            if (newIdentifiedWith.isPresent()) {
                if (principal.get().type() == ROLE) {
                    throw new CatalogBadRequestException("Cannot change authentication for role");
                }
                resolvedIdentifiedWith = this.securityProviderService.resolveProviderId(currentPrincipal, newIdentifiedWith);
            }

            String resolvedPrincipalName = newPrincipalName.orElse(principal.get().name());
            boolean resolvedActive = newActive.orElse(principal.get().active());
            // New properties are merged from the stored map, the updated entries and the removed
            // keys; either input may be null when the request left it out.
            Map<String, String> resolvedProperties = mergeProperties(
                    principal.get().properties(),
                    updatedProperties,
                    removedProperties);

            boolean updated = store.updatePrincipalIfExists(
                    principal.get().id(),
                    resolvedPrincipalName,
                    resolvedActive,
                    resolvedIdentifiedWith,
                    resolvedProperties,
                    newPassword.map(v -> hashPassword(v.trim())));
            // A false result means the row vanished after it was loaded, which is reported as
            // does-not-exist.
            if (!updated) {
                throw new CatalogPrincipalDoesNotExistException(normalizedPrincipalName);
            }
            // Cached logins are evicted under the old name and under every token id of the
            // principal, so a changed active flag, password or provider takes effect on the next
            // authentication.
            Collection<String> accessTokenIds = store.listAccessTokenIds(principal.get().id());
            this.principalCache.invalidatePrincipalNameAndAccessTokenIds(normalizedPrincipalName, accessTokenIds);
        });
    }

    /**
     * Refuses built-in principals and self-deletion, which is compared by id, and checks drop
     * permission before anything is written.
     */
    public void deletePrincipal(AuthenticatedPrincipal currentPrincipal, String principalName)
    {
        String normalizedPrincipalName = VALIDATION_PRINCIPAL.normalizeObjectName(principalName);
        if (isBuiltinRole(normalizedPrincipalName)) {
            throw new CatalogBadRequestException("Cannot delete built-in principal");
        }

        // The lookup and authorization happen before the write lock is taken; the delete below
        // checks existence again inside the lock.
        Optional<PrincipalDetails> principalDetails = store.getPrincipalDetailsByName(normalizedPrincipalName, false);
        if (principalDetails.isEmpty()) {
            throw new CatalogPrincipalDoesNotExistException(normalizedPrincipalName);
        }
        UUID principalId = principalDetails.get().id();
        if (currentPrincipal.id().equals(principalId)) {
            throw new CatalogBadRequestException("Cannot delete self");
        }

        this.authorizer.authorizePrincipalDrop(currentPrincipal, principalDetails.get().toSecurable());

        this.principalCache.withWriteLock(() -> {
            // Token ids are listed before the delete, because afterwards they can no longer be
            // found to evict from the cache.
            Collection<String> accessTokenIds = store.listAccessTokenIds(principalId);
            boolean deleted = store.deletePrincipalIfExists(principalId, normalizedPrincipalName);
            if (!deleted) {
                throw new CatalogPrincipalDoesNotExistException(normalizedPrincipalName);
            }
            this.principalCache.invalidatePrincipalNameAndAccessTokenIds(normalizedPrincipalName, accessTokenIds);
        });

        // Runs after the write lock is released and only when the delete succeeded, since any
        // failure above throws first.
        this.privilegeInternalService.clearPrivileges();
    }

    /**
     * Reads the store directly, without the cache or its lock. The existence check comes before
     * authorization, so a missing name reports does-not-exist whatever the caller's permissions.
     */
    public PrincipalInfo getPrincipal(AuthenticatedPrincipal currentPrincipal, String principalName)
    {
        String normalizedPrincipalName = VALIDATION_PRINCIPAL.normalizeObjectName(principalName);
        Optional<PrincipalInfoEx> info = this.store.getPrincipal(normalizedPrincipalName);
        if (info.isEmpty()) {
            throw new CatalogPrincipalDoesNotExistException(normalizedPrincipalName);
        }
        this.authorizer.authorizePrincipalDescribe(currentPrincipal, info.get().toSecurable());
        return info.get().info();
    }

    public PrincipalListResponse listPrincipals(
            AuthenticatedPrincipal currentPrincipal,
            Optional<String> principalType,
            Optional<Boolean> active,
            ResultPage page)
    {
        // The authorizer returns a predicate over securables, and it is passed to the store as a
        // per-item filter while the page is built.
        AuthorizerPrincipalPredicate predicate = this.authorizer.authorizePrincipalList(currentPrincipal);
        PageData<PrincipalInfoEx> pageData = store.listPrincipals(
                principalType,
                active,
                page,
                item -> predicate.test(item.toSecurable()));
        // The page tokens are passed through unchanged while each item is reduced to its public
        // info.
        return new PrincipalListResponse(
                pageData.pageData().stream()
                        .map(PrincipalInfoEx::info)
                        .toList(),
                pageData.nextPageToken(),
                pageData.prevPageToken());
    }

    /**
     * Returns false when the new owner already owns the principal and true after a real change.
     * The whole check-and-update runs under the write lock.
     */
    public boolean grantOwnership(AuthenticatedPrincipal currentPrincipal, String principalName, AuthenticatedPrincipal newOwnerPrincipal)
    {
        return this.principalCache.<Boolean>withWriteLock(() -> {
            String normalizedPrincipalName = VALIDATION_PRINCIPAL.normalizeObjectName(principalName);

            Optional<PrincipalDetails> principal = this.store.getPrincipalDetailsByName(normalizedPrincipalName, false);
            if (principal.isEmpty()) {
                throw new CatalogPrincipalDoesNotExistException(normalizedPrincipalName);
            }
            this.authorizer.authorizeGrantOwnership(currentPrincipal, principal.get().toSecurable());

            // The stored owner is an Optional, so a principal with no owner never matches and
            // always gets updated.
            if (principal.get().ownerId().equals(Optional.of(newOwnerPrincipal.id()))) {
                return false;
            }

            boolean updated = this.store.updatePrincipalOwnerIfExists(principal.get().id(), newOwnerPrincipal.id());
            if (!updated) {
                throw new CatalogPrincipalDoesNotExistException(normalizedPrincipalName);
            }
            Collection<String> accessTokenIds = this.store.listAccessTokenIds(principal.get().id());
            this.principalCache.invalidatePrincipalNameAndAccessTokenIds(normalizedPrincipalName, accessTokenIds);
            return true;
        });
    }

    /**
     * Grants a set of roles to a principal. The whole request fails before any write if any role
     * is missing, unauthorized, a user, or the principal itself.
     */
    public UpdateResponse grantRole(AuthenticatedPrincipal currentPrincipal, GrantRoleRequest request)
    {
        if (request.getRoles() == null || request.getRoles().isEmpty()) {
            throw new CatalogBadRequestException("No roles provided");
        }
        String normalizedPrincipalName = VALIDATION_PRINCIPAL.normalizeObjectName(request.getPrincipalName());
        // Collecting into a set removes duplicate role names after normalization.
        Set<String> normalizedRoleNames = request.getRoles().stream()
                .map(VALIDATION_ROLE::normalizeObjectName)
                .collect(Collectors.toSet());

        // The public role is rejected as a grant target by exact normalized name.
        if ("builtin.public".equals(normalizedPrincipalName)) {
            throw new CatalogBadRequestException(String.format("Cannot grant role to \"%s\"", "builtin.public"));
        }

        return this.principalCache.<UpdateResponse>withWriteLock(() -> {
            PrincipalDetails principal = this.store.getPrincipalDetailsByName(normalizedPrincipalName, false)
                    .orElseThrow(() -> new CatalogPrincipalDoesNotExistException(normalizedPrincipalName));

            Map<UUID, String> roles = new HashMap<>();

            for (String roleName : normalizedRoleNames) {
                PrincipalDetails role = this.store.getPrincipalDetailsByName(roleName, false)
                        .orElseThrow(() -> new CatalogPrincipalDoesNotExistException(roleName));

                // Authorization is checked for each role before its type checks, so an
                // unauthorized caller learns nothing more about that role.
                this.authorizer.authorizeRoleGrant(currentPrincipal, role.toSecurable());

                if (role.type() == USER) {
                    throw new CatalogBadRequestException(String.format("\"%s\" references a user", roleName));
                }
                if (role.id().equals(principal.id())) {
                    throw new CatalogBadRequestException("Role and principal cannot be the same");
                }
                // The public role is skipped without an error; a request that names only it ends
                // with an empty map passed to grantRoles.
                if (role.id().equals(this.roleIdService.publicRoleId())) {
                    continue;
                }
                roles.put(role.id(), role.name());
            }

            boolean updated = this.store.grantRoles(principal.id(), principal.name(), roles);
            // A false result from the store means nothing changed, and then the cache is left
            // untouched.
            if (!updated) {
                return new UpdateResponse(false);
            }
            Collection<String> accessTokenIds = this.store.listAccessTokenIds(principal.id());
            this.principalCache.invalidatePrincipalNameAndAccessTokenIds(normalizedPrincipalName, accessTokenIds);
            return new UpdateResponse(true);
        });
    }

    /**
     * Mirrors grantRole, but naming the public role is an error here instead of being skipped.
     */
    public UpdateResponse revokeRole(AuthenticatedPrincipal currentPrincipal, RevokeRoleRequest request)
    {
        if (request.getRoles() == null || request.getRoles().isEmpty()) {
            throw new CatalogBadRequestException("No roles provided");
        }
        String normalizedPrincipalName = VALIDATION_PRINCIPAL.normalizeObjectName(request.getPrincipalName());
        Set<String> normalizedRoleNames = request.getRoles().stream()
                .map(VALIDATION_ROLE::normalizeObjectName)
                .collect(Collectors.toSet());

        if ("builtin.public".equals(normalizedPrincipalName)) {
            throw new CatalogBadRequestException(String.format("Cannot revoke role from \"%s\"", "builtin.public"));
        }

        return this.principalCache.<UpdateResponse>withWriteLock(() -> {
            PrincipalDetails principal = this.store.getPrincipalDetailsByName(normalizedPrincipalName, false)
                    .orElseThrow(() -> new CatalogPrincipalDoesNotExistException(normalizedPrincipalName));

            Set<UUID> roleIds = new HashSet<>();

            for (String roleName : normalizedRoleNames) {
                PrincipalDetails role = this.store.getPrincipalDetailsByName(roleName, false)
                        .orElseThrow(() -> new CatalogPrincipalDoesNotExistException(roleName));

                this.authorizer.authorizeRoleRevoke(currentPrincipal, role.toSecurable());

                if (role.type() == USER) {
                    throw new CatalogBadRequestException(String.format("\"%s\" references a user", roleName));
                }
                if (role.id().equals(principal.id())) {
                    throw new CatalogBadRequestException("Role and principal cannot be the same");
                }
                if (role.id().equals(this.roleIdService.publicRoleId())) {
                    throw new CatalogBadRequestException(String.format("Cannot revoke %s role", "builtin.public"));
                }
                // Blocks an admin from removing the admin role from itself. For example, admin A
                // revoking admin from A fails, while admin B revoking it from A passes. The check
                // uses the caller's authenticated role ids, not the stored ones.
                UUID adminRoleId = this.roleIdService.adminRoleId();
                if (role.id().equals(adminRoleId) &&
                        currentPrincipal.id().equals(principal.id()) &&
                        currentPrincipal.roleIds().contains(adminRoleId)) {
                    throw new CatalogBadRequestException(String.format("Cannot revoke role \"%s\" from self", "builtin.admin"));
                }
                roleIds.add(role.id());
            }

            boolean updated = this.store.revokeRoles(principal.id(), roleIds);
            if (!updated) {
                return new UpdateResponse(false);
            }
            Collection<String> accessTokenIds = this.store.listAccessTokenIds(principal.id());
            this.principalCache.invalidatePrincipalNameAndAccessTokenIds(normalizedPrincipalName, accessTokenIds);
            return new UpdateResponse(true);
        });
    }

    /**
     * Lists the members of a role. Authorization comes before the type check, and the error
     * message quotes the name as the caller supplied it.
     */
    public RoleMembersResponse roleMembers(AuthenticatedPrincipal currentPrincipal, String roleName)
    {
        String normalizedRoleName = VALIDATION_ROLE.normalizeObjectName(roleName);
        PrincipalDetails role = this.store.getPrincipalDetailsByName(normalizedRoleName, false)
                .orElseThrow(() -> new CatalogPrincipalDoesNotExistException(normalizedRoleName));

        this.authorizer.authorizeRoleListMembers(currentPrincipal, role.toSecurable());

        if (role.type() != ROLE) {
            throw new CatalogBadRequestException(String.format("Principal \"%s\" is not a role", roleName));
        }

        // The second argument is true only when the role is the public role, which tells the store
        // which listing to produce.
        List<RoleMemberInfo> items = this.store.roleMembers(role.id(), this.roleIdService.publicRoleId().equals(role.id()));
        return new RoleMembersResponse(items);
    }

    /**
     * Uses the configured lifetime, already rounded to at least one second.
     */
    public AccessTokenCreateTemporaryResponse createTemporaryAccessToken(AuthenticationContext actorContext, String subject)
    {
        return createTemporaryAccessToken(actorContext, subject, jwtTtlSeconds);
    }

    /**
     * Impersonation runs first, so the actor must be allowed to act as the subject unless they are
     * the same principal. The JWT records both names, and the response echoes the subject as
     * passed in along with the ttl.
     */
    public AccessTokenCreateTemporaryResponse createTemporaryAccessToken(AuthenticationContext actorContext, String subject, Integer ttl)
    {
        AuthenticationContext impersonatedContext = impersonate(actorContext, subject);
        String subjectToken = jwtTokenManager.wrapCredentials(
                new JwtCredentials(impersonatedContext.actor().name(), impersonatedContext.subject().name()),
                ttl);
        return new AccessTokenCreateTemporaryResponse(subject, subjectToken, ttl);
    }

    /**
     * Delegates to the JWT manager; an empty result means the token was not accepted.
     */
    public Optional<JwtCredentials> getTemporaryAccessTokenCredentials(String token)
    {
        return jwtTokenManager.unwrapCredentials(token);
    }

    /**
     * Creates a stored access token for a user. The plaintext is returned only in this response,
     * while the store receives just the id and the hash.
     */
    public AccessTokenCreateResponse createAccessToken(AuthenticatedPrincipal currentPrincipal, AccessTokenCreateRequest request)
    {
        String normalizedPrincipalName = VALIDATION_PRINCIPAL.normalizeObjectName(request.getPrincipalName());

        Optional<PrincipalDetails> principal = this.store.getPrincipalDetailsByName(normalizedPrincipalName, false);
        if (principal.isEmpty()) {
            throw new CatalogPrincipalDoesNotExistException(normalizedPrincipalName);
        }

        this.authorizer.authorizePrincipalCreateAccessToken(currentPrincipal, principal.get().toSecurable());

        // Only users can hold access tokens; authorization is checked before this type check.
        if (principal.get().type() != USER) {
            throw new CatalogBadRequestException("Cannot create access token for " + principal.get().type().getCaption());
        }

        // The token and its hash are computed outside the lock, so the write lock is held only for
        // the insert. A new id cannot already be cached, so nothing needs evicting.
        String accessTokenId = createAccessTokenId();
        String accessToken = createAccessToken(accessTokenId);
        String hashedAccessToken = hashPassword(accessToken);

        this.principalCache.withWriteLock(() ->
                this.store.createAccessToken(
                        principal.get().id(),
                        normalizedPrincipalName,
                        accessTokenId,
                        hashedAccessToken,
                        request.getDescription()));
        return new AccessTokenCreateResponse(accessTokenId, accessToken);
    }

    /**
     * Finds the token's owner first, because drop permission is checked against that principal.
     */
    public void deleteAccessToken(AuthenticatedPrincipal currentPrincipal, String accessTokenId)
    {
        String normalizedAccessTokenId = normalizeNotEmpty(accessTokenId, "Access token ID cannot be empty");

        Optional<PrincipalDetails> principal = this.store.getPrincipalDetailsByAccessTokenId(normalizedAccessTokenId);
        if (principal.isEmpty()) {
            throw new CatalogAccessTokenDoesNotExistException(normalizedAccessTokenId);
        }

        this.authorizer.authorizePrincipalDropAccessToken(currentPrincipal, principal.get().toSecurable());

        this.principalCache.withWriteLock(() -> {
            // A false result means the token was removed between the lookup and this delete.
            boolean deleted = store.deleteAccessTokenIfExists(normalizedAccessTokenId);
            if (!deleted) {
                throw new CatalogAccessTokenDoesNotExistException(normalizedAccessTokenId);
            }
            // Only this token's cache entry is evicted; the principal's other tokens and its name
            // entry stay cached.
            this.principalCache.invalidateAccessTokenId(normalizedAccessTokenId);
        });
    }

    /**
     * Each token is filtered by the authorizer's predicate against its securable. An unknown
     * principal name yields an empty page with no page tokens instead of an error.
     */
    public AccessTokenListResponse listAccessTokens(AuthenticatedPrincipal currentPrincipal, Optional<String> principalName, ResultPage page)
    {
        AuthorizerPrincipalPredicate authorizerPredicate = authorizer.authorizePrincipalListAccessTokens(currentPrincipal);
        Predicate<AccessTokenInfoEx> predicate = item -> authorizerPredicate.test(item.toSecurable());

        Optional<UUID> principalId = Optional.empty();
        if (principalName.isPresent()) {
            String normalizePrincipalName = VALIDATION_PRINCIPAL.normalizeObjectName(principalName.get());
            principalId = store.getPrincipalIdByName(normalizePrincipalName);
            if (principalId.isEmpty()) {
                // Return empty list if the principal does not exist
                return new AccessTokenListResponse(List.of(), null, null);
            }
        }

        return this.store.listAccessTokens(page, principalId, predicate);
    }

    /**
     * Checks no password for internal-provider users, since checkUserPassword accepts an empty
     * password. It still rejects inactive principals and roles, and consults a custom provider.
     */
    public Optional<AuthenticatedPrincipal> authenticate(String principalName)
    {
        return authenticate(principalName, Optional.empty());
    }

    /**
     * Goes straight to the store, with no cache lookup, no lock and no caching of the result.
     */
    public Optional<AuthenticatedPrincipal> authenticate(UUID principalId)
    {
        Optional<PrincipalDetails> principalDetails = this.store.getPrincipalDetailsById(principalId);
        return authenticate(principalDetails, Optional.empty());
    }

    public Optional<AuthenticatedPrincipal> authenticate(String principalName, String password)
    {
        // An empty password is rejected with an error here, so the Optional passed on is always
        // present and the hash comparison always runs for internal providers.
        password = normalizeNotEmpty(password, "Password cannot be empty");
        return authenticate(principalName, Optional.of(password));
    }

    /**
     * Runs under the read lock so that writers, which evict entries under the write lock, cannot
     * interleave with the check-then-cache sequence below.
     */
    private Optional<AuthenticatedPrincipal> authenticate(String principalName, Optional<String> password)
    {
        return this.principalCache.withReadLock(() -> {
            String normalizedPrincipalName = VALIDATION_PRINCIPAL.normalizeObjectName(principalName);

            // If password is provided, it is always checked against the database
            if (password.isEmpty()) {
                // The cache serves only name-only lookups. A hit is still re-checked with a custom
                // provider on each use.
                Optional<PrincipalServiceCacheEntry> cached = this.principalCache.getByPrincipalName(normalizedPrincipalName);
                if (cached.isPresent()) {
                    if (!cachedPrincipalIsValid(cached.get())) {
                        return Optional.empty();
                    }
                    return cached.map(entry -> entry.toPrincipal());
                }
            }

            // If not in cache, check the database
            Optional<PrincipalDetails> principalDetails = store.getPrincipalDetailsByName(normalizedPrincipalName, true);
            Optional<AuthenticatedPrincipal> principal = authenticate(principalDetails, password);
            if (principal.isPresent()) {
                // The provider id is known to be present because checkUserPassword verified it.
                // Name-based entries are cached without a token, hence the null.
                this.principalCache.putPrincipalName(principal.get().toCacheEntry(null, principalDetails.get().identifiedWith().get()));
            }
            return principal;
        });
    }

    /**
     * Checks run in this order: missing, inactive, role, credentials. A failed check returns empty
     * instead of throwing, so callers cannot tell which one failed.
     */
    private Optional<AuthenticatedPrincipal> authenticate(Optional<PrincipalDetails> principalDetails, Optional<String> password)
    {
        if (principalDetails.isEmpty()) {
            return Optional.empty();
        }

        // Inactive principals and roles cannot authenticate
        if (!principalDetails.get().active()) {
            return Optional.empty();
        }
        if (principalDetails.get().type() == ROLE) {
            return Optional.empty();
        }
        if (!checkUserPassword(principalDetails.get(), password)) {
            return Optional.empty();
        }

        // The public role id is passed on to build the principal.
        return principalDetails.map(details -> details.toPrincipal(this.roleIdService.publicRoleId()));
    }

    /**
     * Expects the form "id:secret" with exactly one colon; "U-ab:cd" gives id "U-ab", while
     * "a:b:c" splits into three parts and is rejected. The id is trimmed for lookups, but the
     * untrimmed full token is what gets matched against the hash.
     */
    public Optional<AuthenticatedPrincipal> authenticateAccessToken(String accessToken)
    {
        if (accessToken == null) {
            return Optional.empty();
        }

        List<String> parts = Splitter.on(':').splitToList(accessToken);
        if (parts.size() != 2) {
            return Optional.empty();
        }
        String accessTokenId = parts.get(0).trim();
        if (accessTokenId.isEmpty()) {
            return Optional.empty();
        }

        return this.principalCache.withReadLock(() -> {
            // The cache lookup receives the full token as well as the id.
            Optional<PrincipalServiceCacheEntry> cached = this.principalCache.getByAccessTokenId(accessTokenId, accessToken);
            if (cached.isPresent()) {
                if (!cachedPrincipalIsValid(cached.get())) {
                    return Optional.empty();
                }
                return cached.map(entry -> entry.toPrincipal());
            }

            // On a cache miss the store finds the principal through the token id; an unknown id
            // yields empty.
            Optional<PrincipalDetails> principalDetails = this.store.getPrincipalDetailsByAccessTokenId(accessTokenId);
            if (principalDetails.isEmpty()) {
                return Optional.empty();
            }

            // The principal must be active and the token must match the stored hash
            if (!principalDetails.get().active() || !passwordMatches(accessToken, principalDetails.get().hashedPassword())) {
                return Optional.empty();
            }
            // With an empty password this passes for internal providers and defers to the provider
            // for custom ones, so such a provider can still refuse token logins.
            if (!checkUserPassword(principalDetails.get(), Optional.empty())) {
                return Optional.empty();
            }

            AuthenticatedPrincipal principal = principalDetails.get().toPrincipal(this.roleIdService.publicRoleId());

            // Successful token logins are cached by token id, together with the token itself and
            // the provider id.
            this.principalCache.putAccessTokenId(
                    accessTokenId,
                    principal.toCacheEntry(accessToken, principalDetails.get().identifiedWith().get()));
            return Optional.of(principal);
        });
    }

    /**
     * Internal-provider entries are trusted as cached. Custom-provider entries are
     * re-authenticated by name with no password on each hit, so a provider that stops accepting
     * the name also denies cached sessions.
     */
    private boolean cachedPrincipalIsValid(PrincipalServiceCacheEntry cached)
    {
        UUID securityProviderId = cached.identifiedWith();
        if (!this.securityProviderService.useCustomAuthentication(securityProviderId)) {
            return true;
        }
        return this.securityProviderService.authenticate(securityProviderId, cached.name(), Optional.empty());
    }

    /**
     * Fails with a verification error if the principal has no provider id. A custom provider
     * decides on its own and receives the password, which may be empty. For internal principals,
     * an empty password passes (the name-only and token paths); otherwise the password must match
     * the stored hash.
     */
    private boolean checkUserPassword(PrincipalDetails principalDetails, Optional<String> password)
    {
        verify(principalDetails.identifiedWith().isPresent());
        UUID securityProviderId = principalDetails.identifiedWith().get();
        if (this.securityProviderService.useCustomAuthentication(securityProviderId)) {
            return this.securityProviderService.authenticate(securityProviderId, principalDetails.name(), password);
        }
        return password.isEmpty() || passwordMatches(password.get(), principalDetails.hashedPassword());
    }

    /**
     * The subject must pass the name-only authentication; failure raises a bare authentication
     * error with no detail on the reason.
     */
    public AuthenticationContext impersonate(AuthenticationContext context, String subject)
    {
        AuthenticatedPrincipal subjectPrincipal = authenticate(subject)
                .orElseThrow(CatalogAuthenticationException::new);
        return impersonate(context, subjectPrincipal);
    }

    /**
     * Same as the name-based overload, but the subject is loaded by id from the store.
     */
    public AuthenticationContext impersonate(AuthenticationContext context, UUID subjectId)
    {
        AuthenticatedPrincipal subjectPrincipal = authenticate(subjectId)
                .orElseThrow(CatalogAuthenticationException::new);
        return impersonate(context, subjectPrincipal);
    }

    public AuthenticationContext impersonate(AuthenticationContext context, AuthenticatedPrincipal subjectPrincipal)
    {
        // Impersonating the current subject returns the context unchanged, without any
        // authorization check.
        if (context.subject().id().equals(subjectPrincipal.id())) {
            return context;
        }

        // Impersonation cannot be chained from an already impersonated context.
        if (context.isImpersonated()) {
            throw new CatalogAuthenticationException();
        }

        AuthenticatedPrincipal actorPrincipal = context.actor();

        // The real actor, not the current subject, must be allowed to impersonate the target.
        this.authorizer.authorizePrincipalImpersonate(actorPrincipal, subjectPrincipal.toSecurable());

        return new AuthenticationContext(actorPrincipal, subjectPrincipal);
    }

    /**
     * Loads a principal by name without any active, type or credential check and fails if the name
     * is missing.
     */
    public AuthenticatedPrincipal principal(String principalName)
    {
        String normalizedPrincipalName = VALIDATION_PRINCIPAL.normalizeObjectName(principalName);
        PrincipalDetails principal = this.store.getPrincipalDetailsByName(normalizedPrincipalName, false)
                .orElseThrow(() -> new CatalogPrincipalDoesNotExistException(normalizedPrincipalName));
        return principal.toPrincipal(this.roleIdService.publicRoleId());
    }

    /**
     * Expects an already normalized name; the prefix match is a case-sensitive startsWith, so the
     * result depends on normalization having been applied first.
     */
    public static boolean isBuiltinRole(String normalizedPrincipalName)
    {
        return normalizedPrincipalName.startsWith(BUILTIN_PREFIX);
    }
}
