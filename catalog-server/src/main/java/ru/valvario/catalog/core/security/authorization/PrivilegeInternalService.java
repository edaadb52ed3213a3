/*
 * Resolves names into stored securables and manages privilege grants on them, keeping an in-memory
 * snapshot of all grants that is built on first read and dropped after each change. bindSecurable
 * dispatches on the parent type to one resolver per kind. Each resolver asks the store and throws
 * a kind-specific "does not exist" exception when the store returns empty. Grant writes run under
 * one lock, go to the store, then null the cached snapshot so the next privileges() call rebuilds
 * it from store.listAllPrivileges(). Grant listings read the store directly and never touch the
 * snapshot.
 */
package ru.valvario.catalog.core.security.authorization;

import com.google.common.base.Verify;
import com.google.inject.Inject;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import ru.valvario.catalog.core.security.authorization.check.AuthorizationPrivileges;
import ru.valvario.catalog.core.security.authorization.securable.CatalogInternalSecurable;
import ru.valvario.catalog.core.security.authorization.securable.ComputeEngineInternalSecurable;
import ru.valvario.catalog.core.security.authorization.securable.EventListenerInternalSecurable;
import ru.valvario.catalog.core.security.authorization.securable.FileSystemInternalSecurable;
import ru.valvario.catalog.core.security.authorization.securable.InternalSecurable;
import ru.valvario.catalog.core.security.authorization.securable.JobInternalSecurable;
import ru.valvario.catalog.core.security.authorization.securable.MaintenancePolicyInternalSecurable;
import ru.valvario.catalog.core.security.authorization.securable.MetastoreInternalSecurable;
import ru.valvario.catalog.core.security.authorization.securable.NamespaceInternalSecurable;
import ru.valvario.catalog.core.security.authorization.securable.ObjectGroupInternalSecurable;
import ru.valvario.catalog.core.security.authorization.securable.ObjectInternalSecurable;
import ru.valvario.catalog.core.security.authorization.securable.PrincipalInternalSecurable;
import ru.valvario.catalog.core.security.authorization.securable.SecurableType;
import ru.valvario.catalog.core.security.authorization.securable.SecurityProviderInternalSecurable;
import ru.valvario.catalog.core.security.authorization.securable.UnboundSecurableInfo;
import ru.valvario.catalog.iceberg.ValvaRioIcebergObjectType;
import ru.valvario.catalog.spi.exception.CatalogComputeEngineDoesNotExistException;
import ru.valvario.catalog.spi.exception.CatalogEventListenerDoesNotExistException;
import ru.valvario.catalog.spi.exception.CatalogFileSystemDoesNotExistException;
import ru.valvario.catalog.spi.exception.CatalogMaintenanceJobDoesNotExistException;
import ru.valvario.catalog.spi.exception.CatalogMaintenancePolicyDoesNotExistException;
import ru.valvario.catalog.spi.exception.CatalogObjectGroupDoesNotExistException;
import ru.valvario.catalog.spi.exception.CatalogPrincipalDoesNotExistException;
import ru.valvario.catalog.spi.exception.CatalogSecurityProviderDoesNotExistException;
import ru.valvario.catalog.spi.exception.iceberg.IcebergCatalogDoesNotExistException;
import ru.valvario.catalog.spi.exception.iceberg.IcebergNamespaceDoesNotExistException;
import ru.valvario.catalog.spi.exception.iceberg.IcebergObjectDoesNotExistException;
import ru.valvario.catalog.spi.model.PrivilegeGrantInfo;
import ru.valvario.catalog.store.PrivilegeStore;

public class PrivilegeInternalService {

    /**
     * Backing persistence for securable lookup, grant rows and the full grant list used to build
     * the snapshot; every method here ends in a call on it.
     */
    private final PrivilegeStore store;

    /**
     * Lock on registry access
     */
    private final Lock lock = new ReentrantLock();

    /**
     * Lazy initialized privileges store.
     */
    private volatile AuthorizationPrivileges registry;

    @Inject
    public PrivilegeInternalService(PrivilegeStore store) {
        this.store = store;
    }

    /**
     * Names are positional. Index 0 is the top-level name, such as the catalog for namespaces and
     * objects; 1 is the namespace and 2 is the object. For example, a table with names [c, ns, t]
     * becomes bindTable("c", "ns", "t"). The switch expression has no default, so every
     * SecurableType constant must have a case for this to compile.
     */
    public InternalSecurable bindSecurable(UnboundSecurableInfo securable) {
        return switch (securable.parentType()) {
            case SECURABLE_TYPE_METASTORE -> bindMetastore();
            case SECURABLE_TYPE_PRINCIPAL -> bindPrincipal(securable.name(0));
            case SECURABLE_TYPE_FILE_SYSTEM -> bindFileSystem(securable.name(0));
            case SECURABLE_TYPE_CATALOG -> bindCatalog(securable.name(0));
            case SECURABLE_TYPE_NAMESPACE -> bindNamespace(securable.name(0), securable.name(1));
            case SECURABLE_TYPE_TABLE -> bindTable(securable.name(0), securable.name(1), securable.name(2));
            case SECURABLE_TYPE_VIEW -> bindView(securable.name(0), securable.name(1), securable.name(2));
            case SECURABLE_TYPE_MATERIALIZED_VIEW -> bindMaterializedView(securable.name(0), securable.name(1),
                    securable.name(2));
            case SECURABLE_TYPE_OBJECT_GROUP -> bindObjectGroup(securable.name(0));
            case SECURABLE_TYPE_COMPUTE_ENGINE -> bindComputeEngine(securable.name(0));
            case SECURABLE_TYPE_JOB -> {
                // A job is addressed either by its name alone or by compute engine plus job name.
                // Any other count fails with Guava's VerifyException before the store is queried.
                Verify.verify(securable.names().size() == 1 || securable.names().size() == 2);
                // With one name the store resolves by job name only; with two, the first name is
                // the compute engine and the second the job.
                yield securable.names().size() == 1 ? bindJob(securable.name(0))
                        : bindJob(securable.name(0), securable.name(1));
            }
            case SECURABLE_TYPE_SECURITY_PROVIDER -> bindSecurityProvider(securable.name(0));
            case SECURABLE_TYPE_EVENT_LISTENER -> bindEventListener(securable.name(0));
            case SECURABLE_TYPE_MAINTENANCE_POLICY -> bindMaintenancePolicy(securable.name(0));
        };
    }

    private MetastoreInternalSecurable bindMetastore() {
        // The metastore is a single constant, so this needs no lookup and cannot fail.
        return MetastoreInternalSecurable.METASTORE_SECURABLE;
    }

    private PrincipalInternalSecurable bindPrincipal(String principalName) {
        return this.store.resolvePrincipal(principalName)
                .orElseThrow(() -> new CatalogPrincipalDoesNotExistException(principalName));
    }

    private FileSystemInternalSecurable bindFileSystem(String fileSystemName) {
        return this.store.resolveFileSystem(fileSystemName)
                .orElseThrow(() -> new CatalogFileSystemDoesNotExistException(fileSystemName));
    }

    private CatalogInternalSecurable bindCatalog(String catalogName) {
        return this.store.resolveCatalog(catalogName)
                .orElseThrow(() -> new IcebergCatalogDoesNotExistException(catalogName));
    }

    private NamespaceInternalSecurable bindNamespace(String catalogName, String namespaceName) {
        // The exception carries only the namespace name, not the catalog it was looked up in.
        return this.store.resolveNamespace(catalogName, namespaceName)
                .orElseThrow(() -> new IcebergNamespaceDoesNotExistException(namespaceName));
    }

    private ObjectInternalSecurable bindTable(String catalogName, String namespaceName, String tableName) {
        // The table, view and materialized-view binders differ only in the store call and the
        // caption passed to the exception; all three return ObjectInternalSecurable.
        return this.store.resolveTable(catalogName, namespaceName, tableName)
                .orElseThrow(() -> new IcebergObjectDoesNotExistException(namespaceName, tableName,
                        Optional.of(ValvaRioIcebergObjectType.TABLE.caption())));
    }

    private ObjectInternalSecurable bindView(String catalogName, String namespaceName, String viewName) {
        return this.store.resolveView(catalogName, namespaceName, viewName)
                .orElseThrow(() -> new IcebergObjectDoesNotExistException(namespaceName, viewName,
                        Optional.of(ValvaRioIcebergObjectType.VIEW.caption())));
    }

    private ObjectInternalSecurable bindMaterializedView(String catalogName, String namespaceName,
            String materializedViewName) {
        return this.store.resolveMaterializedView(catalogName, namespaceName, materializedViewName)
                .orElseThrow(() -> new IcebergObjectDoesNotExistException(namespaceName, materializedViewName,
                        Optional.of(ValvaRioIcebergObjectType.VALVARIO_MATERIALIZED_VIEW.caption())));
    }

    private ObjectGroupInternalSecurable bindObjectGroup(String objectGroupName) {
        return this.store.resolveObjectGroup(objectGroupName)
                .orElseThrow(() -> new CatalogObjectGroupDoesNotExistException(objectGroupName));
    }

    private ComputeEngineInternalSecurable bindComputeEngine(String computeEngineName) {
        return this.store.resolveComputeEngine(computeEngineName)
                .orElseThrow(() -> new CatalogComputeEngineDoesNotExistException(computeEngineName));
    }

    private JobInternalSecurable bindJob(String jobName) {
        return this.store.resolveJob(jobName)
                .orElseThrow(() -> new CatalogMaintenanceJobDoesNotExistException(jobName));
    }

    private JobInternalSecurable bindJob(String computeEngine, String jobName) {
        // A missing job is reported by job name only, even when a compute engine was given.
        return this.store.resolveJob(computeEngine, jobName)
                .orElseThrow(() -> new CatalogMaintenanceJobDoesNotExistException(jobName));
    }

    public SecurityProviderInternalSecurable bindSecurityProvider(String securityProviderName) {
        return this.store.resolveSecurityProvider(securityProviderName)
                .orElseThrow(() -> new CatalogSecurityProviderDoesNotExistException(securityProviderName));
    }

    public EventListenerInternalSecurable bindEventListener(String eventListenerName) {
        return this.store.resolveEventListener(eventListenerName)
                .orElseThrow(() -> new CatalogEventListenerDoesNotExistException(eventListenerName));
    }

    public MaintenancePolicyInternalSecurable bindMaintenancePolicy(String maintenancePolicyName) {
        return this.store.resolveMaintenancePolicy(maintenancePolicyName)
                .orElseThrow(() -> new CatalogMaintenancePolicyDoesNotExistException(maintenancePolicyName));
    }

    /**
     * Privileges are reduced to their ids before storing. The securable's id is passed once
     * generically, then each typed argument is computed by idIfTypeMatches for one type. Tables,
     * views and materialized views share a single typed argument, checked against a set of the
     * three types. Returns whatever the store reports; the snapshot is reset only when that is
     * true.
     */
    public boolean createPrivileges(UUID principalId, Set<CatalogPrivilege> privileges, InternalSecurable securable,
            UUID ownerId) {
        this.lock.lock();
        try {
            boolean res = store.createPrivileges(principalId,
                    privileges.stream().map(CatalogPrivilege::id).collect(Collectors.toSet()),
                    securable.id(),
                    ownerId,
                    securable.idIfTypeMatches(SecurableType.SECURABLE_TYPE_PRINCIPAL),
                    securable.idIfTypeMatches(SecurableType.SECURABLE_TYPE_FILE_SYSTEM),
                    securable.idIfTypeMatches(SecurableType.SECURABLE_TYPE_CATALOG),
                    securable.idIfTypeMatches(SecurableType.SECURABLE_TYPE_NAMESPACE),
                    securable.idIfTypeMatches(Set.of(SecurableType.SECURABLE_TYPE_TABLE,
                            SecurableType.SECURABLE_TYPE_VIEW,
                            SecurableType.SECURABLE_TYPE_MATERIALIZED_VIEW)),
                    securable.idIfTypeMatches(SecurableType.SECURABLE_TYPE_OBJECT_GROUP),
                    securable.idIfTypeMatches(SecurableType.SECURABLE_TYPE_COMPUTE_ENGINE),
                    securable.idIfTypeMatches(SecurableType.SECURABLE_TYPE_JOB),
                    securable.idIfTypeMatches(SecurableType.SECURABLE_TYPE_SECURITY_PROVIDER),
                    securable.idIfTypeMatches(SecurableType.SECURABLE_TYPE_EVENT_LISTENER),
                    securable.idIfTypeMatches(SecurableType.SECURABLE_TYPE_MAINTENANCE_POLICY));
            if (res) {
                // clearPrivileges takes the same lock again. This works because ReentrantLock
                // allows the holding thread to reacquire it.
                clearPrivileges();
            }
            return res;
        } finally {
            this.lock.unlock();
        }
    }

    public boolean revokePrivileges(UUID principalId, Set<CatalogPrivilege> privileges, InternalSecurable securable) {
        this.lock.lock();
        try {
            // Rows are matched by principal, privilege ids and securable id; the owner plays no
            // part in revoking.
            boolean res = this.store.deletePrivileges(principalId,
                    privileges.stream().map(CatalogPrivilege::id).collect(Collectors.toSet()),
                    securable.id());
            if (res) {
                // Resetting inside the lock keeps a concurrent privileges() call from publishing a
                // snapshot read before this delete.
                clearPrivileges();
            }
            return res;
        } finally {
            this.lock.unlock();
        }
    }

    public AuthorizationPrivileges privileges() {
        // Fast path: when a snapshot exists, readers return it without taking the lock.
        AuthorizationPrivileges res = this.registry;
        if (res == null) {
            this.lock.lock();
            try {
                // Re-read under the lock because another thread may have built the snapshot while
                // this one waited. Without the re-check, each waiting thread would rebuild it
                // again.
                res = this.registry;
                if (res == null) {
                    // The rebuild runs while holding the lock, so writers block until it is
                    // published and their reset always comes after it.
                    res = readPrivileges();
                    this.registry = res;
                }
            } finally {
                this.lock.unlock();
            }
        }
        return res;
    }

    private AuthorizationPrivileges readPrivileges() {
        AuthorizationPrivileges.Builder builder = new AuthorizationPrivileges.Builder();
        List<PrivilegeDetails> allPrivileges = this.store.listAllPrivileges();
        for (PrivilegeDetails privilegeDetails : allPrivileges) {
            // Each stored privilege id is mapped back to its CatalogPrivilege constant; what
            // happens on an unknown id is decided by resolveById.
            CatalogPrivilege privilege = CatalogPrivilege.resolveById(privilegeDetails.privilegeId());
            // The snapshot is keyed by principal and securable ids, so a principal with several
            // privileges on one securable adds one entry per row.
            builder.add(privilegeDetails.principalId(), privilegeDetails.securableId(), privilege);
        }
        return builder.build();
    }

    public void clearPrivileges() {
        this.lock.lock();
        try {
            // Public, so callers can force a rebuild on the next privileges() call. It has no
            // effect on the store.
            this.registry = null;
        } finally {
            this.lock.unlock();
        }
    }

    public void deleteSecurablePrivileges(UUID securableId) {
        this.lock.lock();
        try {
            // Removes every grant on the securable regardless of principal. The reset that follows
            // is unconditional, unlike in create and revoke, because the store call returns no
            // result to test.
            this.store.deleteSecurablePrivileges(securableId);
            this.registry = null;
        } finally {
            this.lock.unlock();
        }
    }

    public List<PrivilegeGrantInfo> listPrincipalGrants(Set<UUID> principalIds) {
        // Reads the store directly rather than the snapshot, so results reflect stored grants even
        // while the snapshot is unbuilt or has just been reset.
        return this.store.listPrincipalGrants(principalIds);
    }

    public List<PrivilegeGrantInfo> listSecurableGrants(Set<UUID> securableIds, Set<CatalogPrivilege> privileges) {
        // Passes the privileges as enum values, unlike create and revoke, which convert them to
        // ids first.
        return this.store.listSecurableGrants(securableIds, privileges);
    }
}
