/*
 * Describes a maintenance-policy securable as a two-level path: first the metastore root, taken
 * from the constant shared in MetastoreInternalSecurable, then the policy item that the record
 * holds.
 */
package ru.valvario.catalog.core.security.authorization.securable;

public record MaintenancePolicyInternalSecurable(SecurableItem policy)
        implements InternalSecurable {
    @Override
    public SecurableType type() {
        return SecurableType.SECURABLE_TYPE_MAINTENANCE_POLICY;
    }

    @Override
    public SecurableItem resolve(SecurableType type) {
        return switch (type) {
            case SECURABLE_TYPE_METASTORE -> MetastoreInternalSecurable.METASTORE_SECURABLE_ITEM;
            case SECURABLE_TYPE_MAINTENANCE_POLICY -> policy;
            // Any other level, such as catalog or table, is not on this securable's path, so it is
            // rejected.
            default -> throw new IllegalArgumentException("Unexpected component type " + type + " for securable " + type());
        };
    }

    @Override
    public void collect(SecurableCollector collector) {
        // Reports the parent first and then the child, in the same order as the parent chain in
        // SecurableType.
        collector.collect(SecurableType.SECURABLE_TYPE_METASTORE, MetastoreInternalSecurable.METASTORE_SECURABLE_ITEM);
        collector.collect(SecurableType.SECURABLE_TYPE_MAINTENANCE_POLICY, policy);
    }
}
