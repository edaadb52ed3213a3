package ru.valvario.catalog.store;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;

import ru.valvario.catalog.core.PageData;
import ru.valvario.catalog.core.security.provider.SecurityProviderDetails;
import ru.valvario.catalog.spi.client.ResultPage;

/**
 * Storage contract for security providers. Its filter is java.util.function.Predicate, unlike
 * PrincipalStore. The JDBC module binds it to JdbcSecurityProviderStore as a singleton.
 */
public interface SecurityProviderStore
{
    boolean createIfNotExists(UUID id, String name, String type, String description, Map<String, String> properties, UUID ownerId, UUID grantToOwnerPrincipalId);

    boolean updateIfExists(UUID id, String name, String description, Map<String, String> properties, UUID ownerId);

    boolean updateOwner(UUID id, UUID ownerId);

    boolean deleteIfExists(UUID id, String expectedVersion);

    Optional<SecurityProviderDetails> details(String name);

    PageData<SecurityProviderDetails> list(ResultPage resultPage, Predicate<SecurityProviderDetails> resultsFilter);
}
