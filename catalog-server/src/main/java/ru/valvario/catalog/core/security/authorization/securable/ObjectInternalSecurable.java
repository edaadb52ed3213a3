/*
 * Record for an object inside a namespace whose kind is stored as a component rather than fixed,
 * giving the path metastore, catalog, namespace, then the object under its own type. collect
 * reports the four levels top-down, the last one under the stored type.
 */
package ru.valvario.catalog.core.security.authorization.securable;

import static ru.valvario.catalog.core.security.authorization.securable.MetastoreInternalSecurable.METASTORE_SECURABLE_ITEM;
import static ru.valvario.catalog.core.security.authorization.securable.SecurableType.SECURABLE_TYPE_CATALOG;
import static ru.valvario.catalog.core.security.authorization.securable.SecurableType.SECURABLE_TYPE_METASTORE;
import static ru.valvario.catalog.core.security.authorization.securable.SecurableType.SECURABLE_TYPE_NAMESPACE;

public record ObjectInternalSecurable(

        SecurableType type,
        SecurableItem catalog,
        SecurableItem namespace,
        SecurableItem object)
        implements InternalSecurable
{
    @Override
    public SecurableItem resolve(SecurableType type)
    {
        return switch (type) {
            case SECURABLE_TYPE_METASTORE -> METASTORE_SECURABLE_ITEM;
            case SECURABLE_TYPE_CATALOG -> catalog;
            case SECURABLE_TYPE_NAMESPACE -> namespace;
            // The resolve parameter shadows the component, hence this.type. The fixed levels are
            // matched first, so with type SECURABLE_TYPE_VIEW, resolve(SECURABLE_TYPE_VIEW) yields
            // object while resolve(SECURABLE_TYPE_TABLE) throws.
            default -> {
                if (type.equals(this.type)) {
                    yield object;
                }
                throw new IllegalArgumentException("Unexpected component type " + type + " for securable " + type());
            }
        };
    }

    @Override
    public void collect(SecurableCollector collector)
    {
        collector.collect(SECURABLE_TYPE_METASTORE, METASTORE_SECURABLE_ITEM);
        collector.collect(SECURABLE_TYPE_CATALOG, catalog);
        collector.collect(SECURABLE_TYPE_NAMESPACE, namespace);
        collector.collect(type, object);
    }
}
