/*
 * Declares the storage operations for security providers, which are created, updated, re-owned,
 * deleted, fetched by name and listed in pages. The type is set only at creation, since
 * updateIfExists takes no type. Deletion takes both the id and the name.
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
    boolean createIfNotExists(UUID id, String name, String description, String type, Map<String, String> properties, UUID ownerId, UUID syncUsersAsPrincipalId);

    boolean updateIfExists(UUID id, String name, String description, Map<String, String> properties, UUID syncUsersAsPrincipalId);

    boolean updateOwner(UUID id, UUID ownerId);

    boolean deleteIfExists(UUID id, String name);

    Optional<SecurityProviderDetails> details(String name);

    /**
     * resultsFilter is java.util.function.Predicate, unlike the Guava Predicate used by
     * PrincipalStore.
     */
    PageData<SecurityProviderDetails> list(ResultPage resultPage, Predicate<SecurityProviderDetails> resultsFilter);
}
