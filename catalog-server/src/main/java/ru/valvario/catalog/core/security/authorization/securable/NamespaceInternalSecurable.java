/*
 * Record holding a catalog item and a namespace item, presenting them as the three-level path
 * metastore, catalog, namespace. resolve maps each of those levels to its item and throws
 * IllegalArgumentException for any other, and collect reports the three in that top-down order.
 */
package ru.valvario.catalog.core.security.authorization.securable;

import static ru.valvario.catalog.core.security.authorization.securable.MetastoreInternalSecurable.METASTORE_SECURABLE_ITEM;
import static ru.valvario.catalog.core.security.authorization.securable.SecurableType.SECURABLE_TYPE_CATALOG;
import static ru.valvario.catalog.core.security.authorization.securable.SecurableType.SECURABLE_TYPE_METASTORE;
import static ru.valvario.catalog.core.security.authorization.securable.SecurableType.SECURABLE_TYPE_NAMESPACE;

public record NamespaceInternalSecurable(
        SecurableItem catalog,
        SecurableItem namespace)
        implements InternalSecurable
{
    @Override
    public SecurableType type()
    {
        return SecurableType.SECURABLE_TYPE_NAMESPACE;
    }

    @Override
    public SecurableItem resolve(SecurableType type)
    {
        return switch (type) {
            case SECURABLE_TYPE_METASTORE -> METASTORE_SECURABLE_ITEM;
            case SECURABLE_TYPE_CATALOG -> catalog;
            case SECURABLE_TYPE_NAMESPACE -> namespace;
            // Object-level types such as SECURABLE_TYPE_TABLE land here and throw, because a
            // namespace path stops at the namespace.
            default -> throw new IllegalArgumentException("Unexpected component type " + type + " for securable " + type());
        };
    }

    @Override
    public void collect(SecurableCollector collector)
    {
        collector.collect(SECURABLE_TYPE_METASTORE, METASTORE_SECURABLE_ITEM);
        collector.collect(SECURABLE_TYPE_CATALOG, catalog);
        collector.collect(SECURABLE_TYPE_NAMESPACE, namespace);
    }
}
