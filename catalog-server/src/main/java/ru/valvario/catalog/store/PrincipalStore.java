/*
 * Declares the persistence operations for principals, their access tokens and their role
 * membership. JdbcCatalogStoreModule binds it to JdbcPrincipalStore as a singleton. Principals are
 * addressed by id for updates, ownership and role changes, and by name for lookups. Access tokens
 * are looked up by a string token id.
 */
package ru.valvario.catalog.store;

import com.google.common.base.Predicate;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import ru.valvario.catalog.core.PageData;
import ru.valvario.catalog.core.principal.AccessTokenInfoEx;
import ru.valvario.catalog.core.principal.PrincipalDetails;
import ru.valvario.catalog.core.principal.PrincipalInfoEx;
import ru.valvario.catalog.core.principal.PrincipalType;
import ru.valvario.catalog.spi.client.ResultPage;
import ru.valvario.catalog.spi.model.AccessTokenListResponse;
import ru.valvario.catalog.spi.model.RoleMemberInfo;

public interface PrincipalStore
{
    Optional<UUID> createPrincipalIfNotExists(String name, PrincipalType type, String hashedPassword, Map<UUID, String> roles, boolean active, UUID identifiedWith, Map<String, String> properties, UUID ownerId);

    /**
     * newHashedPassword is optional here; when it is absent, the stored password is kept.
     */
    boolean updatePrincipalIfExists(UUID id, String newPrincipalName, boolean enabled, UUID newIdentifiedWith, Map<String, String> properties, Optional<String> newHashedPassword);

    boolean updatePrincipalOwnerIfExists(UUID id, UUID ownerId);

    boolean deletePrincipalIfExists(UUID id, String principalName);

    Optional<UUID> getPrincipalIdByName(String name);

    /**
     * The readPassword flag lets a caller ask for the stored password to be included in the
     * details, which the id and token lookups below do not offer.
     */
    Optional<PrincipalDetails> getPrincipalDetailsByName(String name, boolean readPassword);

    Optional<PrincipalDetails> getPrincipalDetailsById(UUID principalId);

    Optional<PrincipalDetails> getPrincipalDetailsByAccessTokenId(String accessTokenId);

    Optional<PrincipalInfoEx> getPrincipal(String name);

    /**
     * Type and activity filters are optional and independent, and the type is passed as a string
     * rather than a PrincipalType. resultsFilter is Guava's Predicate here, not
     * java.util.function.Predicate as in SecurityProviderStore.
     */
    PageData<PrincipalInfoEx> listPrincipals(Optional<String> principalType, Optional<Boolean> active, ResultPage resultPage, Predicate<PrincipalInfoEx> resultsFilter);

    long countUserPrincipals();

    void createAccessToken(UUID principalId, String principalName, String accessTokenId, String hashedAccessToken, String description);

    boolean deleteAccessTokenIfExists(String accessTokenId);

    AccessTokenListResponse listAccessTokens(ResultPage resultPage, Optional<UUID> principalId, Predicate<AccessTokenInfoEx> resultsFilter);

    List<String> listAccessTokenIds(UUID principalId);

    Map<String, UUID> listRoles();

    /**
     * Takes role names but returns role ids, so its result can be handed straight to the id-based
     * grant and revoke calls.
     */
    Set<UUID> resolveRolesRecursively(Collection<String> roleNames);

    /**
     * Grants take a map from role id to a string, while revocation takes only a set of ids.
     */
    boolean grantRoles(UUID principalId, String name, Map<UUID, String> roleIds);

    boolean revokeRoles(UUID principalId, Set<UUID> roleIds);

    List<RoleMemberInfo> roleMembers(UUID roleId, boolean isPublic);
}
