/*
 * Describes the three object kinds that the object authorization methods handle: table, view and
 * materialized view. Each constant fixes its physical Iceberg type, its securable type and the
 * privileged actions for create, alter, drop, describe (stored as usage) and modify.
 * fromSecurableType finds a constant from a securable type, and the accessor for an operation then
 * yields the action to check. Only the modify action is optional, and modifyAction throws for a
 * kind that has none.
 */
package ru.valvario.catalog.core.security.authorization;

import java.util.Optional;

import ru.valvario.catalog.core.security.authorization.securable.SecurableType;
import ru.valvario.catalog.iceberg.table.IcebergTableType;
import ru.valvario.catalog.spi.exception.CatalogInternalServerErrorException;

import static ru.valvario.catalog.core.security.authorization.CatalogPrivilegedAction.ACTION_MATERIALIZED_VIEW_ALTER;
import static ru.valvario.catalog.core.security.authorization.CatalogPrivilegedAction.ACTION_MATERIALIZED_VIEW_CREATE;
import static ru.valvario.catalog.core.security.authorization.CatalogPrivilegedAction.ACTION_MATERIALIZED_VIEW_DESCRIBE;
import static ru.valvario.catalog.core.security.authorization.CatalogPrivilegedAction.ACTION_MATERIALIZED_VIEW_DROP;
import static ru.valvario.catalog.core.security.authorization.CatalogPrivilegedAction.ACTION_MATERIALIZED_VIEW_MODIFY;
import static ru.valvario.catalog.core.security.authorization.CatalogPrivilegedAction.ACTION_TABLE_ALTER;
import static ru.valvario.catalog.core.security.authorization.CatalogPrivilegedAction.ACTION_TABLE_CREATE;
import static ru.valvario.catalog.core.security.authorization.CatalogPrivilegedAction.ACTION_TABLE_DESCRIBE;
import static ru.valvario.catalog.core.security.authorization.CatalogPrivilegedAction.ACTION_TABLE_DROP;
import static ru.valvario.catalog.core.security.authorization.CatalogPrivilegedAction.ACTION_TABLE_MODIFY;
import static ru.valvario.catalog.core.security.authorization.CatalogPrivilegedAction.ACTION_VIEW_ALTER;
import static ru.valvario.catalog.core.security.authorization.CatalogPrivilegedAction.ACTION_VIEW_CREATE;
import static ru.valvario.catalog.core.security.authorization.CatalogPrivilegedAction.ACTION_VIEW_DESCRIBE;
import static ru.valvario.catalog.core.security.authorization.CatalogPrivilegedAction.ACTION_VIEW_DROP;

/**
 * Constants are matched to securable types by fromSecurableType, so adding a kind needs a new case
 * there too.
 */
public enum AuthorizerObjectType
{
    /**
     * Table supplies all five actions, including modify.
     */
    TABLE(
            IcebergTableType.TABLE,
            SecurableType.SECURABLE_TYPE_TABLE,
            ACTION_TABLE_CREATE,
            ACTION_TABLE_ALTER,
            ACTION_TABLE_DROP,
            ACTION_TABLE_DESCRIBE,
            Optional.of(ACTION_TABLE_MODIFY)),
    /**
     * View passes Optional.empty() for modify, so VIEW.modifyAction() throws a server error
     * instead of returning an action.
     */
    VIEW(
            IcebergTableType.VIEW,
            SecurableType.SECURABLE_TYPE_VIEW,
            ACTION_VIEW_CREATE,
            ACTION_VIEW_ALTER,
            ACTION_VIEW_DROP,
            ACTION_VIEW_DESCRIBE,
            Optional.empty()),
    /**
     * Shares IcebergTableType.TABLE with TABLE, so physicalType cannot tell the two apart;
     * securableType and the actions can.
     */
    MATERIALIZED_VIEW(
            IcebergTableType.TABLE,
            SecurableType.SECURABLE_TYPE_MATERIALIZED_VIEW,
            ACTION_MATERIALIZED_VIEW_CREATE,
            ACTION_MATERIALIZED_VIEW_ALTER,
            ACTION_MATERIALIZED_VIEW_DROP,
            ACTION_MATERIALIZED_VIEW_DESCRIBE,
            Optional.of(ACTION_MATERIALIZED_VIEW_MODIFY));

    private final IcebergTableType physicalType;
    private final SecurableType securableType;
    private final CatalogPrivilegedAction createAction;
    private final CatalogPrivilegedAction alterAction;
    private final CatalogPrivilegedAction dropAction;
    /**
     * Holds the describe action in all three constants.
     */
    private final CatalogPrivilegedAction usageAction;
    /**
     * Empty where a kind has no data modification; it is read only through modifyAction(), which
     * unwraps the action or throws.
     */
    private final Optional<CatalogPrivilegedAction> modifyAction;

    /**
     * Every action but modify is passed bare; modify alone is wrapped in Optional so a kind can
     * leave it out.
     */
    AuthorizerObjectType(
            IcebergTableType physicalType,
            SecurableType securableType,
            CatalogPrivilegedAction createAction,
            CatalogPrivilegedAction alterAction,
            CatalogPrivilegedAction dropAction,
            CatalogPrivilegedAction usageAction,
            Optional<CatalogPrivilegedAction> modifyAction)
    {
        this.physicalType = physicalType;
        this.securableType = securableType;
        this.createAction = createAction;
        this.alterAction = alterAction;
        this.dropAction = dropAction;
        this.usageAction = usageAction;
        this.modifyAction = modifyAction;
    }

    public IcebergTableType physicalType()
    {
        return physicalType;
    }

    public SecurableType securableType()
    {
        return securableType;
    }

    public CatalogPrivilegedAction createAction()
    {
        return createAction;
    }

    public CatalogPrivilegedAction alterAction()
    {
        return alterAction;
    }

    public CatalogPrivilegedAction dropAction()
    {
        return dropAction;
    }

    public CatalogPrivilegedAction usageAction()
    {
        return usageAction;
    }

    /**
     * For VIEW this throws CatalogInternalServerErrorException with the message "Data modification
     * operations are not supported for VIEW", taken from the enum's toString.
     */
    public CatalogPrivilegedAction modifyAction()
    {
        return modifyAction.orElseThrow(() -> new CatalogInternalServerErrorException(
                "Data modification operations are not supported for " + this));
    }

    /**
     * Inverse of securableType for the three object securable types; each maps back to the
     * constant that holds it.
     */
    public static AuthorizerObjectType fromSecurableType(SecurableType securableType)
    {
        // A null securableType makes the switch throw NullPointerException before any case is
        // tried.
        return switch (securableType) {
            case SECURABLE_TYPE_TABLE -> TABLE;
            case SECURABLE_TYPE_VIEW -> VIEW;
            case SECURABLE_TYPE_MATERIALIZED_VIEW -> MATERIALIZED_VIEW;
            // Any other securable type ends in a server error rather than a client bad-request
            // error.
            default -> throw new CatalogInternalServerErrorException(
                    "Unexpected securable type for object operation authorization: " + securableType);
        };
    }
}
