/*
 * Manages security providers in two places: their definitions are persisted in the store, and a
 * live plugin instance for each non-internal provider is kept in a map keyed by id. initialize
 * builds those instances from every stored row at startup. The create, update, ownership and
 * delete paths change the store and the map together while holding one lock, so the two stay in
 * step. check and authenticate run through a usage-aware session on the live instance, while get
 * and list read the store directly. The reserved internal provider has a stored row but never a
 * live instance.
 */
package ru.valvario.catalog.core.security.provider;

import com.google.common.annotations.VisibleForTesting;
import com.google.inject.Inject;

import io.airlift.log.Logger;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Supplier;

import ru.valvario.catalog.CatalogObjectNameValidation;
import ru.valvario.catalog.CatalogUtils;
import ru.valvario.catalog.core.PageData;
import ru.valvario.catalog.core.ResultPageIterator;
import ru.valvario.catalog.core.principal.AuthenticatedPrincipal;
import ru.valvario.catalog.core.security.authorization.Authorizer;
import ru.valvario.catalog.core.security.authorization.PrivilegeInternalService;
import ru.valvario.catalog.core.security.authorization.predicate.AuthorizerSecurityProviderPredicate;
import ru.valvario.catalog.core.security.authorization.securable.SecurityProviderInternalSecurable;
import ru.valvario.catalog.plugin.CatalogPluginContextProvider;
import ru.valvario.catalog.plugin.CatalogPluginRegistry;
import ru.valvario.catalog.plugin.PluginPropertyClassifier;
import ru.valvario.catalog.spi.client.ResultPage;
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

public class SecurityProviderService
{
    private static final Logger log = Logger.get(SecurityProviderService.class);

    /**
     * Name of the built-in provider; create, update and delete reject it, and check answers true
     * for it without a session.
     */
    public static final String INTERNAL_PROVIDER_NAME = "local";

    /**
     * Returned by resolveProviderId when no custom provider is named; useCustomAuthentication
     * treats every other id as custom.
     */
    public static final UUID INTERNAL_PROVIDER_ID = UUID.fromString("0d1a8124-c1d9-416c-a05e-1e56085e6e16");

    private final Authorizer authorizer;

    private final SecurityProviderStore store;

    private final CatalogPluginRegistry pluginRegistry;

    private final CatalogPluginContextProvider pluginContextProvider;

    // Do not initialize more than once
    private final AtomicBoolean initialized = new AtomicBoolean();

    // Serializes changes of the provider set
    private final Lock lock = new ReentrantLock();

    /**
     * Written only under the lock, but read without it by authenticate and providerByName, so a
     * concurrent map is used.
     */
    private final ConcurrentHashMap<UUID, UsageAwareSecurityProvider> providersById = new ConcurrentHashMap<>();

    private final PrivilegeInternalService privilegeInternalService;


    @Inject
    public SecurityProviderService(Authorizer authorizer,
                                   SecurityProviderStore store,
                                   CatalogPluginRegistry pluginRegistry,
                                   CatalogPluginContextProvider pluginContextProvider,
                                   PrivilegeInternalService privilegeInternalService)
    {
        this.authorizer = authorizer;
        this.store = store;
        this.pluginRegistry = pluginRegistry;
        this.pluginContextProvider = pluginContextProvider;
        this.privilegeInternalService = privilegeInternalService;
    }

    /**
     * Pages through all stored providers, 100 rows per page, and builds each instance in startup
     * mode. A plugin that fails to construct becomes a FaultySecurityProvider instead of aborting
     * startup; only an unknown plugin type throws here.
     */
    @PostConstruct
    public void initialize() {
        // Concurrent PostConstruct invocation would be unexpected, but just in case, ignore it
        if (!initialized.compareAndSet(false, true)) {
            return;
        }

        lock.lock();
        try {
            ResultPageIterator<SecurityProviderDetails> iterator = new ResultPageIterator<>(
                page -> store.list(page, itm -> true),
                100
            );

            while (iterator.hasNext()) {
                SecurityProviderDetails details = iterator.next();

                // The internal provider works without a plugin, so no instance is built for it.
                if (INTERNAL_PROVIDER_NAME.equals(details.name())) {
                    continue;
                }

                Optional<CatalogSecurityProviderProvider> provider = pluginRegistry.getCatalogSecurityProviderProvider(details.type());
                // An unknown type aborts the whole initialization, unlike a plugin that merely
                // fails to start; the finally block still releases the lock.
                if (provider.isEmpty()) {
                    throw new CatalogInternalServerErrorException(
                        String.format("No provider for %s security provider \"%s\"", details.type(), details.name())
                    );
                }

                UsageAwareSecurityProvider securityProvider = createProvider(
                    details.id(),
                    details.name(),
                    details.type(),
                    details.properties(),
                    details.ownerId(),
                    true
                );

                // JMX registration happens before the instance is published in the map.
                securityProvider.resource().jmxRegister();

                providersById.put(details.id(), securityProvider);
            }
        }
        finally {
            lock.unlock();
        }
    }


    /**
     * Closes every live instance and empties the map under the lock, so no create, update or
     * ownership change interleaves with shutdown.
     */
    @PreDestroy
    public void stop() {
        lock.lock();
        try {
            for (UsageAwareSecurityProvider provider : providersById.values()) {
                provider.close();
            }

            providersById.clear();
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * Name and type are validated before the lock is taken. The instance is then built in
     * non-startup mode, so a plugin construction failure surfaces as a bad request and nothing is
     * written to the store. When the store reports that the row already exists, the helper closes
     * the unused instance and the already-exists error is thrown.
     */
    public void createProvider(AuthenticatedPrincipal principal, SecurityProviderCreateRequest request) {
        authorizer.authorizeSecurityProviderCreate(principal);

        // The reserved-name test uses the normalized name, so any input that normalizes to the
        // reserved name is rejected.
        String name = CatalogObjectNameValidation.VALIDATION_SECURITY_PROVIDER.normalizeObjectName(request.getSecurityProviderName());
        if (INTERNAL_PROVIDER_NAME.equals(name)) {
            throw new CatalogBadRequestException(
                String.format("Reserved provider name \"%s\" cannot be used for custom provider", name)
            );
        }

        String type = CatalogUtils.normalizeNotEmpty(request.getType(), "Security provider type cannot be empty");
        if (pluginRegistry.getCatalogSecurityProviderProvider(type).isEmpty()) {
            throw new CatalogBadRequestException(
                String.format("Unsupported security provider type \"%s\"", type)
            );
        }

        // A fresh id is generated once and given to both the live instance and the store row.
        UUID id = UUID.randomUUID();

        lock.lock();
        try {
            UsageAwareSecurityProvider newProvider = createProvider(
                id,
                name,
                type,
                request.getProperties(),
                Optional.of(principal.id()),
                false
            );

            if (!updateStoreAndProviderMap(
                id,
                newProvider,
                () -> store.createIfNotExists(
                    id,
                    name,
                    request.getDescription(),
                    type,
                    request.getProperties(),
                    principal.id())
            ))
            {
                throw new CatalogSecurityProviderAlreadyExistsException(name);
            }
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * Resolves the live instance by name and authorizes against the securable built from that
     * instance, then runs the plugin check. An authorization failure propagates unchanged. Any
     * failure inside the check is wrapped in a check exception carrying the exception's string
     * form, and this includes the stored exception of a FaultySecurityProvider. try-with-resources
     * closes the session in every case.
     */
    public SecurityProviderCheckResponse checkProvider(AuthenticatedPrincipal principal, String providerName) {
        String normalizedName = CatalogObjectNameValidation.VALIDATION_SECURITY_PROVIDER.normalizeObjectName(providerName);

        // Will always succeed
        if (INTERNAL_PROVIDER_NAME.equals(normalizedName)) {
            return new SecurityProviderCheckResponse(true);
        }

        try (SecurityProviderSession session = createSession(normalizedName)) {
            authorizer.authorizeSecurityProviderCheck(principal, session.toSecurable());

            try {
                session.resource()
                    .check();
                return new SecurityProviderCheckResponse(true);
            }
            catch (Exception e) {
                throw new CatalogSecurityProviderCheckException(normalizedName, e.toString());
            }
        }
    }

    public UpdateResponse updateProvider(AuthenticatedPrincipal principal, String providerName, SecurityProviderUpdateRequest request) {
        // A request with all four fields null is rejected before any lookup or authorization
        // happens.
        if (request.getNewProviderName() == null &&
            request.getDescription() == null &&
            request.getUpdatedProperties() == null &&
            request.getRemovedProperties() == null)
        {
            throw new CatalogBadRequestException("Nothing to update");
        }

        providerName = CatalogObjectNameValidation.VALIDATION_SECURITY_PROVIDER
            .normalizeObjectName(providerName);

        if (INTERNAL_PROVIDER_NAME.equals(providerName)) {
            throw new CatalogBadRequestException(
                String.format("Security provider \"%s\" cannot be updated", providerName)
            );
        }

        lock.lock();
        try {
            SecurityProviderDetails currentDetails = resolveDetails(providerName);
            authorizer.authorizeSecurityProviderAlter(principal, currentDetails.toSecurable());

            UUID id = currentDetails.id();

            // A null field keeps its current value. Properties are merged from the current map,
            // the updated entries and the removed keys.
            String newName = (request.getNewProviderName() != null) ?
                CatalogObjectNameValidation.VALIDATION_SECURITY_PROVIDER.normalizeObjectName(request.getNewProviderName().getValue()) :
                providerName;
            String newDescription = (request.getDescription() != null) ?
                request.getDescription().getValue() :
                currentDetails.description();
            Map<String, String> newProperties = CatalogUtils.mergeProperties(
                currentDetails.properties(),
                request.getUpdatedProperties(),
                request.getRemovedProperties());

            // Example: a rename to the same normalized name with no other changes returns
            // UpdateResponse(false) and touches neither the store nor the map.
            if (currentDetails.name().equals(newName) &&
                Objects.equals(currentDetails.description(), newDescription) &&
                Objects.equals(currentDetails.properties(), newProperties))
            {
                return new UpdateResponse(false);
            }

            // This runs after the no-op test, and it rejects a rename to the reserved name before
            // any instance is built.
            if (INTERNAL_PROVIDER_NAME.equals(newName)) {
                throw new CatalogBadRequestException(
                    String.format("Reserved provider name \"%s\" cannot be used for custom provider", newName)
                );
            }

            // The replacement is built before the store write. Invalid new properties therefore
            // fail as a bad request, leaving the stored row and the old instance unchanged.
            UsageAwareSecurityProvider newProvider = createProvider(
                id,
                newName,
                currentDetails.type(),
                newProperties,
                currentDetails.ownerId(),
                false
            );

            // A false result from updateIfExists becomes a does-not-exist error; by then the
            // helper has already closed the new instance.
            if (!updateStoreAndProviderMap(
                id,
                newProvider,
                () -> store.updateIfExists(
                    id,
                    newName,
                    newDescription,
                    newProperties)
            ))
            {
                throw new CatalogSecurityProviderDoesNotExistException(providerName);
            }

            return new UpdateResponse(true);
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * Deletes the store row and removes the map entry under the lock. The removed instance is
     * closed, and clearPrivileges is called, only after the lock is released.
     */
    public void deleteProvider(AuthenticatedPrincipal principal, String providerName) {
        String normalizedName = CatalogObjectNameValidation.VALIDATION_SECURITY_PROVIDER.normalizeObjectName(providerName);

        if (INTERNAL_PROVIDER_NAME.equals(normalizedName)) {
            throw new CatalogBadRequestException(
                String.format("Security provider \"%s\" cannot be deleted", normalizedName)
            );
        }

        lock.lock();

        UsageAwareSecurityProvider removedProvider;
        try {
            SecurityProviderDetails details = resolveDetails(normalizedName);
            authorizer.authorizeSecurityProviderDrop(principal, details.toSecurable());

            // A false result from the store becomes a does-not-exist error, and the map is left
            // unchanged.
            if (!store.deleteIfExists(
                details.id(),
                details.name())
            ) {
                throw new CatalogSecurityProviderDoesNotExistException(normalizedName);
            }

            removedProvider = providersById.remove(details.id());
        }
        finally {
            lock.unlock();
        }

        // Closing outside the lock keeps a slow plugin shutdown from blocking other provider
        // changes.
        if (removedProvider != null) {
            removedProvider.close();
        }

        privilegeInternalService.clearPrivileges();
    }

    /**
     * Reads the store rather than the live map, so it also describes the internal provider.
     * Properties the classifier marks for redaction appear only as key names.
     */
    public SecurityProviderInfo getProvider(AuthenticatedPrincipal principal, String providerName) {
        providerName = CatalogObjectNameValidation.VALIDATION_SECURITY_PROVIDER
            .normalizeObjectName(providerName);

        SecurityProviderDetails details = resolveDetails(providerName);
        authorizer.authorizeSecurityProviderDescribe(principal, details.toSecurable());

        return details.toInfo(pluginRegistry.securityProviderPropertyClassifier());
    }

    /**
     * The authorization predicate is applied inside the store's paging filter, so each page holds
     * only providers the principal may list. The page tokens are passed through from the store
     * unchanged.
     */
    public SecurityProviderListResponse listProviders(AuthenticatedPrincipal principal, ResultPage page) {
        AuthorizerSecurityProviderPredicate predicate = authorizer.authorizeSecurityProviderList(principal);

        PluginPropertyClassifier propertyClassifier = pluginRegistry.securityProviderPropertyClassifier();

        PageData<SecurityProviderDetails> pageData = store.list(page, info -> {
            return predicate.test(info.toSecurable());
        });

        return new SecurityProviderListResponse(
            pageData.pageData().stream()
                .map(details -> details.toInfo(propertyClassifier))
                .toList(),
            pageData.nextPageToken(),
            pageData.prevPageToken()
        );
    }

    /**
     * Returns false when the new owner already owns the provider. For the internal provider only
     * the stored owner is rewritten, because it has no live instance. For any other provider, a
     * new instance carrying the new owner replaces the old one, because sessions build securables
     * from the owner held by the instance.
     */
    public boolean grantOwnership(AuthenticatedPrincipal currentPrincipal, String providerName, AuthenticatedPrincipal newOwnerPrincipal) {
        String normalizedName = CatalogObjectNameValidation.VALIDATION_SECURITY_PROVIDER.normalizeObjectName(providerName);

        lock.lock();
        try {
            SecurityProviderDetails details = resolveDetails(normalizedName);
            authorizer.authorizeGrantOwnership(currentPrincipal, details.toSecurable());

            // An absent owner becomes null here, so it differs from any non-null new owner id.
            if (Objects.equals(details.ownerId().orElse(null), newOwnerPrincipal.id())) {
                return false;
            }

            // Rewrite only owner id
            if (INTERNAL_PROVIDER_NAME.equals(normalizedName)) {
                return store.updateOwner(
                    details.id(),
                    newOwnerPrincipal.id()
                );
            }

            // Otherwise re-init owner in provider instance
            UsageAwareSecurityProvider newProvider = createProvider(
                details.id(),
                details.name(),
                details.type(),
                details.properties(),
                Optional.of(newOwnerPrincipal.id()),
                false
            );

            if (!updateStoreAndProviderMap(
                details.id(),
                newProvider,
                () -> store.updateOwner(
                    details.id(),
                    newOwnerPrincipal.id())
            ))
            {
                throw new CatalogSecurityProviderDoesNotExistException(normalizedName);
            }

            return true;
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * An absent name, an empty name or the literal reserved name maps to the internal id without
     * any authorization. That reserved-name test uses the raw string, before normalization. Any
     * other name is normalized and bound to a securable, and the principal must be allowed to use
     * it.
     */
    public UUID resolveProviderId(AuthenticatedPrincipal currentPrincipal, Optional<String> providerName) {
        if (providerName.isEmpty()) {
            return INTERNAL_PROVIDER_ID;
        }

        if (INTERNAL_PROVIDER_NAME.equals(providerName.get()) || providerName.get().isEmpty()) {
            return INTERNAL_PROVIDER_ID;
        }

        SecurityProviderInternalSecurable pluginSecurable = privilegeInternalService.bindSecurityProvider(
            CatalogObjectNameValidation.VALIDATION_SECURITY_PROVIDER.normalizeObjectName(providerName.get())
        );

        authorizer.authorizeSecurityProviderUse(currentPrincipal, pluginSecurable);

        return pluginSecurable.id();
    }

    /**
     * Any id other than the internal one counts as custom, even if no live instance exists for it.
     */
    public boolean useCustomAuthentication(UUID providerId) {
        return !INTERNAL_PROVIDER_ID.equals(providerId);
    }

    /**
     * Looks up the live instance without taking the lock, and an unknown id yields false. Only the
     * does-not-exist exception is turned into false; every other exception reaches the caller.
     */
    public boolean authenticate(UUID providerId, String user, Optional<String> password) {
        UsageAwareSecurityProvider provider = providersById.get(providerId);
        if (provider == null) {
            return false;
        }

        try (SecurityProviderSession session = new SecurityProviderSession(provider)) {
            return session
                .resource()
                .passwordAuthenticator()
                .authenticate(user, password);
        }
        // Provider may be already removed
        catch (CatalogSecurityProviderDoesNotExistException e) {
            return false;
        }
    }

    /**
     * Reads directly from the store and throws does-not-exist for an unknown name; every caller in
     * this class passes an already normalized name.
     */
    @VisibleForTesting
    public SecurityProviderDetails resolveDetails(String providerName) {
        return store.details(providerName).orElseThrow(() -> {
            return new CatalogSecurityProviderDoesNotExistException(providerName);
        });
    }

    /**
     * Outside startup, any construction failure becomes a bad request, and a plugin's own
     * bad-request message is kept as is. At startup the failure is logged, and the plugin is
     * replaced by a FaultySecurityProvider that throws an internal error on every use. The result
     * is wrapped with the provider's id and owner.
     */
    private UsageAwareSecurityProvider createProvider(UUID providerId,
                                                      String name,
                                                      String type,
                                                      Map<String, String> properties,
                                                      Optional<UUID> ownerId,
                                                      boolean startup)
    {
        CatalogSecurityProviderProvider provider = pluginRegistry.getCatalogSecurityProviderProvider(type)
            .orElseThrow(() -> new CatalogInternalServerErrorException(
                String.format("No provider for %s security provider \"%s\"", type, name)
            ));

        CatalogSecurityProvider securityProvider;
        try {
            securityProvider = provider.createSecurityProvider(pluginContextProvider.get(), name, properties);
        }
        catch (Exception e) {
            String errorMessage;

            if (e instanceof CatalogBadRequestException catalogBadRequestException) {
                errorMessage = catalogBadRequestException.getOriginalMessage();
            }
            else {
                errorMessage = String.format("%s security provider \"%s\" failed to start: %s", type, name, e.getMessage());
            }

            if (!startup) {
                throw new CatalogBadRequestException(errorMessage, e);
            }

            // Example: type t and name n failing with message m produce "t security provider \"n\"
            // failed to start: m" followed by this sentence.
            errorMessage += ". Please ask administrator to re-create the security provider.";
            CatalogException exception = new CatalogInternalServerErrorException(errorMessage, e);
            log.error(e, errorMessage);

            securityProvider = new FaultySecurityProvider(exception);
        }

        return new UsageAwareSecurityProvider(securityProvider, name, providerId, ownerId);
    }

    /**
     * Runs the store write and keeps the map in line with its result; callers hold the lock. When
     * the write returns false, the unused new instance is closed. When it returns true, the new
     * instance replaces and closes any previous instance for the id, then gets JMX-registered.
     * When anything in the block throws, the new instance is closed and the exception is rethrown.
     */
    private boolean updateStoreAndProviderMap(
        UUID id,
        UsageAwareSecurityProvider newProvider,
        Supplier<Boolean> update)
    {
        try {
            boolean storeUpdated = update.get();

            if (!storeUpdated) {
                newProvider.close();
            }
            else {
                UsageAwareSecurityProvider old = providersById.put(id, newProvider);
                if (old != null) {
                    old.close();
                }

                // After providers map updated register new provider instance
                // If exception raised, here we already have closed provider in map
                // and it will be removed on delete()
                newProvider.resource()
                    .jmxRegister();
            }

            return storeUpdated;
        }
        catch (Exception e) {
            newProvider.close();
            throw e;
        }
    }

    @VisibleForTesting
    SecurityProviderSession createSession(String providerName) {
        UsageAwareSecurityProvider provider = providerByName(providerName);
        if (provider == null) {
            throw new CatalogSecurityProviderDoesNotExistException(providerName);
        }

        return new SecurityProviderSession(
            provider
        );
    }

    /**
     * Scans the live instances for an exact name match and returns null when none matches. The
     * scan runs without the lock, so it sees whatever the map holds at that moment.
     */
    private UsageAwareSecurityProvider providerByName(String providerName) {
        for (UsageAwareSecurityProvider provider : providersById.values()) {
            if (providerName.equals(provider.name())) {
                return provider;
            }
        }

        return null;
    }
}
