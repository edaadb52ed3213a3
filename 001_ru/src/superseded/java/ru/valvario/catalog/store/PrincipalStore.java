/*
 * Declares the contract for principals, their access tokens and their role memberships. A
 * principal is created with a type, credentials, namespace roles and extra attributes, and it can
 * be found by name, id or access token id. Access tokens are stored against an owner with hashed
 * credentials and can be listed for one principal. Roles are granted together with a namespace
 * name and revoked by role id.
 */
package ru.valvario.catalog.store;

import com.google.common.base.Predicate;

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

public interface PrincipalStore {
    /**
     * The principal's id comes back wrapped in an Optional; namespaceRoles has the same
     * UUID-to-string shape that grantRoles takes.
     */
    Optional<UUID> createPrincipalIfNotExists(
            String name,
            PrincipalType type,
            String credentials,
            Map<UUID, String> namespaceRoles,
            boolean enabled,
            UUID creatorPrincipalId,
            Map<String, String> extraAttributes,
            UUID catalogId);

    /**
     * Credentials are Optional here but a plain required String on create.
     */
    boolean updatePrincipalIfExists(
            UUID principalId,
            String name,
            boolean enabled,
            UUID ownerId,
            Map<String, String> extraAttributes,
            Optional<String> credentials);

    boolean updatePrincipalOwnerIfExists(UUID principalId, UUID ownerId);

    /**
     * Deletion receives the principal's id and name together.
     */
    boolean deletePrincipalIfExists(UUID principalId, String principalName);

    Optional<UUID> getPrincipalIdByName(String principalName);

    Optional<PrincipalDetails> getPrincipalDetailsByName(String principalName, boolean initialize);

    Optional<PrincipalDetails> getPrincipalDetailsById(UUID principalId);

    Optional<PrincipalDetails> getPrincipalDetailsByAccessTokenId(String accessTokenId);

    Optional<PrincipalInfoEx> getPrincipal(String name);

    /**
     * typeFilter and enabledOpt are optional narrowing criteria, applied together with the page
     * and the predicate.
     */
    PageData<PrincipalInfoEx> listPrincipals(
            Optional<String> typeFilter,
            Optional<Boolean> enabledOpt,
            ResultPage page,
            Predicate<PrincipalInfoEx> filter);

    long countUserPrincipals();

    /**
     * Receives hashedCredentials already prepared by the caller, together with the owner, the
     * token name, the token id and a comment.
     */
    void createAccessToken(
            UUID ownerId,
            String name,
            String accessTokenId,
            String hashedCredentials,
            String comment);

    boolean deleteAccessTokenIfExists(String accessTokenId);

    AccessTokenListResponse listAccessTokens(
            ResultPage page,
            Optional<UUID> principalId,
            Predicate<AccessTokenInfoEx> filter);

    List<String> listAccessTokenIds(UUID principalId);

    Map<String, UUID> listRoles();

    /**
     * grantRoles takes a namespace name and a UUID-to-string role map; revokeRoles takes only a
     * set of role ids and no namespace.
     */
    boolean grantRoles(UUID principalId, String namespaceName, Map<UUID, String> roles);

    boolean revokeRoles(UUID principalId, Set<UUID> roles);

    /**
     * direct is a flag passed to the store to decide which members are listed for the role.
     */
    List<RoleMemberInfo> roleMembers(UUID roleId, boolean direct);
}
