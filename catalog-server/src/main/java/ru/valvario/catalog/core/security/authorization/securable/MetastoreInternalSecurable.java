/*
 * Record with no components for the root securable, whose only level is the metastore. That level
 * is answered by one shared item with a fixed id, no owner and the name "metastore", and the other
 * records implementing InternalSecurable here reuse it as their top level.
 */
package ru.valvario.catalog.core.security.authorization.securable;

import java.util.Optional;
import java.util.UUID;

import static ru.valvario.catalog.core.security.authorization.securable.SecurableType.SECURABLE_TYPE_METASTORE;

public record MetastoreInternalSecurable()
        implements InternalSecurable
{
    public static final UUID METASTORE_ID = UUID.fromString("1345585d-2cf4-4f9b-9e0a-b09ce9f79e35");
    /**
     * Declared after METASTORE_ID because static fields initialize in textual order; swapping them
     * would build the item with a null id.
     */
    public static final SecurableItem METASTORE_SECURABLE_ITEM = new SecurableItem(METASTORE_ID, Optional.empty(), "metastore");
    /**
     * With no components, every instance of this record equals this one.
     */
    public static final MetastoreInternalSecurable METASTORE_SECURABLE = new MetastoreInternalSecurable();

    @Override
    public SecurableType type()
    {
        return SecurableType.SECURABLE_TYPE_METASTORE;
    }

    @Override
    public SecurableItem resolve(SecurableType type)
    {
        return switch (type) {
            case SECURABLE_TYPE_METASTORE -> METASTORE_SECURABLE_ITEM;
            default -> throw new IllegalArgumentException("Unexpected component type " + type + " for securable " + type());
        };
    }

    @Override
    public void collect(SecurableCollector collector)
    {
        collector.collect(SECURABLE_TYPE_METASTORE, METASTORE_SECURABLE_ITEM);
    }
}
