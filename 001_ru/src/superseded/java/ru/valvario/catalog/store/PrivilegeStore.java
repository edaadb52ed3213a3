/*
 * Declares the storage contract for privilege grants. It covers creating and deleting sets of
 * privilege types held by a principal on a securable type, and listing every privilege and every
 * privilege type. It also resolves securables by name into internal securable records and lists
 * grants either by target principal or by securable and privilege. Every resolve method returns an
 * Optional, so a name that matches nothing comes back empty.
 */
package ru.valvario.catalog.store;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import ru.valvario.catalog.core.security.authorization.CatalogPrivilege;
import ru.valvario.catalog.core.security.authorization.PrivilegeDetails;
import ru.valvario.catalog.core.security.authorization.PrivilegeTypeDetails;
import ru.valvario.catalog.core.security.authorization.securable.CatalogInternalSecurable;
import ru.valvario.catalog.core.security.authorization.securable.ComputeEngineInternalSecurable;
import ru.valvario.catalog.core.security.authorization.securable.FileSystemInternalSecurable;
import ru.valvario.catalog.core.security.authorization.securable.JobInternalSecurable;
import ru.valvario.catalog.core.security.authorization.securable.NamespaceInternalSecurable;
import ru.valvario.catalog.core.security.authorization.securable.ObjectGroupInternalSecurable;
import ru.valvario.catalog.core.security.authorization.securable.ObjectInternalSecurable;
import ru.valvario.catalog.core.security.authorization.securable.PrincipalInternalSecurable;
import ru.valvario.catalog.core.security.authorization.securable.SecurityProviderInternalSecurable;
import ru.valvario.catalog.spi.model.PrivilegeGrantInfo;

public interface PrivilegeStore
{
    /**
     * Each kind of securable has its own Optional id parameter, from file system through target
     * principal, alongside the required securable type, privilege set, grantee and grantor; the
     * result is a boolean outcome flag.
     */
    boolean createPrivileges(
            UUID securableTypeId,
            Set<UUID> privilegeTypeIds,
            UUID principalId,
            UUID grantorId,
            Optional<UUID> fileSystemId,
            Optional<UUID> catalogId,
            Optional<UUID> namespaceId,
            Optional<UUID> objectId,
            Optional<UUID> objectGroupId,
            Optional<UUID> computeEngineId,
            Optional<UUID> jobId,
            Optional<UUID> securableSecurityProviderId,
            Optional<UUID> targetPrincipalId);


    /**
     * Deletion is keyed only by securable type, privilege types and principal; unlike creation it
     * takes no securable ids and no grantor.
     */
    boolean deletePrivileges(UUID securableTypeId, Set<UUID> privilegeTypeIds, UUID principalId);

    List<PrivilegeDetails> listAllPrivileges();

    List<PrivilegeTypeDetails> listAllPrivilegeTypes();

    Optional<PrincipalInternalSecurable> resolvePrincipal(String principalName);

    Optional<FileSystemInternalSecurable> resolveFileSystem(String fileSystemName);

    Optional<CatalogInternalSecurable> resolveCatalog(String catalogName);

    Optional<NamespaceInternalSecurable> resolveNamespace(String catalogName, String namespaceName);

    /**
     * Tables, views and materialized views all resolve from a catalog, namespace and name triple
     * and share the object securable type.
     */
    Optional<ObjectInternalSecurable> resolveTable(String catalogName, String namespaceName, String tableName);

    Optional<ObjectInternalSecurable> resolveView(String catalogName, String namespaceName, String viewName);

    Optional<ObjectInternalSecurable> resolveMaterializedView(String catalogName, String namespaceName, String viewName);

    Optional<ObjectGroupInternalSecurable> resolveObjectGroup(String groupName);

    Optional<ComputeEngineInternalSecurable> resolveComputeEngine(String computeEngineName);

    /**
     * Jobs resolve either from a single path string or, in the overload below, from a name
     * together with a root.
     */
    Optional<JobInternalSecurable> resolveJob(String jobPath);

    Optional<JobInternalSecurable> resolveJob(String jobName, String jobRoot);

    Optional<SecurityProviderInternalSecurable> resolveSecurityProvider(String name);

    /**
     * Takes a set of target principal ids so grants for several principals can be fetched in one
     * call.
     */
    List<PrivilegeGrantInfo> listPrincipalGrants(Set<UUID> targetPrincipalIds);

    /**
     * Filters grants by both the securable ids and the privilege set.
     */
    List<PrivilegeGrantInfo> listSecurableGrants(Set<UUID> securableIds, Set<CatalogPrivilege> privileges);
}
