/*
 * Models a security provider as an internal securable beneath the single shared metastore item;
 * resolve answers the item for either level, and collect reports both.
 */
package ru.valvario.catalog.core.security.authorization.securable;

public record SecurityProviderInternalSecurable(SecurableItem securityProvider) implements InternalSecurable {
    @Override
    public SecurableType type() {
        return SecurableType.SECURABLE_TYPE_SECURITY_PROVIDER;
    }

    @Override
    @SuppressWarnings("java:S1301")
    public SecurableItem resolve(SecurableType type) {
        return switch (type) {
            case SECURABLE_TYPE_METASTORE -> MetastoreInternalSecurable.METASTORE_SECURABLE_ITEM;
            case SECURABLE_TYPE_SECURITY_PROVIDER -> securityProvider;
            // Any other type has no item in this hierarchy, so it fails with a message naming the
            // requested type and this securable's type.
            default ->
                    throw new IllegalArgumentException("Unexpected component type " + type + " for securable " + type());
        };
    }

    @Override
    public void collect(SecurableCollector collector) {
        // The metastore is reported before the provider, parent before child.
        collector.collect(SecurableType.SECURABLE_TYPE_METASTORE, MetastoreInternalSecurable.METASTORE_SECURABLE_ITEM);
        collector.collect(SecurableType.SECURABLE_TYPE_SECURITY_PROVIDER, securityProvider);
    }
}
