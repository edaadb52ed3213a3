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

/**
 * Storage contract for privilege grants and for resolving named securables to their internal
 * forms. The JDBC module binds it to JdbcPrivilegeStore as a singleton.
 */
public interface PrivilegeStore
{
    /**
     * Eleven Optional<UUID> parameters share one type, so the compiler cannot catch arguments
     * passed in the wrong position. catalogId and catalogId1 are separate parameters.
     */
    boolean createPrivileges(UUID privilegeId, Set<UUID> privilegeIds, UUID catalogId, UUID principalId, Optional<UUID> fileSystemId, Optional<UUID> catalogId1, Optional<UUID> namespaceId, Optional<UUID> objectId, Optional<UUID> viewId, Optional<UUID> materializedViewId, Optional<UUID> objectGroupId, Optional<UUID> computeEngineId, Optional<UUID> jobId, Optional<UUID> securityProviderId, Optional<UUID> eventListId);

    boolean deletePrivileges(UUID privilegeId, Set<UUID> privilegeIds, UUID catalogId);

    void deleteSecurablePrivileges(UUID securableId);

    List<PrivilegeDetails> listAllPrivileges();

    List<PrivilegeTypeDetails> listAllPrivilegeTypes();

    Optional<PrincipalInternalSecurable> resolvePrincipal(String name);

    Optional<FileSystemInternalSecurable> resolveFileSystem(String name);

    Optional<CatalogInternalSecurable> resolveCatalog(String name);

    Optional<NamespaceInternalSecurable> resolveNamespace(String catalog, String namespace);

    /**
     * Tables, views and materialized views take the same three-part name and return the same type,
     * so the method called is what selects the kind of object.
     */
    Optional<ObjectInternalSecurable> resolveTable(String catalog, String namespace, String objectName);

    Optional<ObjectInternalSecurable> resolveView(String catalog, String namespace, String objectName);

    Optional<ObjectInternalSecurable> resolveMaterializedView(String catalog, String namespace, String objectName);

    Optional<ObjectGroupInternalSecurable> resolveObjectGroup(String name);

    Optional<ComputeEngineInternalSecurable> resolveComputeEngine(String name);

    Optional<JobInternalSecurable> resolveJob(String id);

    /**
     * This overload also takes an objectType string alongside the job id.
     */
    Optional<JobInternalSecurable> resolveJob(String id, String objectType);

    Optional<SecurityProviderInternalSecurable> resolveSecurityProvider(String name);

    Optional<EventListenerInternalSecurable> resolveEventListener(String id);

    Optional<MaintenancePolicyInternalSecurable> resolveMaintenancePolicy(String id);

    /**
     * Despite the singular parameter name, this takes a set of ids, so one call can cover several
     * principals.
     */
    List<PrivilegeGrantInfo> listPrincipalGrants(Set<UUID> principalId);

    List<PrivilegeGrantInfo> listSecurableGrants(Set<UUID> securableId, Set<CatalogPrivilege> privileges);
}
