/*
 * Declares storage operations for security providers: conditional create, update and delete, owner
 * reassignment, lookup of one provider's details by name, and paged listing filtered by a
 * predicate.
 */
package ru.valvario.catalog.store;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;

import ru.valvario.catalog.core.PageData;
import ru.valvario.catalog.core.security.provider.SecurityProviderDetails;
import ru.valvario.catalog.spi.client.ResultPage;

public interface SecurityProviderStore
{
    boolean createIfNotExists(
            UUID providerId,
            String providerName,
            String providerType,
            String description,
            Map<String, String> securityProperties,
            UUID ownerPrincipalId);

    /**
     * Unlike creation, an update cannot change the provider type or the owner; ownership changes
     * go through updateOwner.
     */
    boolean updateIfExists(
            UUID providerId,
            String providerName,
            String description,
            Map<String, String> securityProperties);

    boolean updateOwner(UUID providerId, UUID principalId);

    boolean deleteIfExists(UUID providerId, String providerName);

    Optional<SecurityProviderDetails> details(String providerName);

    PageData<SecurityProviderDetails> list(ResultPage page, Predicate<SecurityProviderDetails> predicate);
}
