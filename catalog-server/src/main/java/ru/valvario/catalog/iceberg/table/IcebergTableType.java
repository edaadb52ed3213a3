package ru.valvario.catalog.iceberg.table;

import ru.valvario.catalog.spi.exception.CatalogInternalServerErrorException;

/**
 * Physical kind of a stored Iceberg object. The identifier is the value kept in the store's
 * table_type column: 0 for tables (materialized views included, told apart by the mv flag) and 1
 * for views. The declaration order is the lookup order when a name is resolved across types.
 */
public enum IcebergTableType
{
    TABLE(0),
    VIEW(1);

    private final int identifier;

    IcebergTableType(int identifier)
    {
        this.identifier = identifier;
    }

    public int identifier()
    {
        return identifier;
    }

    /**
     * An unknown stored value means the store holds a row this code cannot interpret, so it is an
     * internal error rather than a bad request.
     */
    public static IcebergTableType resolve(int identifier)
    {
        for (IcebergTableType type : values()) {
            if (type.identifier == identifier) {
                return type;
            }
        }
        throw new CatalogInternalServerErrorException("Unknown Iceberg table type: " + identifier);
    }
}
