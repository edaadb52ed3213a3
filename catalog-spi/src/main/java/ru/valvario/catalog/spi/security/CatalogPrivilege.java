/*
 * Lists the privileges, grouped by resource, each paired with a dotted caption of the form
 * resource.action, such as role.grant or iceberg-table.register.
 */
package ru.valvario.catalog.spi.security;

public enum CatalogPrivilege {

    PRINCIPAL_CREATE("principal.create"),
    PRINCIPAL_UPDATE("principal.update"),
    PRINCIPAL_DELETE("principal.delete"),
    PRINCIPAL_LIST("principal.list"),
    PRINCIPAL_GET("principal.get"),
    PRINCIPAL_IMPERSONATE("principal.impersonate"),

    ROLE_GRANT("role.grant"),
    ROLE_REVOKE("role.revoke"),

    ACCESS_TOKEN_CREATE("access-token.create"),
    ACCESS_TOKEN_DELETE("access-token.delete"),
    ACCESS_TOKEN_LIST("access-token.list"),

    FILE_SYSTEM_CREATE("file-system.create"),
    FILE_SYSTEM_UPDATE("file-system.update"),
    FILE_SYSTEM_DELETE("file-system.delete"),
    FILE_SYSTEM_CHECK("file-system.check"),
    FILE_SYSTEM_LIST("file-system.list"),
    FILE_SYSTEM_GET("file-system.get"),

    ICEBERG_CATALOG_CREATE("iceberg-catalog.create"),
    ICEBERG_CATALOG_UPDATE("iceberg-catalog.update"),
    ICEBERG_CATALOG_DELETE("iceberg-catalog.delete"),
    ICEBERG_CATALOG_LIST("iceberg-catalog.list"),
    ICEBERG_CATALOG_GET("iceberg-catalog.get"),

    ICEBERG_NAMESPACE_CREATE("iceberg-namespace.create"),
    ICEBERG_NAMESPACE_UPDATE("iceberg-namespace.update"),
    ICEBERG_NAMESPACE_DELETE("iceberg-namespace.delete"),
    ICEBERG_NAMESPACE_LIST("iceberg-namespace.list"),
    ICEBERG_NAMESPACE_GET("iceberg-namespace.get"),

    ICEBERG_TABLE_CREATE("iceberg-table.create"),
    ICEBERG_TABLE_REGISTER("iceberg-table.register"),
    ICEBERG_TABLE_UPDATE("iceberg-table.update"),
    ICEBERG_TABLE_DELETE("iceberg-table.delete"),
    ICEBERG_TABLE_LIST("iceberg-table.list"),
    ICEBERG_TABLE_GET("iceberg-table.get"),

    /**
     * values() returns the constants in declaration order, so inserting a constant shifts the
     * ordinal of every later one.
     */
    MANAGEMENT_READ("management.read");

    /**
     * Each caption here is distinct, but the enum does not enforce that. valueOf looks up by
     * constant name: valueOf("ROLE_GRANT") returns ROLE_GRANT, while valueOf("role.grant") throws
     * IllegalArgumentException.
     */
    private final String caption;

    CatalogPrivilege(String caption) {
        this.caption = caption;
    }

    public String getCaption() {
        return caption;
    }
}
