/*
 * Declares how privilege grants are stored, removed and listed, and how named objects are resolved
 * into securables to grant on. Each resolve method takes the name parts for one kind of object and
 * returns an Optional typed securable. A caller resolves the target first, then passes its ids to
 * createPrivileges or deletePrivileges. JdbcCatalogStoreModule binds this interface to
 * JdbcPrivilegeStore as a singleton.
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
import ru.valvario.catalog.core.security.authorization.securable.EventListenerInternalSecurable;
import ru.valvario.catalog.core.security.authorization.securable.FileSystemInternalSecurable;
import ru.valvario.catalog.core.security.authorization.securable.JobInternalSecurable;
import ru.valvario.catalog.core.security.authorization.securable.MaintenancePolicyInternalSecurable;
import ru.valvario.catalog.core.security.authorization.securable.NamespaceInternalSecurable;
import ru.valvario.catalog.core.security.authorization.securable.ObjectGroupInternalSecurable;
import ru.valvario.catalog.core.security.authorization.securable.ObjectInternalSecurable;
import ru.valvario.catalog.core.security.authorization.securable.PrincipalInternalSecurable;
import ru.valvario.catalog.core.security.authorization.securable.SecurityProviderInternalSecurable;
import ru.valvario.catalog.spi.model.PrivilegeGrantInfo;

public interface PrivilegeStore
{
    /**
     * Eleven Optional<UUID> parameters share one type, so the compiler cannot catch arguments
     * passed in the wrong position.
     */
    boolean createPrivileges(UUID principalId, Set<UUID> privilegeTypeIds, UUID securableId, UUID ownerId, Optional<UUID> securablePrincipalId, Optional<UUID> securableFileSystemId, Optional<UUID> securableCatalogId, Optional<UUID> securableNamespaceId, Optional<UUID> securableObjectId, Optional<UUID> securableObjectGroupId, Optional<UUID> securableComputeEngineId, Optional<UUID> securableJobId, Optional<UUID> securableSecurityProviderId, Optional<UUID> securableEventListenerId, Optional<UUID> securableMaintenancePolicyId);

    /**
     * Deletion needs only the principal, the privilege types and securableId, not the per-kind ids
     * that creation records.
     */
    boolean deletePrivileges(UUID principalId, Set<UUID> privilegeTypeIds, UUID securableId);

    /**
     * Removes grants by securable alone, for example when the object itself goes away, without
     * naming any principal or privilege type.
     */
    void deleteSecurablePrivileges(UUID securableId);

    List<PrivilegeDetails> listAllPrivileges();

    List<PrivilegeTypeDetails> listAllPrivilegeTypes();

    Optional<PrincipalInternalSecurable> resolvePrincipal(String name);

    Optional<FileSystemInternalSecurable> resolveFileSystem(String name);

    Optional<CatalogInternalSecurable> resolveCatalog(String name);

    Optional<NamespaceInternalSecurable> resolveNamespace(String catalog, String namespace);

    /**
     * Tables, views and materialized views all resolve to ObjectInternalSecurable from the same
     * three-part name, so the method chosen is what decides which kind of object is looked up.
     */
    Optional<ObjectInternalSecurable> resolveTable(String catalog, String namespace, String objectName);

    Optional<ObjectInternalSecurable> resolveView(String catalog, String namespace, String objectName);

    Optional<ObjectInternalSecurable> resolveMaterializedView(String catalog, String namespace, String objectName);

    /**
     * Object groups, compute engines, security providers, event listeners and maintenance policies
     * resolve from a single name, with no catalog or namespace part.
     */
    Optional<ObjectGroupInternalSecurable> resolveObjectGroup(String name);

    Optional<ComputeEngineInternalSecurable> resolveComputeEngine(String name);

    Optional<JobInternalSecurable> resolveJob(String jobName);

    /**
     * This overload also takes the compute engine name alongside the job name.
     */
    Optional<JobInternalSecurable> resolveJob(String computeEngineName, String jobName);

    Optional<SecurityProviderInternalSecurable> resolveSecurityProvider(String name);

    Optional<EventListenerInternalSecurable> resolveEventListener(String eventListenerName);

    Optional<MaintenancePolicyInternalSecurable> resolveMaintenancePolicy(String maintenancePolicyName);

    /**
     * This takes a set of ids, so one call can cover several principals.
     */
    List<PrivilegeGrantInfo> listPrincipalGrants(Set<UUID> principalIds);

    /**
     * Besides the securable ids, this lookup also narrows the result to the given set of
     * CatalogPrivilege values.
     */
    List<PrivilegeGrantInfo> listSecurableGrants(Set<UUID> securableIds, Set<CatalogPrivilege> privileges);
}
