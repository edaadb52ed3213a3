/*
 * Sorts Iceberg metadata updates into two authorization kinds: ALTER for schema, spec, sort-order,
 * location, property, format and row-lineage changes, and MODIFY for snapshot, ref and statistics
 * changes. determineUpdateType maps every change recorded on a TableMetadata to its kind through a
 * fixed class lookup. Each kind's authorize checks that the securable is a table or materialized
 * view and then calls the Authorizer method bound to that constant.
 */
package org.apache.iceberg;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Verify;
import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import ru.valvario.catalog.core.principal.AuthenticatedPrincipal;
import ru.valvario.catalog.core.security.authorization.Authorizer;
import ru.valvario.catalog.core.security.authorization.securable.ObjectInternalSecurable;
import ru.valvario.catalog.core.security.authorization.securable.SecurableType;
import ru.valvario.catalog.spi.exception.CatalogInternalServerErrorException;

public enum TableUpdateType
{
    /**
     * The method reference fits AuthorizationAction because its first parameter receives the
     * Authorizer instance the call runs on.
     */
    ALTER(Authorizer::authorizeObjectAlter),
    MODIFY(Authorizer::authorizeObjectModify),
    ;

    /**
     * The lookup uses the exact runtime class, so an update class not listed here, including a
     * subclass of a listed one, is rejected. buildOrThrow fails at class initialization if a key
     * is repeated.
     */
    private static final Map<Class<? extends MetadataUpdate>, TableUpdateType> CLASS_TO_TYPE =
            ImmutableMap.<Class<? extends MetadataUpdate>, TableUpdateType>builder()
                    .put(MetadataUpdate.AddPartitionSpec.class, ALTER)
                    .put(MetadataUpdate.RemovePartitionSpecs.class, ALTER)
                    .put(MetadataUpdate.AddSchema.class, ALTER)
                    .put(MetadataUpdate.RemoveSchemas.class, ALTER)
                    .put(MetadataUpdate.AddSortOrder.class, ALTER)
                    .put(MetadataUpdate.SetCurrentSchema.class, ALTER)
                    .put(MetadataUpdate.SetDefaultPartitionSpec.class, ALTER)
                    .put(MetadataUpdate.SetDefaultSortOrder.class, ALTER)
                    .put(MetadataUpdate.SetLocation.class, ALTER)
                    .put(MetadataUpdate.SetProperties.class, ALTER)
                    .put(MetadataUpdate.UpgradeFormatVersion.class, ALTER)
                    .put(MetadataUpdate.RemoveProperties.class, ALTER)
                    .put(MetadataUpdate.AddSnapshot.class, MODIFY)
                    .put(MetadataUpdate.RemoveSnapshot.class, MODIFY)
                    .put(MetadataUpdate.RemoveSnapshots.class, MODIFY)
                    .put(MetadataUpdate.SetSnapshotRef.class, MODIFY)
                    .put(MetadataUpdate.RemoveSnapshotRef.class, MODIFY)
                    .put(MetadataUpdate.SetStatistics.class, MODIFY)
                    .put(MetadataUpdate.SetPartitionStatistics.class, MODIFY)
                    .put(MetadataUpdate.RemovePartitionStatistics.class, MODIFY)
                    .put(MetadataUpdate.RemoveStatistics.class, MODIFY)
                    .put(MetadataUpdate.EnableRowLineage.class, ALTER)
                    .buildOrThrow();

    private final AuthorizationAction authorizationAction;

    TableUpdateType(AuthorizationAction authorizationAction)
    {
        this.authorizationAction = authorizationAction;
    }

    public void authorize(Authorizer authorizer, AuthenticatedPrincipal principal, ObjectInternalSecurable securable)
    {
        // Runs before any authorizer call, so a wrong securable type never reaches the permission
        // check.
        Verify.verify(
                securable.type() == SecurableType.SECURABLE_TYPE_TABLE || securable.type() == SecurableType.SECURABLE_TYPE_MATERIALIZED_VIEW,
                "Unexpected securable type: " + securable.type());
        authorizationAction.authorize(authorizer, principal, securable);
    }

    public static SortedSet<TableUpdateType> determineUpdateType(TableMetadata metadata)
    {
        // A TreeSet removes duplicates and orders by enum ordinal. Ten AddSnapshot changes plus
        // one SetProperties give {ALTER, MODIFY}, and metadata with no changes gives an empty set.
        TreeSet<TableUpdateType> res = new TreeSet<>();
        for (MetadataUpdate update : metadata.changes()) {
            // The first unsupported update throws out of the whole loop, so no partial set is
            // returned.
            TableUpdateType updateType = determineUpdateType(update.getClass());
            res.add(updateType);
        }
        return res;
    }

    @VisibleForTesting
    public static TableUpdateType determineUpdateType(Class<? extends MetadataUpdate> clazz)
    {
        TableUpdateType type = CLASS_TO_TYPE.get(clazz);
        if (type != null) {
            return type;
        }
        throw new CatalogInternalServerErrorException("Unsupported table metadata update: " + clazz.getSimpleName());
    }

    @FunctionalInterface
    private interface AuthorizationAction
    {
        void authorize(Authorizer authorizer, AuthenticatedPrincipal principal, ObjectInternalSecurable securable);
    }
}
