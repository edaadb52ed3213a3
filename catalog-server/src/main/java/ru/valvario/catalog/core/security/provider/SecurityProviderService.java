/*
 * Keeps the catalog's security providers, meaning plugin-backed authentication back ends, in step
 * between the persistent store and an in-memory map of live plugin instances keyed by provider ID.
 * The initialize method fills the map from the store at startup. Create, update and ownership
 * changes build a new plugin instance first, then write the store, and only swap the map entry if
 * the store accepted the change. Reads such as authentication, sync lookups and OpenID Connect
 * checks use the map without taking the lock. The built-in provider named "local" is never placed
 * in the map and is handled by ID checks instead.
 */
package ru.valvario.catalog.core.security.provider;

import com.google.common.annotations.VisibleForTesting;
import com.google.inject.Inject;
import com.google.inject.Provider;

import io.airlift.log.Logger;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.time.Instant;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import ru.valvario.catalog.CatalogUtils;
import ru.valvario.catalog.core.PageData;
import ru.valvario.catalog.core.ResultPageIterator;
import ru.valvario.catalog.core.eventlistener.CatalogEventListenerManager;
import ru.valvario.catalog.core.principal.AuthenticatedPrincipal;
import ru.valvario.catalog.core.principal.AuthenticationContext;
import ru.valvario.catalog.core.principal.CustomPrincipalAuthenticator;
import ru.valvario.catalog.core.principal.InternalPrincipalAuthenticator;
import ru.valvario.catalog.core.principal.PrincipalAuthenticator;
import ru.valvario.catalog.core.principal.PrincipalService;
import ru.valvario.catalog.core.security.authorization.Authorizer;
import ru.valvario.catalog.core.security.authorization.PrivilegeInternalService;
import ru.valvario.catalog.core.security.authorization.predicate.AuthorizerSecurityProviderPredicate;
import ru.valvario.catalog.core.security.authorization.securable.SecurityProviderInternalSecurable;
import ru.valvario.catalog.plugin.CatalogPluginContextProvider;
import ru.valvario.catalog.plugin.CatalogPluginRegistry;
import ru.valvario.catalog.plugin.PluginPropertyClassifier;
import ru.valvario.catalog.spi.client.ResultPage;
import ru.valvario.catalog.spi.eventlistener.SecurityProviderEvent;
import ru.valvario.catalog.spi.exception.CatalogAuthenticationException;
import ru.valvario.catalog.spi.exception.CatalogBadRequestException;
import ru.valvario.catalog.spi.exception.CatalogException;
import ru.valvario.catalog.spi.exception.CatalogInternalServerErrorException;
import ru.valvario.catalog.spi.exception.CatalogSecurityProviderAlreadyExistsException;
import ru.valvario.catalog.spi.exception.CatalogSecurityProviderCheckException;
import ru.valvario.catalog.spi.exception.CatalogSecurityProviderDoesNotExistException;
import ru.valvario.catalog.spi.model.SecurityProviderCheckResponse;
import ru.valvario.catalog.spi.model.SecurityProviderCreateRequest;
import ru.valvario.catalog.spi.model.SecurityProviderInfo;
import ru.valvario.catalog.spi.model.SecurityProviderListResponse;
import ru.valvario.catalog.spi.model.SecurityProviderUpdateRequest;
import ru.valvario.catalog.spi.model.UpdateResponse;
import ru.valvario.catalog.spi.security.CatalogSecurityProvider;
import ru.valvario.catalog.spi.security.CatalogSecurityProviderProvider;
import ru.valvario.catalog.store.SecurityProviderStore;

import static ru.valvario.catalog.CatalogObjectNameValidation.VALIDATION_SECURITY_PROVIDER;
import static ru.valvario.catalog.spi.eventlistener.SecurityProviderEvent.EventType.CREATE_SECURITY_PROVIDER;
import static ru.valvario.catalog.spi.eventlistener.SecurityProviderEvent.EventType.DELETE_SECURITY_PROVIDER;
import static ru.valvario.catalog.spi.eventlistener.SecurityProviderEvent.EventType.UPDATE_SECURITY_PROVIDER;

public class SecurityProviderService {
    private static final Logger log = Logger.get(SecurityProviderService.class);

    /**
     * Reserved name of the built-in provider; every mutating path rejects it as a name for a
     * plugin provider, and initialize skips a stored row that carries it.
     */
    public static final String INTERNAL_PROVIDER_NAME = "local";
    /**
     * Fixed ID for the built-in provider, returned by resolveProviderId and tested first by the
     * lookup methods so that they never consult the map for it.
     */
    public static final UUID INTERNAL_PROVIDER_ID = UUID.fromString("0d1a8124-c1d9-416c-a05e-1e56085e6e16");

    private final Authorizer authorizer;
    private final SecurityProviderStore store;
    private final CatalogPluginRegistry pluginRegistry;
    private final CatalogPluginContextProvider pluginContextProvider;
    private final CatalogEventListenerManager eventListenerManager;
    private final Provider<PrincipalService> principalService;

    /**
     * Ensures that the startup load runs at most once, even when initialize is called again.
     */
    private final AtomicBoolean initialized = new AtomicBoolean();
    /**
     * Serializes every change to the map together with its store write, so that two concurrent
     * updates cannot leave the map and the store pointing at different instances.
     */
    private final Lock lock = new ReentrantLock();
    /**
     * Holds only plugin providers, never the built-in one; lookups read it without the lock, which
     * a concurrent map allows.
     */
    private final ConcurrentHashMap<UUID, UsageAwareSecurityProvider> providersById = new ConcurrentHashMap<>();
    private final PrivilegeInternalService privilegeInternalService;

    @Inject
    public SecurityProviderService(
            Authorizer authorizer,
            SecurityProviderStore store,
            CatalogPluginRegistry pluginRegistry,
            CatalogPluginContextProvider pluginContextProvider,
            CatalogEventListenerManager eventListenerManager,
            PrivilegeInternalService privilegeInternalService,
            Provider<PrincipalService> principalService) {
        this.authorizer = authorizer;
        this.store = store;
        this.pluginRegistry = pluginRegistry;
        this.pluginContextProvider = pluginContextProvider;
        this.eventListenerManager = eventListenerManager;
        this.privilegeInternalService = privilegeInternalService;
        this.principalService = principalService;
    }

    @PostConstruct
    public void initialize() {
        // compareAndSet lets exactly one caller through; later calls return at once, and stop does
        // not reset the flag, so a stopped service is not reloaded by calling this again.
        if (!initialized.compareAndSet(false, true)) {
            return;
        }
        lock.lock();
        try {
            // Walks the whole store 100 rows per page, with a predicate that accepts every row.
            ResultPageIterator<SecurityProviderDetails> iterator = new ResultPageIterator<>(page -> store.list(page, info -> true), 100);
            while (iterator.hasNext()) {
                SecurityProviderDetails details = iterator.next();
                // The built-in provider may have a store row (grantOwnership updates its owner),
                // but it has no plugin, so it is left out of the map.
                if (INTERNAL_PROVIDER_NAME.equals(details.name())) {
                    continue;
                }
                Optional<CatalogSecurityProviderProvider> provider = pluginRegistry.getCatalogSecurityProviderProvider(details.type());
                if (provider.isEmpty()) {
                    // A stored type whose plugin is not installed stops startup with an error,
                    // unlike a plugin that is present but fails to build, which createProvider
                    // turns into a faulty placeholder because startup is true.
                    throw new CatalogInternalServerErrorException(String.format("No provider for %s security provider \"%s\"", details.type(), details.name()));
                }
                UsageAwareSecurityProvider securityProvider = createProvider(details.id(),
                        details.name(),
                        details.type(),
                        details.properties(),
                        details.ownerId(),
                        details.syncUsersAsPrincipalId(),
                        true);
                // The JMX registration is made here directly, because this path puts into the map
                // itself instead of going through updateStoreAndProviderMap.
                securityProvider.resource().jmxRegister();
                providersById.put(details.id(), securityProvider);
            }
        } finally {
            lock.unlock();
        }
    }

    @PreDestroy
    public void stop() {
        lock.lock();
        try {
            // Each live instance is closed before the map is cleared, so nothing stays reachable
            // after shutdown.
            for (UsageAwareSecurityProvider provider : providersById.values()) {
                provider.close();
            }
            providersById.clear();
        } finally {
            lock.unlock();
        }
    }

    public void createProvider(
            AuthenticationContext authenticationContext,
            SecurityProviderCreateRequest request) {
        AuthenticatedPrincipal principal = authenticationContext.subject();
        // Authorization happens before any validation, so an unauthorized caller gets the
        // authorization failure even for a bad request.
        authorizer.authorizeSecurityProviderCreate(principal);

        // The name is normalized before the reserved-name check, so any spelling that normalizes
        // to "local" is rejected as well.
        String name = VALIDATION_SECURITY_PROVIDER.normalizeObjectName(request.getSecurityProviderName());
        if (INTERNAL_PROVIDER_NAME.equals(name)) {
            throw new CatalogBadRequestException(String.format("Reserved provider name \"%s\" cannot be used for custom provider", name));
        }

        String type = CatalogUtils.normalizeNotEmpty(request.getType(), "Security provider type cannot be empty");
        Optional<CatalogSecurityProviderProvider> providerPlugin = pluginRegistry.getCatalogSecurityProviderProvider(type);
        if (providerPlugin.isEmpty()) {
            throw new CatalogBadRequestException(String.format("Unsupported security provider type \"%s\"", type));
        }

        // Impersonation is resolved outside the lock; when the sync-users-as name equals the
        // caller's own name, no separate sync principal is kept, and the owner serves as the sync
        // user later.
        Optional<AuthenticatedPrincipal> syncUsersAsPrincipal = resolveSyncUsersAsPrincipal(authenticationContext, request);

        // The ID is generated before the instance is built, because both the instance and the
        // store row need the same ID.
        UUID id = UUID.randomUUID();
        lock.lock();
        try {
            // The plugin instance is built before the store write, so invalid properties fail here
            // with a bad request and nothing is persisted; startup=false makes a plugin failure
            // surface to the caller.
            UsageAwareSecurityProvider newProvider = createProvider(
                    id,
                    name,
                    type,
                    request.getProperties(),
                    Optional.of(principal.id()),
                    syncUsersAsPrincipal.map(AuthenticatedPrincipal::id),
                    false);
            // createIfNotExists returns false on a name clash; updateStoreAndProviderMap then
            // closes the new instance and leaves the map unchanged before the exception is thrown.
            if (!updateStoreAndProviderMap(
                    id,
                    newProvider,
                    () -> store.createIfNotExists(
                            id,
                            name,
                            request.getDescription(),
                            type,
                            request.getProperties(),
                            principal.id(),
                            syncUsersAsPrincipal.map(AuthenticatedPrincipal::id).orElse(null)))) {
                throw new CatalogSecurityProviderAlreadyExistsException(name);
            }

            // The event is sent only after the store and the map both hold the new provider, and
            // still under the lock, so events come out in the same order as the changes.
            eventListenerManager.securityProviderEvent(new SecurityProviderEvent(
                    Instant.now(),
                    CREATE_SECURITY_PROVIDER,
                    principal.name(),
                    name,
                    type,
                    request.getDescription(),
                    syncUsersAsPrincipal.map(AuthenticatedPrincipal::name).orElse(null)));
        } finally {
            lock.unlock();
        }
    }

    public SecurityProviderCheckResponse checkProvider(
            AuthenticatedPrincipal principal,
            String providerName) {
        String normalizedName = VALIDATION_SECURITY_PROVIDER.normalizeObjectName(providerName);
        // The built-in provider always reports healthy without an authorization check or a
        // session.
        if (INTERNAL_PROVIDER_NAME.equals(normalizedName)) {
            return new SecurityProviderCheckResponse(true);
        }
        // The session is opened from the in-memory instance found by name, and try-with-resources
        // closes it even when authorization or the check throws.
        try (SecurityProviderSession session = createSession(normalizedName)) {
            authorizer.authorizeSecurityProviderCheck(principal, session.toSecurable());
            try {
                session.resource().check();
                return new SecurityProviderCheckResponse(true);
            } catch (Exception e) {
                // Any failure of the plugin's check is reported as a check exception that carries
                // the provider name and the text of the cause.
                throw new CatalogSecurityProviderCheckException(normalizedName, e.toString());
            }
        }
    }

    public UpdateResponse updateProvider(
            AuthenticationContext authenticationContext,
            String providerName,
            SecurityProviderUpdateRequest request) {
        AuthenticatedPrincipal principal = authenticationContext.subject();
        // A request with all five optional fields null is rejected at once, before the name is
        // normalized or the lock is taken.
        if (request.getNewProviderName() == null && request.getDescription() == null && request.getUpdatedProperties() == null &&
                request.getRemovedProperties() == null && request.getSyncUsersAs() == null) {
            throw new CatalogBadRequestException("Nothing to update");
        }
        providerName = VALIDATION_SECURITY_PROVIDER.normalizeObjectName(providerName);
        if (INTERNAL_PROVIDER_NAME.equals(providerName)) {
            throw new CatalogBadRequestException(String.format("Security provider \"%s\" cannot be updated", providerName));
        }

        // A non-null syncUsersAs always goes through impersonation here, even when it names the
        // caller, unlike the create path.
        Optional<AuthenticatedPrincipal> syncUsersAsPrincipal = resolveSyncUsersAsPrincipal(authenticationContext, request);

        lock.lock();
        try {
            // Current details come from the store under the lock, so the merge below starts from
            // the latest committed row.
            SecurityProviderDetails currentDetails = resolveDetails(providerName);
            authorizer.authorizeSecurityProviderAlter(principal, currentDetails.toSecurable());

            UUID id = currentDetails.id();
            // A rename is normalized the same way as the original name; when no new name is given,
            // the provider keeps its name.
            String newName = request.getNewProviderName() != null ?
                    VALIDATION_SECURITY_PROVIDER.normalizeObjectName(request.getNewProviderName().getValue()) : providerName;
            String newDescription = request.getDescription() != null ? request.getDescription().getValue() : currentDetails.description();
            // Starts from the stored properties, then applies the updates and the removals, giving
            // the full property map for the rebuilt instance.
            Map<String, String> newProperties = CatalogUtils.mergeProperties(
                    currentDetails.properties(),
                    request.getUpdatedProperties(),
                    request.getRemovedProperties());
            UUID newSyncUsersAsPrincipalId;
            String newSyncUsersAsPrincipalName;
            // Without a new sync-users-as value, the stored ID and name are carried forward, so
            // the event still reports the current sync user.
            if (syncUsersAsPrincipal.isPresent()) {
                newSyncUsersAsPrincipalId = syncUsersAsPrincipal.get().id();
                newSyncUsersAsPrincipalName = syncUsersAsPrincipal.get().name();
            } else {
                newSyncUsersAsPrincipalId = currentDetails.syncUsersAsPrincipalId().orElse(null);
                newSyncUsersAsPrincipalName = currentDetails.syncUsersAsPrincipalName();
            }

            // When the result matches the stored row, the call returns false without rebuilding or
            // writing anything, for example a rename to the same name with no other fields; this
            // runs before the reserved-name test, which only matters when the name actually
            // changes.
            if (currentDetails.name().equals(newName) &&
                    Objects.equals(currentDetails.description(), newDescription) &&
                    Objects.equals(currentDetails.properties(), newProperties) &&
                    Objects.equals(currentDetails.syncUsersAsPrincipalId().orElse(null), newSyncUsersAsPrincipalId)) {
                return new UpdateResponse(false);
            }
            if (INTERNAL_PROVIDER_NAME.equals(newName)) {
                throw new CatalogBadRequestException(String.format("Reserved provider name \"%s\" cannot be used for custom provider", newName));
            }

            // The instance is rebuilt under the same ID and owner with the merged properties, so a
            // rename or a property change takes effect in the live plugin and not only in the
            // store.
            UsageAwareSecurityProvider newProvider = createProvider(
                    id,
                    newName,
                    currentDetails.type(),
                    newProperties,
                    currentDetails.ownerId(),
                    Optional.ofNullable(newSyncUsersAsPrincipalId),
                    false);
            // updateIfExists returns false if the row is gone by now; the new instance is then
            // closed and the old map entry is left as it was.
            if (!updateStoreAndProviderMap(
                    id,
                    newProvider,
                    () -> store.updateIfExists(id, newName, newDescription, newProperties, newSyncUsersAsPrincipalId))) {
                throw new CatalogSecurityProviderDoesNotExistException(providerName);
            }

            eventListenerManager.securityProviderEvent(new SecurityProviderEvent(
                    Instant.now(),
                    UPDATE_SECURITY_PROVIDER,
                    principal.name(),
                    newName,
                    currentDetails.type(),
                    newDescription,
                    newSyncUsersAsPrincipalName));

            return new UpdateResponse(true);
        } finally {
            lock.unlock();
        }
    }

    private Optional<AuthenticatedPrincipal> resolveSyncUsersAsPrincipal(AuthenticationContext authenticationContext, SecurityProviderCreateRequest request) {
        // A sync-users-as value equal to the caller's name yields empty, so no separate sync
        // principal is recorded for it.
        if (request.getSyncUsersAs() != null && !authenticationContext.subject().name().equals(request.getSyncUsersAs())) {
            return Optional.of(impersonateSyncUsersAs(authenticationContext, request.getSyncUsersAs()));
        }
        return Optional.empty();
    }

    private Optional<AuthenticatedPrincipal> resolveSyncUsersAsPrincipal(AuthenticationContext authenticationContext, SecurityProviderUpdateRequest request) {
        // Null means that the field was not part of the update request; any present value is
        // impersonated, even when it matches the caller.
        if (request.getSyncUsersAs() == null) {
            return Optional.empty();
        } else {
            return Optional.of(impersonateSyncUsersAs(authenticationContext, request.getSyncUsersAs().getValue()));
        }
    }

    private AuthenticatedPrincipal impersonateSyncUsersAs(AuthenticationContext authenticationContext, String syncUsersAs) {
        try {
            // The principal service is taken from a Provider at call time, not at construction.
            return principalService.get().impersonate(authenticationContext, syncUsersAs).subject();
        } catch (CatalogAuthenticationException e) {
            // An authentication failure for the named user is reported to the client as a bad
            // request that names the user.
            throw new CatalogBadRequestException(String.format("Failed to authenticate the sync-users-as user: \"%s\"", syncUsersAs));
        }
    }

    public void deleteProvider(
            AuthenticatedPrincipal principal,
            String providerName) {
        String normalizedName = VALIDATION_SECURITY_PROVIDER.normalizeObjectName(providerName);
        if (INTERNAL_PROVIDER_NAME.equals(normalizedName)) {
            throw new CatalogBadRequestException(String.format("Security provider \"%s\" cannot be deleted", normalizedName));
        }
        // The lock is held across authorization, the store delete, the map removal and the event,
        // but closing the removed instance waits until after unlock.
        lock.lock();
        UsageAwareSecurityProvider removedProvider;
        try {
            SecurityProviderDetails details = resolveDetails(normalizedName);
            authorizer.authorizeSecurityProviderDrop(principal, details.toSecurable());

            // The delete names both the ID and the name, so the store deletes nothing and returns
            // false if the row has changed since it was resolved.
            if (!store.deleteIfExists(details.id(), details.name())) {
                throw new CatalogSecurityProviderDoesNotExistException(normalizedName);
            }
            removedProvider = providersById.remove(details.id());
            eventListenerManager.securityProviderEvent(new SecurityProviderEvent(
                    Instant.now(),
                    DELETE_SECURITY_PROVIDER,
                    principal.name(),
                    details.name(),
                    details.type(),
                    details.description(),
                    details.syncUsersAsPrincipalName()));
        } finally {
            lock.unlock();
        }
        // The removed entry can be null if no live instance was registered under that ID; closing
        // happens outside the lock so a slow plugin close does not block other changes.
        if (removedProvider != null) {
            removedProvider.close();
        }
        // Privileges are cleared after every delete that reaches this line, not only when a map
        // entry was removed.
        privilegeInternalService.clearPrivileges();
    }

    public SecurityProviderInfo getProvider(AuthenticatedPrincipal principal, String providerName) {
        providerName = VALIDATION_SECURITY_PROVIDER.normalizeObjectName(providerName);
        // Details are read from the store, not the map, with no lock; the classifier passed to
        // toInfo decides how the properties are shown.
        SecurityProviderDetails details = resolveDetails(providerName);
        authorizer.authorizeSecurityProviderDescribe(principal, details.toSecurable());
        return details.toInfo(pluginRegistry.securityProviderPropertyClassifier());
    }

    public SecurityProviderListResponse listProviders(
            AuthenticatedPrincipal principal,
            ResultPage page) {
        AuthorizerSecurityProviderPredicate predicate = authorizer.authorizeSecurityProviderList(principal);
        PluginPropertyClassifier propertyClassifier = pluginRegistry.securityProviderPropertyClassifier();

        // The authorization predicate is applied inside the store listing, so each page holds only
        // the providers this principal may see, and the page tokens follow that filtered view.
        PageData<SecurityProviderDetails> pageData = store.list(page, info -> predicate.test(info.toSecurable()));
        return new SecurityProviderListResponse(
                pageData.pageData().stream().map(details -> details.toInfo(propertyClassifier)).toList(),
                pageData.nextPageToken(),
                pageData.prevPageToken());
    }

    /**
     * Returns an ID only when exactly one live provider has an OpenID Connect authenticator: with
     * none it ends empty, and with two it returns empty on meeting the second.
     */
    public Optional<UUID> getOnlyOidcProviderId() {
        UUID oidcProviderId = null;
        for (UsageAwareSecurityProvider provider : providersById.values()) {
            // Each provider is opened in its own session, which is closed before the next one is
            // checked.
            try (SecurityProviderSession session = new SecurityProviderSession(provider)) {
                if (session.resource().openIDConnectAuthenticator() == null) {
                    continue;
                }
                if (oidcProviderId == null) {
                    oidcProviderId = provider.providerId();
                } else {
                    return Optional.empty();
                }
            }
        }
        return Optional.ofNullable(oidcProviderId);
    }

    public boolean grantOwnership(
            AuthenticatedPrincipal currentPrincipal,
            String providerName,
            AuthenticatedPrincipal newOwnerPrincipal) {
        String normalizedName = VALIDATION_SECURITY_PROVIDER.normalizeObjectName(providerName);
        lock.lock();
        try {
            SecurityProviderDetails details = resolveDetails(normalizedName);
            authorizer.authorizeGrantOwnership(currentPrincipal, details.toSecurable());

            // Granting ownership to the current owner changes nothing and returns false; for
            // example, owner A granted to A gives false.
            if (Objects.equals(details.ownerId().orElse(null), newOwnerPrincipal.id())) {
                return false;
            }

            // The built-in provider has no plugin instance, so only its owner in the store
            // changes, and the store's result is returned.
            if (INTERNAL_PROVIDER_NAME.equals(normalizedName)) {
                return store.updateOwner(details.id(), newOwnerPrincipal.id());
            }

            // The instance is rebuilt with the new owner, because the owner is held in the map
            // entry and the users-sync consistency check needs it.
            UsageAwareSecurityProvider newProvider = createProvider(
                    details.id(),
                    details.name(),
                    details.type(),
                    details.properties(),
                    Optional.of(newOwnerPrincipal.id()),
                    details.syncUsersAsPrincipalId(),
                    false);
            // A false result from the store means that the row vanished after resolveDetails; the
            // new instance is closed and the missing-provider error is raised.
            if (!updateStoreAndProviderMap(
                    details.id(),
                    newProvider,
                    () -> store.updateOwner(details.id(), newOwnerPrincipal.id()))) {
                throw new CatalogSecurityProviderDoesNotExistException(normalizedName);
            }
            return true;
        } finally {
            lock.unlock();
        }
    }

    public UUID resolveProviderId(
            AuthenticatedPrincipal currentPrincipal,
            Optional<String> providerName) {
        // No name given means the built-in provider.
        if (providerName.isEmpty()) {
            return INTERNAL_PROVIDER_ID;
        }
        // "local" is compared before normalization, and an empty string also maps to the built-in
        // provider, so neither needs a use permission.
        if (INTERNAL_PROVIDER_NAME.equals(providerName.get()) || providerName.get().isEmpty()) {
            return INTERNAL_PROVIDER_ID;
        }
        // The provider is bound by normalized name through the privilege service, and the
        // principal must hold the use permission on it before its ID is returned.
        SecurityProviderInternalSecurable pluginSecurable = privilegeInternalService.bindSecurityProvider(VALIDATION_SECURITY_PROVIDER
                .normalizeObjectName(providerName.get()));
        authorizer.authorizeSecurityProviderUse(currentPrincipal, pluginSecurable);
        return pluginSecurable.id();
    }

    public Optional<PrincipalAuthenticator> principalAuthenticator(UUID providerId) {
        if (INTERNAL_PROVIDER_ID.equals(providerId)) {
            // The built-in authenticator constant is returned as it stands, with no session.
            return InternalPrincipalAuthenticator.INSTANCE;
        }
        UsageAwareSecurityProvider provider = providersById.get(providerId);
        if (provider == null) {
            return Optional.empty();
        }
        // The session is handed to the authenticator and is not closed here.
        return Optional.of(new CustomPrincipalAuthenticator(new SecurityProviderSession(provider)));
    }

    public UUID securityProviderSyncUsersAsPrincipalId(UUID providerId) {
        if (INTERNAL_PROVIDER_ID.equals(providerId)) {
            throw new CatalogInternalServerErrorException("Internal security provider does not support users sync.");
        }
        UsageAwareSecurityProvider provider = providersById.get(providerId);
        if (provider == null) {
            throw new CatalogInternalServerErrorException(String.format("Security provider with ID \"%s\" does not exist.", providerId));
        }
        // A configured sync-users-as principal takes priority; otherwise the provider's owner is
        // used, and a missing owner is an internal error.
        if (provider.syncUsersAsPrincipalId().isPresent()) {
            return provider.syncUsersAsPrincipalId().get();
        } else {
            return provider.providerOwnerId().orElseThrow(() -> new CatalogInternalServerErrorException(String.format(
                    "Security provider with ID \"%s\" should has owner.", providerId)));
        }
    }

    public <T> T execute(UUID providerId, BiFunction<Optional<CatalogSecurityProvider>, Boolean, T> action) {
        if (INTERNAL_PROVIDER_ID.equals(providerId)) {
            // The Boolean tells the action whether the ID is a plugin provider: the built-in ID
            // gives (empty, false), an unknown ID gives (empty, true), and a live one gives
            // (provider, true).
            return action.apply(Optional.empty(), false);
        }
        UsageAwareSecurityProvider provider = providersById.get(providerId);
        if (provider == null) {
            return action.apply(Optional.empty(), true);
        }
        try (SecurityProviderSession session = new SecurityProviderSession(provider)) {
            // The session stays open only while the action runs, so the action must not keep the
            // provider after it returns.
            return action.apply(Optional.of(session.resource()), true);
        }
    }

    public <T> Optional<T> executeForAll(BiFunction<CatalogSecurityProvider, UUID, Optional<T>> action) {
        // Stops at the first provider whose action returns a present value; the order depends on
        // the map's iteration and is not defined.
        for (var providerEntry : providersById.entrySet()) {
            try (SecurityProviderSession session = new SecurityProviderSession(providerEntry.getValue())) {
                Optional<T> result = action.apply(session.resource(), providerEntry.getKey());
                if (result.isPresent()) {
                    return result;
                }
            }
        }
        return Optional.empty();
    }

    public boolean isOpenIDConnectProvider(UUID providerId) {
        if (INTERNAL_PROVIDER_ID.equals(providerId)) {
            return false;
        }
        UsageAwareSecurityProvider provider = providersById.get(providerId);
        if (provider == null) {
            return false; // an unknown provider is not treated as an OpenID Connect provider
        }
        // The session is closed before the boolean is returned.
        try (SecurityProviderSession session = new SecurityProviderSession(provider)) {
            return session.resource().openIDConnectAuthenticator() != null;
        }
    }

    public boolean openIDConnectProviderAvailable() {
        // Returns true on the first live provider that has an OpenID Connect authenticator,
        // closing each session as it goes.
        for (UsageAwareSecurityProvider provider : providersById.values()) {
            try (SecurityProviderSession session = new SecurityProviderSession(provider)) {
                if (session.resource().openIDConnectAuthenticator() != null) {
                    return true;
                }
            }
        }
        return false;
    }

    @VisibleForTesting
    public SecurityProviderDetails resolveDetails(String providerName) {
        // Looks up the store by name and turns a missing row into a does-not-exist error.
        return store.details(providerName)
                .orElseThrow(() -> new CatalogSecurityProviderDoesNotExistException(providerName));
    }

    @VisibleForTesting
    SecurityProviderSession createSession(String providerName) {
        // Finds the live instance by name in the map, not in the store, so a provider in the store
        // with no map entry fails here.
        UsageAwareSecurityProvider provider = providerByName(providerName);
        if (provider == null) {
            throw new CatalogSecurityProviderDoesNotExistException(providerName);
        }
        return new SecurityProviderSession(provider);
    }

    private UsageAwareSecurityProvider providerByName(String providerName) {
        // Linear scan over live providers, comparing the name held in each map entry.
        for (UsageAwareSecurityProvider provider : providersById.values()) {
            if (providerName.equals(provider.name())) {
                return provider;
            }
        }
        return null;
    }

    private UsageAwareSecurityProvider createProvider(
            UUID providerId,
            String name,
            String type,
            Map<String, String> properties,
            Optional<UUID> ownerId,
            Optional<UUID> syncUsersAsPrincipalId,
            boolean startup) {
        // The plugin is looked up again even if the caller already checked it, so a missing type
        // fails here with an internal error.
        CatalogSecurityProviderProvider provider = pluginRegistry.getCatalogSecurityProviderProvider(type)
                .orElseThrow(() -> new CatalogInternalServerErrorException(String.format("No provider for %s security provider \"%s\"", type, name)));
        // Sync-users-as and owner rules are enforced before the plugin is built, so a violation
        // never creates an instance.
        checkSecurityProviderUsersSyncConsistency(provider, ownerId, syncUsersAsPrincipalId);
        CatalogSecurityProvider securityProvider;
        try {
            securityProvider = provider.createSecurityProvider(pluginContextProvider.get(), name, properties);
        } catch (Exception e) {
            String errorMessage;
            // A bad-request error from the plugin keeps its original message; any other failure
            // gets a message that names the type, the name and the cause.
            if (e instanceof CatalogBadRequestException catalogBadRequestException) {
                errorMessage = catalogBadRequestException.getOriginalMessage();
            } else {
                errorMessage = String.format("%s security provider \"%s\" failed to start: %s", type, name, e.getMessage());
            }
            // Outside startup the failure reaches the caller as a bad request, and nothing is
            // persisted because the store is written only after this returns.
            if (!startup) {
                throw new CatalogBadRequestException(errorMessage, e);
            }
            // on startup, register a placeholder that reports the failure instead of failing the whole service
            errorMessage = errorMessage + ". Please ask administrator to re-create the security provider.";
            CatalogException exception = new CatalogInternalServerErrorException(errorMessage, e);
            log.error(e, errorMessage);
            securityProvider = new FaultySecurityProvider(exception);
        }
        // The owner and the sync principal are stored with the instance, which is why owner or
        // sync changes rebuild it.
        return new UsageAwareSecurityProvider(securityProvider, name, providerId, ownerId, syncUsersAsPrincipalId);
    }

    private static void checkSecurityProviderUsersSyncConsistency(CatalogSecurityProviderProvider provider, Optional<UUID> ownerId, Optional<UUID> syncUsersAsPrincipalId) {
        // Types without users sync must not have a sync principal, which is a client error; types
        // with users sync must have an owner, which is a server error, because the owner is the
        // fallback sync user.
        if (!provider.supportsUsersSync()) {
            if (syncUsersAsPrincipalId.isPresent()) {
                throw new CatalogBadRequestException(String.format("Security provider type \"%s\" does not support users sync.",
                        provider.getSecurityProviderType()));
            }
        } else {
            if (ownerId.isEmpty()) {
                throw new CatalogInternalServerErrorException("Owner should be specified for security provider of type " + provider.getSecurityProviderType());
            }
        }
    }

    private boolean updateStoreAndProviderMap(
            UUID id,
            UsageAwareSecurityProvider newProvider,
            Supplier<Boolean> update) {
        try {
            // The store write runs first; the map changes only if it reports success, so the map
            // never holds a provider the store rejected.
            boolean storeUpdated = update.get();
            if (!storeUpdated) {
                newProvider.close();
            } else {
                // put returns the replaced instance, which is closed only after the new one is
                // visible in the map.
                UsageAwareSecurityProvider old = providersById.put(id, newProvider);
                if (old != null) {
                    old.close();
                }
                // JMX registration follows the map insert, so a registered instance is always the
                // one that lookups find.
                newProvider.resource().jmxRegister();
            }
            return storeUpdated;
        } catch (Exception e) {
            // Any exception from the store write or the swap closes the new instance and is
            // rethrown unchanged.
            newProvider.close();
            throw e;
        }
    }
}
