/*
 * Converts a request Securable, which carries optional names for many kinds of object, into an
 * UnboundSecurableInfo that records the target kind, its name path and the deepest named level.
 * resolve tests the components in a fixed order, and the first one that is set picks the branch.
 * checkAllowedComponents, through checkDisallowedComponent, then rejects any other component that
 * branch does not allow. Each name passes through normalizeOrWildcard, which keeps "*" apart from
 * validated names. The firstNonWildcard overloads derive parentType by scanning the path upward
 * from its deepest level, and bad input ends in CatalogBadRequestException rather than a partial
 * result.
 */
package ru.valvario.catalog.core.security.authorization.securable;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.valvario.catalog.CatalogObjectNameValidation;
import ru.valvario.catalog.spi.exception.CatalogBadRequestException;
import ru.valvario.catalog.spi.model.Securable;

/**
 * Parsed form of a request securable. targetType is the kind of object named. names holds its path
 * parent first, as catalog, namespace, table, with "*" for wildcards. parentType is the deepest
 * non-wildcard level, or METASTORE when every name is a wildcard.
 */
public record UnboundSecurableInfo(SecurableType parentType, SecurableType targetType, List<String> names) {
    /**
     * The index follows the parent-first order of names. The metastore form has an empty list, and
     * a job without a compute engine has only the job at index 0.
     */
    public String name(int index) {
        // List.get throws IndexOutOfBoundsException when index is outside names, so any index
        // fails on the metastore form, while the table, view and materialized view forms accept
        // indexes 0 to 2.
        return names.get(index);
    }

    /**
     * The order of the if blocks below is a priority: the first component that is set chooses the
     * branch, and that branch fails if any component outside its allowed set is also present. A
     * principal sent together with a table therefore fails with the principal message, not the
     * table one. Every branch returns or throws, so at most one result is built, and a securable
     * with nothing set falls through to the final error.
     */
    @SuppressWarnings({"CyclomaticComplexity", "NPathComplexity"})
    public static UnboundSecurableInfo resolve(Securable securable) {
        // A null securable is treated as empty and ends in the "Securable is not set" error.
        if (securable == null)
            securable = Securable.newBuilder().build();

        if (securable.getPrincipalName() != null) {
            // Single-level kinds such as this one accept no other component, so the allowed set
            // holds only their own type.
            if (!checkAllowedComponents(securable, Set.of(SecurableType.SECURABLE_TYPE_PRINCIPAL)))
                throw new CatalogBadRequestException("Principal cannot be used with other securables");

            // A principal of "*" gives names ["*"] and parentType METASTORE, while a named
            // principal gives its normalized name and parentType PRINCIPAL, equal to targetType.
            var principal = normalizeOrWildcard(CatalogObjectNameValidation.VALIDATION_PRINCIPAL, securable.getPrincipalName());
            return new UnboundSecurableInfo(
                    firstNonWildcard(principal, SecurableType.SECURABLE_TYPE_PRINCIPAL),
                    SecurableType.SECURABLE_TYPE_PRINCIPAL,
                    List.of(principal));
        }

        // This is tested after principal, so a request that sets both reports the principal error.
        if (securable.getFileSystemName() != null) {
            if (!checkAllowedComponents(securable, Set.of(SecurableType.SECURABLE_TYPE_FILE_SYSTEM)))
                throw new CatalogBadRequestException("File system cannot be used with other securables");

            var fileSystem = normalizeOrWildcard(CatalogObjectNameValidation.VALIDATION_FILE_SYSTEM, securable.getFileSystemName());
            return new UnboundSecurableInfo(
                    firstNonWildcard(fileSystem, SecurableType.SECURABLE_TYPE_FILE_SYSTEM),
                    SecurableType.SECURABLE_TYPE_FILE_SYSTEM,
                    List.of(fileSystem));
        }

        // Table is tested before namespace and catalog because here those two only qualify it.
        // Either of them may be absent, and both are still passed to normalizeOrWildcard.
        if (securable.getTableName() != null) {
            if (!checkAllowedComponents(securable,
                    Set.of(
                            SecurableType.SECURABLE_TYPE_CATALOG,
                            SecurableType.SECURABLE_TYPE_NAMESPACE,
                            SecurableType.SECURABLE_TYPE_TABLE)))
                throw new CatalogBadRequestException("Table can only be used with catalog or namespace");

            // All three levels are normalized before the wildcard checks, so those checks compare
            // values in which any wildcard has already been reduced to a bare "*".
            var table = normalizeOrWildcard(CatalogObjectNameValidation.VALIDATION_OBJECT, securable.getTableName());
            var namespace = normalizeOrWildcard(CatalogObjectNameValidation.VALIDATION_NAMESPACE, securable.getNamespaceName());
            var catalog = normalizeOrWildcard(CatalogObjectNameValidation.VALIDATION_CATALOG, securable.getCatalogName());

            // Wildcards may only extend downward: once a level is a wildcard, every level below it
            // must be one too. Catalog "c", namespace "*", table "*" is accepted with parent
            // CATALOG. Catalog "*", namespace "n" is rejected.
            if (!isWildcard(table) && isWildcard(namespace))
                throw new CatalogBadRequestException("Namespace cannot be a wildcard when table is not a wildcard");

            if (!isWildcard(namespace) && isWildcard(catalog))
                throw new CatalogBadRequestException("Catalog cannot be a wildcard when namespace is not a wildcard");

            // Given the two checks above, the first non-wildcard found from the bottom is also the
            // boundary above which every level is named. Catalog "c", namespace "n", table "t"
            // gives parentType TABLE, the same as targetType; "c", "*", "*" gives CATALOG; and
            // "*", "*", "*" gives METASTORE.
            return new UnboundSecurableInfo(
                    firstNonWildcard(
                            catalog, SecurableType.SECURABLE_TYPE_CATALOG,
                            namespace, SecurableType.SECURABLE_TYPE_NAMESPACE,
                            table, SecurableType.SECURABLE_TYPE_TABLE
                    ),
                    SecurableType.SECURABLE_TYPE_TABLE,
                    List.of(catalog, namespace, table)
            );
        }

        // This has the same shape as the table branch, with a view as the leaf. A request that
        // sets both a table and a view never gets here, because the table branch rejects the view
        // first.
        if (securable.getViewName() != null) {
            if (!checkAllowedComponents(securable,
                    Set.of(
                            SecurableType.SECURABLE_TYPE_CATALOG,
                            SecurableType.SECURABLE_TYPE_NAMESPACE,
                            SecurableType.SECURABLE_TYPE_VIEW)))
                throw new CatalogBadRequestException("View can only be used with catalog or namespace");

            var view = normalizeOrWildcard(CatalogObjectNameValidation.VALIDATION_OBJECT, securable.getViewName());
            var namespace = normalizeOrWildcard(CatalogObjectNameValidation.VALIDATION_NAMESPACE, securable.getNamespaceName());
            var catalog = normalizeOrWildcard(CatalogObjectNameValidation.VALIDATION_CATALOG, securable.getCatalogName());

            // Together the two checks reject catalog "*", namespace "*", view "v" at this first
            // test and catalog "*", namespace "n", view "*" at the second.
            if (!isWildcard(view) && isWildcard(namespace))
                throw new CatalogBadRequestException("Namespace cannot be a wildcard when view is not a wildcard");

            if (!isWildcard(namespace) && isWildcard(catalog))
                throw new CatalogBadRequestException("Catalog cannot be a wildcard when namespace is not a wildcard");

            return new UnboundSecurableInfo(
                    firstNonWildcard(
                            catalog, SecurableType.SECURABLE_TYPE_CATALOG,
                            namespace, SecurableType.SECURABLE_TYPE_NAMESPACE,
                            view, SecurableType.SECURABLE_TYPE_VIEW
                    ),
                    SecurableType.SECURABLE_TYPE_VIEW,
                    List.of(catalog, namespace, view)
            );
        }

        // Materialized views share VALIDATION_OBJECT with tables and views but get their own
        // target type, so grants on the two kinds stay distinct.
        if (securable.getMaterializedViewName() != null) {
            if (!checkAllowedComponents(securable,
                    Set.of(
                            SecurableType.SECURABLE_TYPE_CATALOG,
                            SecurableType.SECURABLE_TYPE_NAMESPACE,
                            SecurableType.SECURABLE_TYPE_MATERIALIZED_VIEW)))
                throw new CatalogBadRequestException("Materialized view can only be used with catalog or namespace");

            var view = normalizeOrWildcard(CatalogObjectNameValidation.VALIDATION_OBJECT, securable.getMaterializedViewName());
            var namespace = normalizeOrWildcard(CatalogObjectNameValidation.VALIDATION_NAMESPACE, securable.getNamespaceName());
            var catalog = normalizeOrWildcard(CatalogObjectNameValidation.VALIDATION_CATALOG, securable.getCatalogName());

            if (!isWildcard(view) && isWildcard(namespace))
                throw new CatalogBadRequestException("Namespace cannot be a wildcard when materialized view is not a wildcard");

            if (!isWildcard(namespace) && isWildcard(catalog))
                throw new CatalogBadRequestException("Catalog cannot be a wildcard when namespace is not a wildcard");

            // names keeps the catalog, namespace, view order, so name(2) returns the materialized
            // view name and name(0) the catalog.
            return new UnboundSecurableInfo(
                    firstNonWildcard(
                            catalog, SecurableType.SECURABLE_TYPE_CATALOG,
                            namespace, SecurableType.SECURABLE_TYPE_NAMESPACE,
                            view, SecurableType.SECURABLE_TYPE_MATERIALIZED_VIEW
                    ),
                    SecurableType.SECURABLE_TYPE_MATERIALIZED_VIEW,
                    List.of(catalog, namespace, view)
            );
        }

        // Table, view and materialized view are handled above, so reaching here means none of them
        // is set.
        if (securable.getNamespaceName() != null) {
            // Only the catalog may accompany the namespace here, so any component tested later,
            // such as a job or an object group, makes this check fail.
            if (!checkAllowedComponents(securable, Set.of(
                    SecurableType.SECURABLE_TYPE_CATALOG,
                    SecurableType.SECURABLE_TYPE_NAMESPACE)))
                throw new CatalogBadRequestException("Namespace can only be used with catalog, table, view or materialized view");

            var namespace = normalizeOrWildcard(CatalogObjectNameValidation.VALIDATION_NAMESPACE, securable.getNamespaceName());
            var catalog = normalizeOrWildcard(CatalogObjectNameValidation.VALIDATION_CATALOG, securable.getCatalogName());

            if (!isWildcard(namespace) && isWildcard(catalog))
                throw new CatalogBadRequestException("Catalog cannot be a wildcard when namespace is not a wildcard");

            // Catalog "c" with namespace "*" gives a two-entry path with parentType CATALOG, and
            // two wildcards give METASTORE.
            return new UnboundSecurableInfo(
                    firstNonWildcard(
                            catalog, SecurableType.SECURABLE_TYPE_CATALOG,
                            namespace, SecurableType.SECURABLE_TYPE_NAMESPACE
                    ),
                    SecurableType.SECURABLE_TYPE_NAMESPACE,
                    List.of(catalog, namespace));
        }

        // This is reached only when no namespace, table, view or materialized view is set, so a
        // lone catalog forms a one-level path.
        if (securable.getCatalogName() != null) {
            if (!checkAllowedComponents(securable, Set.of(
                    SecurableType.SECURABLE_TYPE_CATALOG)))
                throw new CatalogBadRequestException("Catalog can only be used with namespace, table, view or materialized view");

            var catalog = normalizeOrWildcard(CatalogObjectNameValidation.VALIDATION_CATALOG, securable.getCatalogName());

            return new UnboundSecurableInfo(
                    firstNonWildcard(
                            catalog, SecurableType.SECURABLE_TYPE_CATALOG
                    ),
                    SecurableType.SECURABLE_TYPE_CATALOG,
                    List.of(catalog)
            );
        }

        if (securable.getObjectGroupName() != null) {
            if (!checkAllowedComponents(securable, Set.of(SecurableType.SECURABLE_TYPE_OBJECT_GROUP)))
                throw new CatalogBadRequestException("Object group cannot be used with other securables");

            var objectGroup = normalizeOrWildcard(CatalogObjectNameValidation.VALIDATION_OBJECT_GROUP, securable.getObjectGroupName());
            // An object group has no parent level, so a wildcard here maps straight to METASTORE,
            // as with the other single-level kinds.
            return new UnboundSecurableInfo(
                    firstNonWildcard(objectGroup, SecurableType.SECURABLE_TYPE_OBJECT_GROUP),
                    SecurableType.SECURABLE_TYPE_OBJECT_GROUP,
                    List.of(objectGroup));
        }

        // Job is tested before compute engine, so a request carrying both lands here, and the
        // compute engine branch further down only sees requests without a job.
        if (securable.getJobName() != null) {
            if (!checkAllowedComponents(securable,
                    Set.of(SecurableType.SECURABLE_TYPE_COMPUTE_ENGINE, SecurableType.SECURABLE_TYPE_JOB)))
                throw new CatalogBadRequestException("Job can only be used with compute engine");

            // The compute engine is optional for a job. With it names has two entries, compute
            // engine then job; without it names has only the job.
            if (securable.getComputeEngineName() != null) {
                var job = normalizeOrWildcard(CatalogObjectNameValidation.VALIDATION_MAINTENANCE_JOB, securable.getJobName());
                var computeEngine = normalizeOrWildcard(CatalogObjectNameValidation.VALIDATION_COMPUTE_ENGINE, securable.getComputeEngineName());

                // Only the wildcard-engine case is rejected. Engine "e" with job "*" is kept with
                // parentType COMPUTE_ENGINE, while engine "*" with job "j" fails.
                if (!isWildcard(job) && isWildcard(computeEngine))
                    throw new CatalogBadRequestException("Compute engine cannot be a wildcard when job is not a wildcard");

                return new UnboundSecurableInfo(
                        firstNonWildcard(
                                computeEngine, SecurableType.SECURABLE_TYPE_COMPUTE_ENGINE,
                                job, SecurableType.SECURABLE_TYPE_JOB
                        ),
                        SecurableType.SECURABLE_TYPE_JOB,
                        List.of(computeEngine, job)
                );
            } else {
                // Without an engine, name(0) is the job, but in the two-level form it is the
                // compute engine, so the index alone does not say which kind a name is.
                var job = normalizeOrWildcard(CatalogObjectNameValidation.VALIDATION_MAINTENANCE_JOB, securable.getJobName());
                return new UnboundSecurableInfo(
                        firstNonWildcard(
                                job, SecurableType.SECURABLE_TYPE_JOB
                        ),
                        SecurableType.SECURABLE_TYPE_JOB,
                        List.of(job)
                );
            }
        }

        // Its allowed set leaves out JOB, but a job is already null by this point, because the job
        // branch returns or throws first.
        if (securable.getComputeEngineName() != null) {
            if (!checkAllowedComponents(securable, Set.of(SecurableType.SECURABLE_TYPE_COMPUTE_ENGINE)))
                throw new CatalogBadRequestException("Compute engine can only be used with job");

            var computeEngine = normalizeOrWildcard(CatalogObjectNameValidation.VALIDATION_COMPUTE_ENGINE, securable.getComputeEngineName());
            return new UnboundSecurableInfo(
                    firstNonWildcard(computeEngine, SecurableType.SECURABLE_TYPE_COMPUTE_ENGINE),
                    SecurableType.SECURABLE_TYPE_COMPUTE_ENGINE,
                    List.of(computeEngine));
        }

        // Security provider, event listener and maintenance policy follow the single-level
        // pattern: only their own type is allowed, names has one entry, and "*" gives parentType
        // METASTORE.
        if (securable.getSecurityProviderName() != null) {
            if (!checkAllowedComponents(securable, Set.of(SecurableType.SECURABLE_TYPE_SECURITY_PROVIDER)))
                throw new CatalogBadRequestException("Security provider cannot be used with other securables");

            var securityProvider = normalizeOrWildcard(CatalogObjectNameValidation.VALIDATION_SECURITY_PROVIDER, securable.getSecurityProviderName());
            return new UnboundSecurableInfo(
                    firstNonWildcard(securityProvider, SecurableType.SECURABLE_TYPE_SECURITY_PROVIDER),
                    SecurableType.SECURABLE_TYPE_SECURITY_PROVIDER,
                    List.of(securityProvider));
        }

        if (securable.getEventListenerName() != null) {
            if (!checkAllowedComponents(securable, Set.of(SecurableType.SECURABLE_TYPE_EVENT_LISTENER)))
                throw new CatalogBadRequestException("Event listener cannot be used with other securables");

            var eventListener = normalizeOrWildcard(CatalogObjectNameValidation.VALIDATION_EVENT_LISTENER, securable.getEventListenerName());
            return new UnboundSecurableInfo(
                    firstNonWildcard(eventListener, SecurableType.SECURABLE_TYPE_EVENT_LISTENER),
                    SecurableType.SECURABLE_TYPE_EVENT_LISTENER,
                    List.of(eventListener));
        }

        if (securable.getMaintenancePolicyName() != null) {
            if (!checkAllowedComponents(securable, Set.of(SecurableType.SECURABLE_TYPE_MAINTENANCE_POLICY)))
                throw new CatalogBadRequestException("Maintenance policy cannot be used with other securables");

            var maintenancePolicy = normalizeOrWildcard(CatalogObjectNameValidation.VALIDATION_MAINTENANCE_POLICY, securable.getMaintenancePolicyName());
            return new UnboundSecurableInfo(
                    firstNonWildcard(maintenancePolicy, SecurableType.SECURABLE_TYPE_MAINTENANCE_POLICY),
                    SecurableType.SECURABLE_TYPE_MAINTENANCE_POLICY,
                    List.of(maintenancePolicy));
        }

        // This is a boolean flag: both null and false mean the metastore is not requested.
        if (securable.getMetastore() != null && securable.getMetastore()) {
            // Every named component has an earlier branch, so a metastore flag sent with any name
            // is reported by that name's branch, using that branch's message.
            if (!checkAllowedComponents(securable, Set.of(SecurableType.SECURABLE_TYPE_METASTORE)))
                throw new CatalogBadRequestException("Metastore cannot be used with other securables");

            // The metastore has no names and is its own parent.
            return new UnboundSecurableInfo(
                    SecurableType.SECURABLE_TYPE_METASTORE, SecurableType.SECURABLE_TYPE_METASTORE,
                    List.of());
        }

        // This is reached when every name getter returns null and the metastore flag is null or
        // false, including the case where resolve was given a null securable.
        throw new CatalogBadRequestException("Securable is not set");
    }

    /**
     * Returns true when no component outside types is set. Components inside types may each be set
     * or absent, so this does not check that the branch's own component is present.
     */
    private static boolean checkAllowedComponents(Securable securable, Set<SecurableType> types) {
        // The prohibited set is the complement of types over all SecurableType constants. For the
        // table branch it holds every constant except CATALOG, NAMESPACE and TABLE.
        var prohibitedComponents = new HashSet<SecurableType>();

        for (var type : SecurableType.values())
            if (!types.contains(type))
                prohibitedComponents.add(type);

        // HashSet order is unspecified, but only the boolean outcome matters: the loop returns
        // false at the first prohibited component found present, whichever that is.
        for (var prohibitedComponent : prohibitedComponents)
            if (!checkDisallowedComponent(securable, prohibitedComponent))
                return false;

        return true;
    }

    /**
     * Returns true when the component of this type is absent. The switch expression has no
     * default, so a new SecurableType constant will not compile until a case is added here.
     */
    private static boolean checkDisallowedComponent(Securable securable, SecurableType type) {
        return switch (type) {
            // The metastore component is a Boolean flag, so it counts as absent when null or
            // false. The null test comes first so that a null value is never unboxed.
            case SECURABLE_TYPE_METASTORE -> securable.getMetastore() == null || !securable.getMetastore();
            // The name cases treat a component as present whenever its getter returns non-null,
            // whatever the string holds.
            case SECURABLE_TYPE_PRINCIPAL -> securable.getPrincipalName() == null;
            case SECURABLE_TYPE_FILE_SYSTEM -> securable.getFileSystemName() == null;
            case SECURABLE_TYPE_CATALOG -> securable.getCatalogName() == null;
            case SECURABLE_TYPE_NAMESPACE -> securable.getNamespaceName() == null;
            case SECURABLE_TYPE_TABLE -> securable.getTableName() == null;
            case SECURABLE_TYPE_VIEW -> securable.getViewName() == null;
            case SECURABLE_TYPE_MATERIALIZED_VIEW -> securable.getMaterializedViewName() == null;
            case SECURABLE_TYPE_OBJECT_GROUP -> securable.getObjectGroupName() == null;
            case SECURABLE_TYPE_COMPUTE_ENGINE -> securable.getComputeEngineName() == null;
            case SECURABLE_TYPE_JOB -> securable.getJobName() == null;
            case SECURABLE_TYPE_SECURITY_PROVIDER -> securable.getSecurityProviderName() == null;
            case SECURABLE_TYPE_EVENT_LISTENER -> securable.getEventListenerName() == null;
            case SECURABLE_TYPE_MAINTENANCE_POLICY -> securable.getMaintenancePolicyName() == null;
        };
    }

    /**
     * A wildcard, surrounding spaces included, is stored as a bare "*" and skips name validation.
     * Any other name, null included, goes to the validation rules.
     */
    private static String normalizeOrWildcard(CatalogObjectNameValidation rules, String name) {
        // Returning a bare "*" means a later isWildcard test and the names list agree whatever
        // spacing the request used, so " * " and "*" resolve to the same info.
        return isWildcard(name) ? "*" : rules.normalizeObjectName(name);
    }

    /**
     * Null is never a wildcard, while " * " with spaces around it is.
     */
    private static boolean isWildcard(String name) {
        // trim removes only leading and trailing whitespace, so strings such as "**" or "a*" are
        // not wildcards and go to validation as ordinary names.
        return name != null && name.trim().equals("*");
    }

    /**
     * A single level gives its own type, or METASTORE when it is a wildcard.
     */
    private static SecurableType firstNonWildcard(String name1, SecurableType type1) {
        // With one level there is nothing above it, so a wildcard leaves no named level and falls
        // back to METASTORE.
        if (!isWildcard(name1))
            return type1;
        return SecurableType.SECURABLE_TYPE_METASTORE;
    }

    /**
     * The scan runs from the last, deepest level upward and returns the first non-wildcard found.
     * ("c", CATALOG, "*", NAMESPACE) gives CATALOG, and two wildcards give METASTORE.
     */
    private static SecurableType firstNonWildcard(
            String name1, SecurableType type1,
            String name2, SecurableType type2) {
        // Testing name2 first matters: checking name1 first would give CATALOG for ("c", "n")
        // instead of NAMESPACE.
        if (!isWildcard(name2))
            return type2;
        if (!isWildcard(name1))
            return type1;
        return SecurableType.SECURABLE_TYPE_METASTORE;
    }

    /**
     * This scans bottom up like the two-level form. ("c", CATALOG, "n", NAMESPACE, "*", TABLE)
     * gives NAMESPACE, and all wildcards give METASTORE.
     */
    private static SecurableType firstNonWildcard(
            String name1, SecurableType type1,
            String name2, SecurableType type2,
            String name3, SecurableType type3) {
        // With inputs that resolve has already checked, a named level never sits below a wildcard,
        // so this returns the leaf type unless the leaf is "*".
        if (!isWildcard(name3))
            return type3;
        if (!isWildcard(name2))
            return type2;
        if (!isWildcard(name1))
            return type1;
        return SecurableType.SECURABLE_TYPE_METASTORE;
    }
}
