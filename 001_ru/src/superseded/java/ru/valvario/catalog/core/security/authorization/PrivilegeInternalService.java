/*
 * Resolves named securables to their stored internal forms and manages privilege grants on them,
 * keeping an in-memory snapshot of every grant. bindSecurable picks a store lookup by securable
 * type, and each lookup throws a type-specific does-not-exist exception when nothing matches.
 * createPrivileges and revokePrivileges write through the store under one shared lock and drop the
 * snapshot when the store reports a change. privileges() then rebuilds the snapshot lazily from
 * store.listAllPrivileges(). The two grant listing methods read the store directly and bypass the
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
import ru.valvario.catalog.core.security.authorization.securable.FileSystemInternalSecurable;
import ru.valvario.catalog.core.security.authorization.securable.InternalSecurable;
import ru.valvario.catalog.core.security.authorization.securable.JobInternalSecurable;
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
import ru.valvario.catalog.spi.exception.CatalogFileSystemDoesNotExistException;
import ru.valvario.catalog.spi.exception.CatalogMaintenanceJobDoesNotExistException;
import ru.valvario.catalog.spi.exception.CatalogObjectGroupDoesNotExistException;
import ru.valvario.catalog.spi.exception.CatalogPrincipalDoesNotExistException;
import ru.valvario.catalog.spi.exception.CatalogSecurityProviderDoesNotExistException;
import ru.valvario.catalog.spi.exception.iceberg.IcebergCatalogDoesNotExistException;
import ru.valvario.catalog.spi.exception.iceberg.IcebergNamespaceDoesNotExistException;
import ru.valvario.catalog.spi.exception.iceberg.IcebergObjectDoesNotExistException;
import ru.valvario.catalog.spi.model.PrivilegeGrantInfo;
import ru.valvario.catalog.store.PrivilegeStore;

public class PrivilegeInternalService {
  private final PrivilegeStore store;
  /**
   * One lock covers grant writes, snapshot resets and snapshot rebuilds, so within this instance a
   * rebuild never runs while a write is in progress.
   */
  private final Lock lock = new ReentrantLock();
  /**
   * Null means no snapshot is loaded. It is volatile so the unlocked first read in privileges()
   * sees a snapshot that another thread has fully built and published.
   */
  private volatile AuthorizationPrivileges registry;

  @Inject
  public PrivilegeInternalService(PrivilegeStore store) {
    this.store = store;
  }

  /**
   * Names are positional, outermost first; for a table the names are catalog, namespace, table.
   * The switch expression has no default, so every constant of the type must have a case or the
   * code won't compile.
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
        // A job is named either alone or qualified by its compute engine. Any other count, such as
        // three names, makes Verify throw before any lookup.
        Verify.verify(securable.names().size() == 1 || securable.names().size() == 2);
        yield securable.names().size() == 1 ? bindJob(securable.name(0)) : bindJob(securable.name(0), securable.name(1));
      }
      case SECURABLE_TYPE_SECURITY_PROVIDER -> bindSecurityProvider(securable.name(0));
    };
  }

  private MetastoreInternalSecurable bindMetastore() {
    // The metastore is a single constant, so it needs neither a name nor a store lookup.
    return MetastoreInternalSecurable.METASTORE_SECURABLE;
  }

  private PrincipalInternalSecurable bindPrincipal(String principalName) {
    return store.resolvePrincipal(principalName)
        .orElseThrow(() -> new CatalogPrincipalDoesNotExistException(principalName));
  }

  private FileSystemInternalSecurable bindFileSystem(String fileSystemName) {
    return store.resolveFileSystem(fileSystemName)
        .orElseThrow(() -> new CatalogFileSystemDoesNotExistException(fileSystemName));
  }

  private CatalogInternalSecurable bindCatalog(String catalogName) {
    return store.resolveCatalog(catalogName)
        .orElseThrow(() -> new IcebergCatalogDoesNotExistException(catalogName));
  }

  /**
   * The catalog name narrows the lookup, but the exception reports only the namespace name.
   */
  private NamespaceInternalSecurable bindNamespace(String catalogName, String namespaceName) {
    return store.resolveNamespace(catalogName,
            namespaceName)
        .orElseThrow(() -> new IcebergNamespaceDoesNotExistException(namespaceName));
  }

  /**
   * Tables, views and materialized views each use their own store lookup yet share
   * ObjectInternalSecurable, so the exception carries the object type caption to tell them apart.
   */
  private ObjectInternalSecurable bindTable(String catalogName, String namespaceName, String tableName) {
    return store.resolveTable(catalogName, namespaceName, tableName)
        .orElseThrow(
            () -> new IcebergObjectDoesNotExistException(namespaceName, tableName,
                Optional.of(ValvaRioIcebergObjectType.TABLE.caption())));
  }

  private ObjectInternalSecurable bindView(String catalogName, String namespaceName, String viewName) {
    return store.resolveView(catalogName, namespaceName, viewName)
        .orElseThrow(
            () -> new IcebergObjectDoesNotExistException(namespaceName, viewName,
                Optional.of(ValvaRioIcebergObjectType.VIEW.caption())));
  }

  private ObjectInternalSecurable bindMaterializedView(String catalogName, String namespaceName,
      String materializedViewName) {
    return store.resolveMaterializedView(catalogName, namespaceName, materializedViewName)
        .orElseThrow(
            () -> new IcebergObjectDoesNotExistException(namespaceName, materializedViewName,
                Optional.of(ValvaRioIcebergObjectType.VALVARIO_MATERIALIZED_VIEW.caption())));
  }

  private ObjectGroupInternalSecurable bindObjectGroup(String objectGroupName) {
    return store.resolveObjectGroup(objectGroupName)
        .orElseThrow(() -> new CatalogObjectGroupDoesNotExistException(objectGroupName));
  }

  private ComputeEngineInternalSecurable bindComputeEngine(String computeEngineName) {
    return store.resolveComputeEngine(computeEngineName)
        .orElseThrow(() -> new CatalogComputeEngineDoesNotExistException(computeEngineName));
  }

  private JobInternalSecurable bindJob(String jobName) {
    return store.resolveJob(jobName)
        .orElseThrow(() -> new CatalogMaintenanceJobDoesNotExistException(jobName));
  }

  /**
   * Looks the job up within the named compute engine; the exception names only the job, not the
   * engine.
   */
  private JobInternalSecurable bindJob(String computeEngine, String jobName) {
    return store.resolveJob(computeEngine, jobName)
        .orElseThrow(() -> new CatalogMaintenanceJobDoesNotExistException(jobName));
  }

  /**
   * Unlike the other bind methods this one is public, so callers can resolve a security provider
   * without building an UnboundSecurableInfo.
   */
  public SecurityProviderInternalSecurable bindSecurityProvider(String securityProviderName) {
    return store.resolveSecurityProvider(securityProviderName)
        .orElseThrow(() -> new CatalogSecurityProviderDoesNotExistException(securityProviderName));
  }

  /**
   * Privileges are passed to the store as ids. The securable's id is passed once generically, then
   * once per type through idIfTypeMatches; tables, views and materialized views share a single
   * typed argument.
   */
  public boolean createPrivileges(UUID principalId, Set<CatalogPrivilege> privileges, InternalSecurable securable,
      UUID ownerId) {
    lock.lock();
    try {
      boolean res = store.createPrivileges(principalId,
          privileges.stream().map(CatalogPrivilege::id).collect(Collectors.toSet()),
          securable.id(), ownerId,
          securable.idIfTypeMatches(SecurableType.SECURABLE_TYPE_PRINCIPAL),
          securable.idIfTypeMatches(SecurableType.SECURABLE_TYPE_FILE_SYSTEM),
          securable.idIfTypeMatches(SecurableType.SECURABLE_TYPE_CATALOG),
          securable.idIfTypeMatches(SecurableType.SECURABLE_TYPE_NAMESPACE),
          securable.idIfTypeMatches(Set.of(SecurableType.SECURABLE_TYPE_TABLE, SecurableType.SECURABLE_TYPE_VIEW,
              SecurableType.SECURABLE_TYPE_MATERIALIZED_VIEW)),
          securable.idIfTypeMatches(SecurableType.SECURABLE_TYPE_OBJECT_GROUP),
          securable.idIfTypeMatches(SecurableType.SECURABLE_TYPE_COMPUTE_ENGINE),
          securable.idIfTypeMatches(SecurableType.SECURABLE_TYPE_JOB),
          securable.idIfTypeMatches(SecurableType.SECURABLE_TYPE_SECURITY_PROVIDER));
      // The snapshot is dropped only when the store reports a change. Calling clearPrivileges
      // while the lock is held works because ReentrantLock lets the owning thread lock again.
      if (res) {
        clearPrivileges();
      }
      return res;
    } finally {
      lock.unlock();
    }
  }

  /**
   * Deletion is keyed by the generic securable id alone, with no typed ids as in createPrivileges.
   */
  public boolean revokePrivileges(UUID principalId, Set<CatalogPrivilege> privileges, InternalSecurable securable) {
    lock.lock();
    try {
      boolean res = store.deletePrivileges(principalId,
          privileges.stream().map(CatalogPrivilege::id).collect(Collectors.toSet()), securable.id());
      if (res) {
        clearPrivileges();
      }

      return res;
    } finally {
      lock.unlock();
    }
  }

  /**
   * Uses double-checked locking: the unlocked read serves the common case, and the second check
   * under the lock lets only the first of several concurrent callers rebuild, while the others
   * reuse its result.
   */
  public AuthorizationPrivileges privileges() {
    // Lazily loaded cache, reset by clearPrivileges() after any change
    AuthorizationPrivileges res = registry;
    if (res == null) {
      lock.lock();
      try {
        res = registry;
        if (res == null) {
          // The rebuild holds the lock, so grant writes wait until the snapshot is built and
          // stored rather than changing the store mid-read.
          res = readPrivileges();
          registry = res;
        }
      } finally {
        lock.unlock();
      }
    }

    return res;
  }

  private AuthorizationPrivileges readPrivileges() {
    final AuthorizationPrivileges.Builder builder = new AuthorizationPrivileges.Builder();
    // An empty list still yields a built, non-null registry, so it is cached and the store is not
    // queried again until the next reset.
    List<PrivilegeDetails> allPrivileges = store.listAllPrivileges();
    for (PrivilegeDetails privilegeDetails : allPrivileges) {
      // Converts each stored privilege id back to its enum, and each row adds one principal,
      // securable and privilege triple to the builder.
      CatalogPrivilege privilege = CatalogPrivilege.resolveById(privilegeDetails.privilegeId());
      builder.add(privilegeDetails.principalId(), privilegeDetails.securableId(), privilege);
    }

    return builder.build();
  }

  /**
   * Setting null makes the next privileges() call reload from the store. Taking the lock means a
   * reset issued during a rebuild waits until that rebuild has stored its result and then clears
   * it, so the reset is not lost.
   */
  public void clearPrivileges() {
    lock.lock();
    try {
      registry = null;
    } finally {
      lock.unlock();
    }
  }

  /**
   * Reads the store directly rather than the cached snapshot, so results reflect the store even
   * before the snapshot is rebuilt.
   */
  public List<PrivilegeGrantInfo> listPrincipalGrants(Set<UUID> principalIds) {
    return store.listPrincipalGrants(principalIds);
  }

  /**
   * Filters by privilege enums, whereas the create and revoke methods pass privilege ids to the
   * store.
   */
  public List<PrivilegeGrantInfo> listSecurableGrants(Set<UUID> securableIds, Set<CatalogPrivilege> privileges) {
    return store.listSecurableGrants(securableIds, privileges);
  }
}
