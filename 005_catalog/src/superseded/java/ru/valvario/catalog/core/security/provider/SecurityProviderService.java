/*
 * Keeps live plugin security-provider instances in memory, keyed by id, alongside the provider
 * rows in the store. initialize loads every stored provider except the reserved "local" one, and
 * stop closes them all. Create, update, ownership and delete write the store first and then swap
 * or remove the in-memory instance under one lock, so the store and the map change together. The
 * built-in provider has a fixed id and no plugin instance. Callers resolve a provider id, then use
 * principalAuthenticator, execute or the OIDC checks, which wrap each use of a mapped instance in
 * a SecurityProviderSession.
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
import java.util.function.BiFunction;
import java.util.function.Supplier;

import ru.valvario.catalog.CatalogObjectNameValidation;
import ru.valvario.catalog.CatalogUtils;
import ru.valvario.catalog.core.PageData;
import ru.valvario.catalog.core.ResultPageIterator;
import ru.valvario.catalog.core.principal.AuthenticatedPrincipal;
import ru.valvario.catalog.core.principal.CustomPrincipalAuthenticator;
import ru.valvario.catalog.core.principal.InternalPrincipalAuthenticator;
import ru.valvario.catalog.core.principal.PrincipalAuthenticator;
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
     * Reserved name of the built-in provider. Create, update and delete refuse it as a target or
     * as a new name, and resolveProviderId maps it, like an empty name, to INTERNAL_PROVIDER_ID.
     */
    public static final String INTERNAL_PROVIDER_NAME = "local";
    /**
     * Fixed id of the built-in provider. It has no entry in providersById, so the id-based methods
     * test for this id before looking up the map.
     */
    public static final UUID INTERNAL_PROVIDER_ID = UUID.fromString("0d1a8124-c1d9-416c-a05e-1e56085e6e16");

    private final Authorizer authorizer;
    private final SecurityProviderStore store;
    private final CatalogPluginRegistry pluginRegistry;
    private final CatalogPluginContextProvider pluginContextProvider;

    /**
     * Lets initialize do its loading only once, even if it is called again.
     */
    private final AtomicBoolean initialized = new AtomicBoolean();
    /**
     * Serialises each change to providersById together with its store write. Read paths such as
     * execute, principalAuthenticator and checkProvider read the concurrent map without it.
     */
    private final Lock lock = new ReentrantLock();

    /**
     * In-memory instances by provider id. A provider that failed to build at startup is held here
     * wrapping a FaultySecurityProvider.
     */
    private final ConcurrentHashMap<UUID, UsageAwareSecurityProvider> providersById = new ConcurrentHashMap<>();
    private final PrivilegeInternalService privilegeInternalService;

    @Inject
    public SecurityProviderService(
            Authorizer authorizer,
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

    @PostConstruct
    public void initialize()
    {
        // The flag is set before loading starts, so a later call returns at once even if the first
        // call threw part way through.
        if (!initialized.compareAndSet(false, true)) {
            return;
        }

        lock.lock();
        try {
            // Pages through every stored provider, 100 rows at a time, with a filter that accepts
            // all rows.
            ResultPageIterator<SecurityProviderDetails> iterator = new ResultPageIterator<>(
                    page -> store.list(page, info -> true),
                    100);

            while (iterator.hasNext()) {
                SecurityProviderDetails details = iterator.next();
                // The built-in provider has no plugin instance, so its row is skipped.
                if (INTERNAL_PROVIDER_NAME.equals(details.name())) {
                    continue;
                }
                Optional<CatalogSecurityProviderProvider> provider = pluginRegistry.getCatalogSecurityProviderProvider(details.type());
                // An unknown plugin type aborts startup with a server error. A plugin that exists
                // but fails to build is instead turned into a faulty placeholder by
                // createProvider, because startup is true.
                if (provider.isEmpty()) {
                    throw new CatalogInternalServerErrorException(String.format("No provider for %s security provider \"%s\"", details.type(), details.name()));
                }

                UsageAwareSecurityProvider securityProvider = createProvider(details.id(), details.name(), details.type(), details.properties(), details.ownerId(), true);
                // Registered here because the instance goes straight into the map;
                // updateStoreAndProviderMap does this registration itself on the other paths.
                securityProvider.resource().jmxRegister();

                providersById.put(details.id(), securityProvider);
            }
        }
        finally {
            lock.unlock();
        }
    }

    @PreDestroy
    public void stop()
    {
        lock.lock();
        try {
            // Closes each instance, then empties the map so later lookups by id or name find
            // nothing.
            for (UsageAwareSecurityProvider provider : providersById.values()) {
                provider.close();
            }
            providersById.clear();
        }
        finally {
            lock.unlock();
        }
    }

    public void createProvider(AuthenticatedPrincipal principal, SecurityProviderCreateRequest request)
    {
        // Authorisation comes before any validation or plugin work.
        authorizer.authorizeSecurityProviderCreate(principal);

        // The reserved-name test runs on the normalized name, the same form that is stored.
        String name = CatalogObjectNameValidation.VALIDATION_SECURITY_PROVIDER.normalizeObjectName(request.getSecurityProviderName());
        if (INTERNAL_PROVIDER_NAME.equals(name)) {
            throw new CatalogBadRequestException(String.format("Reserved provider name \"%s\" cannot be used for custom provider", name));
        }
        String type = CatalogUtils.normalizeNotEmpty(request.getType(), "Security provider type cannot be empty");

        // Checking the type here reports an unknown type as a bad request; createProvider would
        // otherwise report it as a server error.
        if (pluginRegistry.getCatalogSecurityProviderProvider(type).isEmpty()) {
            throw new CatalogBadRequestException(String.format("Unsupported security provider type \"%s\"", type));
        }

        // Generated before the lock and used both as the store row id and as the map key.
        UUID id = UUID.randomUUID();

        lock.lock();
        try {
            // The plugin is built before the store write, so a plugin that rejects the properties
            // fails the request as a bad request and no row is written.
            UsageAwareSecurityProvider newProvider = createProvider(id, name, type, request.getProperties(), Optional.of(principal.id()), false);

            // When createIfNotExists returns false, the result is reported as a name clash, and
            // updateStoreAndProviderMap has already closed the unused instance.
            if (!updateStoreAndProviderMap(id, newProvider, () -> store.createIfNotExists(id, name, request.getDescription(), type, request.getProperties(), principal.id()))) {
                throw new CatalogSecurityProviderAlreadyExistsException(name);
            }
        }
        finally {
            lock.unlock();
        }
    }

    public SecurityProviderCheckResponse checkProvider(AuthenticatedPrincipal principal, String providerName)
    {
        providerName = CatalogObjectNameValidation.VALIDATION_SECURITY_PROVIDER.normalizeObjectName(providerName);
        if (INTERNAL_PROVIDER_NAME.equals(providerName)) {
            return new SecurityProviderCheckResponse(true);
        }
        else {
            // The session is closed by try-with-resources whether authorisation or check passes or
            // throws.
            try (SecurityProviderSession session = createSession(providerName)) {
                authorizer.authorizeSecurityProviderCheck(principal, session.toSecurable());
                try {
                    session.resource().check();
                    return new SecurityProviderCheckResponse(true);
                }
                catch (Exception e) {
                    // Any failure of check becomes a check exception carrying the cause's
                    // toString.
                    throw new CatalogSecurityProviderCheckException(providerName, e.toString());
                }
            }
        }
    }

    public UpdateResponse updateProvider(AuthenticatedPrincipal principal, String providerName, SecurityProviderUpdateRequest request)
    {
        // Rejects a request that sets none of the four fields. A request whose values equal the
        // current ones gets past this test and is caught by the comparison below.
        if (request.getNewProviderName() == null &&
                request.getDescription() == null &&
                request.getUpdatedProperties() == null &&
                request.getRemovedProperties() == null) {
            throw new CatalogBadRequestException("Nothing to update");
        }

        providerName = CatalogObjectNameValidation.VALIDATION_SECURITY_PROVIDER.normalizeObjectName(providerName);
        if (INTERNAL_PROVIDER_NAME.equals(providerName)) {
            throw new CatalogBadRequestException(String.format("Security provider \"%s\" cannot be updated", providerName));
        }

        lock.lock();
        try {
            // Read under the lock so that the comparison and the store write both see the same
            // record.
            SecurityProviderDetails currentDetails = resolveDetails(providerName);
            authorizer.authorizeSecurityProviderAlter(principal, currentDetails.toSecurable());

            UUID id = currentDetails.id();

            String newName = request.getNewProviderName() != null
                    ? CatalogObjectNameValidation.VALIDATION_SECURITY_PROVIDER.normalizeObjectName(request.getNewProviderName().getValue())
                    : providerName;
            String newDescription = request.getDescription() != null ? request.getDescription().getValue() : currentDetails.description();
            Map<String, String> newProperties = CatalogUtils.mergeProperties(currentDetails.properties(), request.getUpdatedProperties(), request.getRemovedProperties());

            // Example: renaming "ldap1" to "ldap1" with unchanged description and properties
            // returns false without touching the store or the plugin.
            if (currentDetails.name().equals(newName)
                    && Objects.equals(currentDetails.description(), newDescription)
                    && Objects.equals(currentDetails.properties(), newProperties)) {
                // nothing to update
                return new UpdateResponse(false);
            }

            // A rename onto the reserved name is refused. The current name cannot be "local",
            // since that was refused above.
            if (INTERNAL_PROVIDER_NAME.equals(newName)) {
                throw new CatalogBadRequestException(String.format("Reserved provider name \"%s\" cannot be used for custom provider", newName));
            }

            // Any change, even to the description alone, rebuilds the plugin instance with the
            // merged properties while keeping the type and owner. The old instance is closed only
            // after the store write succeeds.
            UsageAwareSecurityProvider newProvider = createProvider(id, newName, currentDetails.type(), newProperties, currentDetails.ownerId(), false);

            // A false result means the row no longer exists when the write runs.
            if (!updateStoreAndProviderMap(id, newProvider, () -> store.updateIfExists(id, newName, newDescription, newProperties))) {
                throw new CatalogSecurityProviderDoesNotExistException(providerName);
            }
            return new UpdateResponse(true);
        }
        finally {
            lock.unlock();
        }
    }

    public void deleteProvider(AuthenticatedPrincipal principal, String providerName)
    {
        providerName = CatalogObjectNameValidation.VALIDATION_SECURITY_PROVIDER.normalizeObjectName(providerName);
        if (INTERNAL_PROVIDER_NAME.equals(providerName)) {
            throw new CatalogBadRequestException(String.format("Security provider \"%s\" cannot be deleted", providerName));
        }

        // Declared outside the lock so that the instance can be closed after the lock is released.
        UsageAwareSecurityProvider removedProvider;
        lock.lock();
        try {
            SecurityProviderDetails details = resolveDetails(providerName);
            authorizer.authorizeSecurityProviderDrop(principal, details.toSecurable());

            // The store row is deleted first; the map entry is removed only after the store delete
            // succeeds.
            if (!store.deleteIfExists(details.id(), details.name())) {
                throw new CatalogSecurityProviderDoesNotExistException(providerName);
            }

            removedProvider = providersById.remove(details.id());
        }
        finally {
            lock.unlock();
        }
        // remove returns null when no instance is mapped for the id.
        if (removedProvider != null) {
            removedProvider.close();
        }

        // Runs after each successful delete, outside the lock.
        privilegeInternalService.clearPrivileges();
    }

    public SecurityProviderInfo getProvider(AuthenticatedPrincipal principal, String providerName)
    {
        providerName = CatalogObjectNameValidation.VALIDATION_SECURITY_PROVIDER.normalizeObjectName(providerName);
        // Reads only the store, not the map, and takes no lock.
        SecurityProviderDetails details = resolveDetails(providerName);
        authorizer.authorizeSecurityProviderDescribe(principal, details.toSecurable());
        return details.toInfo(pluginRegistry.securityProviderPropertyClassifier());
    }

    public SecurityProviderListResponse listProviders(AuthenticatedPrincipal principal, ResultPage page)
    {
        // The authorizer returns a predicate, which the store applies as the row filter for the
        // requested page.
        AuthorizerSecurityProviderPredicate predicate = authorizer.authorizeSecurityProviderList(principal);

        PluginPropertyClassifier propertyClassifier = pluginRegistry.securityProviderPropertyClassifier();

        PageData<SecurityProviderDetails> pageData = store.list(page, info -> predicate.test(info.toSecurable()));

        return new SecurityProviderListResponse(
                pageData.pageData().stream()
                        .map(details -> details.toInfo(propertyClassifier))
                        .toList(),
                pageData.nextPageToken(),
                pageData.prevPageToken());
    }

    public boolean grantOwnership(AuthenticatedPrincipal currentPrincipal, String providerName, AuthenticatedPrincipal newOwnerPrincipal)
    {
        providerName = CatalogObjectNameValidation.VALIDATION_SECURITY_PROVIDER.normalizeObjectName(providerName);
        lock.lock();
        try {
            SecurityProviderDetails details = resolveDetails(providerName);
            authorizer.authorizeGrantOwnership(currentPrincipal, details.toSecurable());

            // A provider with no owner compares as null, so any new owner counts as a change. An
            // unchanged owner returns false.
            if (Objects.equals(details.ownerId().orElse(null), newOwnerPrincipal.id())) {
                return false;
            }

            // The built-in provider has no plugin instance, so only the store row changes, and the
            // store's result is returned.
            if (INTERNAL_PROVIDER_NAME.equals(providerName)) {
                return store.updateOwner(details.id(), newOwnerPrincipal.id());
            }

            // The owner id is part of the in-memory instance, so a new instance is built with the
            // new owner and swapped in once the store update succeeds.
            UsageAwareSecurityProvider newProvider = createProvider(details.id(), details.name(), details.type(), details.properties(), Optional.of(newOwnerPrincipal.id()), false);

            if (!updateStoreAndProviderMap(details.id(), newProvider, () -> {
                boolean updated = store.updateOwner(details.id(), newOwnerPrincipal.id());
                return updated;
            })) {
                throw new CatalogSecurityProviderDoesNotExistException(providerName);
            }
            return true;
        }
        finally {
            lock.unlock();
        }
    }

    public UUID resolveProviderId(AuthenticatedPrincipal currentPrincipal, Optional<String> providerName)
    {
        // An absent name, an empty name and "local" all mean the built-in provider, and they skip
        // authorisation.
        if (providerName.isEmpty()) {
            return INTERNAL_PROVIDER_ID;
        }
        if (INTERNAL_PROVIDER_NAME.equals(providerName.get()) || providerName.get().isEmpty()) { // internal provider identified with special name
            return INTERNAL_PROVIDER_ID;
        }

        // The name is bound to a securable, and that securable's id is returned once use is
        // authorised.
        SecurityProviderInternalSecurable pluginSecurable = privilegeInternalService.bindSecurityProvider(CatalogObjectNameValidation.VALIDATION_SECURITY_PROVIDER.normalizeObjectName(providerName.get()));
        authorizer.authorizeSecurityProviderUse(currentPrincipal, pluginSecurable);
        return pluginSecurable.id();
    }

    public Optional<PrincipalAuthenticator> principalAuthenticator(UUID providerId)
    {
        if (INTERNAL_PROVIDER_ID.equals(providerId)) {
            // The shared internal authenticator is used for the built-in id.
            return InternalPrincipalAuthenticator.INSTANCE;
        }
        UsageAwareSecurityProvider provider = providersById.get(providerId);
        if (provider == null) {
            // An unknown id gives an empty result rather than an error.
            return Optional.empty();
        }
        else {
            // The session is not closed here; it stays open until the caller closes the returned
            // authenticator.
            return Optional.of(new CustomPrincipalAuthenticator(new SecurityProviderSession(provider)));
        }
    }

    /**
     * The action receives (empty, false) for the built-in id, (empty, true) for an unknown id, and
     * (provider, true) for a mapped id. So the Boolean is false only for the built-in provider.
     */
    public <T> T execute(UUID providerId, BiFunction<Optional<CatalogSecurityProvider>, Boolean, T> action)
    {
        if (INTERNAL_PROVIDER_ID.equals(providerId)) {
            return action.apply(Optional.empty(), false);
        }
        UsageAwareSecurityProvider provider = providersById.get(providerId);
        if (provider == null) {
            return action.apply(Optional.empty(), true);
        }
        else {
            // The provider is handed out only while the action runs; the session closes when it
            // returns.
            try (SecurityProviderSession session = new SecurityProviderSession(provider)) {
                return action.apply(Optional.of(session.resource()), true);
            }
        }
    }

    public <T> Optional<T> executeForAll(BiFunction<CatalogSecurityProvider, UUID, Optional<T>> action)
    {
        // Visits instances in the map's unspecified iteration order and stops at the first
        // non-empty result. Each session is closed before the next one opens.
        for (Map.Entry<UUID, UsageAwareSecurityProvider> providerEntry : providersById.entrySet()) {
            try (SecurityProviderSession session = new SecurityProviderSession(providerEntry.getValue())) {
                Optional<T> result = action.apply(session.resource(), providerEntry.getKey());
                if (result.isPresent()) {
                    return result;
                }
            }
        }
        return Optional.empty();
    }

    public boolean isOpenIDConnectProvider(UUID providerId)
    {
        if (INTERNAL_PROVIDER_ID.equals(providerId)) {
            return false;
        }
        UsageAwareSecurityProvider provider = providersById.get(providerId);
        if (provider == null) {
            return false;
        }
        else {
            try (SecurityProviderSession session = new SecurityProviderSession(provider)) {
                // A provider counts as OIDC when its openIDConnectAuthenticator is non-null.
                return session.resource().openIDConnectAuthenticator() != null;
            }
        }
    }

    public boolean openIDConnectProviderAvailable()
    {
        // Returns true at the first mapped instance with an OIDC authenticator, and false when the
        // map is empty.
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
    public SecurityProviderDetails resolveDetails(String name)
    {
        // Reads the store, not the map, and throws does-not-exist for an unknown name.
        return store.details(name).orElseThrow(() -> new CatalogSecurityProviderDoesNotExistException(name));
    }

    private UsageAwareSecurityProvider createProvider(
            UUID providerId,
            String name,
            String type,
            Map<String, String> properties,
            Optional<UUID> ownerId,
            boolean startup)
    {
        // A missing plugin is a server error here; the public createProvider checks the type first
        // so that it can report a bad request instead.
        CatalogSecurityProviderProvider provider = pluginRegistry.getCatalogSecurityProviderProvider(type)
                .orElseThrow(() -> new CatalogInternalServerErrorException(String.format("No provider for %s security provider \"%s\"", type, name)));

        CatalogSecurityProvider securityProvider;
        try {
            securityProvider = provider.createSecurityProvider(pluginContextProvider.get(), name, properties);
        }
        catch (Exception e) {
            String errorMessage;
            // A bad-request exception from the plugin keeps its own message. Any other failure is
            // worded with type and name, for example type "ldap" and name "corp" give: ldap
            // security provider "corp" failed to start: followed by the cause's message.
            if (e instanceof CatalogBadRequestException catalogBadRequestException) {
                errorMessage = catalogBadRequestException.getOriginalMessage();
            }
            else {
                errorMessage = String.format("%s security provider \"%s\" failed to start: %s", type, name, e.getMessage());
            }
            // Outside startup the failure is thrown, so the call fails before any store write or
            // map swap.
            if (!startup) {
                throw new CatalogBadRequestException(errorMessage, e);
            }

            // At startup the failure is logged and a FaultySecurityProvider takes the instance's
            // place, so the loop in initialize goes on to load the remaining providers.
            errorMessage += ". Please ask administrator to re-create the security provider.";
            CatalogException exception = new CatalogInternalServerErrorException(errorMessage, e);
            log.error(e, errorMessage); // error should be displayed in catalog log
            securityProvider = new FaultySecurityProvider(exception);
        }
        return new UsageAwareSecurityProvider(securityProvider, name, providerId, ownerId);
    }

    /**
     * Runs the store write, then either publishes the new instance or closes it. The map therefore
     * gains an instance only when its row was written. Callers hold the lock.
     */
    private boolean updateStoreAndProviderMap(UUID id, UsageAwareSecurityProvider newProvider, Supplier<Boolean> update)
    {
        try {
            boolean storeUpdated = update.get();
            if (!storeUpdated) {
                newProvider.close(); // store was not updated, provider can be safely destroyed
            }
            else {
                // put returns the replaced instance, which is closed only after the new one is in
                // the map.
                UsageAwareSecurityProvider old = providersById.put(id, newProvider);
                if (old != null) {
                    old.close();
                }
                newProvider.resource().jmxRegister();
            }
            return storeUpdated;
        }
        catch (Exception e) {
            newProvider.close(); // store is not updated but new provider exists, provider can be safely destroyed
            // The exception is rethrown unchanged after the new instance is closed.
            throw e;
        }
    }

    @VisibleForTesting
    SecurityProviderSession createSession(String providerName)
    {
        // The map is keyed by id, so a lookup by name scans every entry.
        UsageAwareSecurityProvider provider = providerByName(providerName);
        if (provider == null) {
            throw new CatalogSecurityProviderDoesNotExistException(providerName);
        }
        else {
            return new SecurityProviderSession(provider);
        }
    }

    private UsageAwareSecurityProvider providerByName(String providerName)
    {
        // Returns the first instance whose name matches exactly, or null if none does.
        for (UsageAwareSecurityProvider provider : providersById.values()) {
            if (providerName.equals(provider.name())) {
                return provider;
            }
        }
        return null;
    }
}
