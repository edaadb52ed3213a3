/*
 * Maps each authorization privilege to a dotted caption of the form resource.action, for example
 * "file-system.drop", and exposes that caption through caption(). A constant can also build a
 * CatalogAuthorizationException that pairs a principal name with its caption. That factory is
 * package-private, so only classes in this package can create the exception this way. The caption,
 * not the constant name, is what the exception carries.
 */
package ru.valvario.catalog.core.principal.authorization;

import ru.valvario.catalog.spi.exception.CatalogAuthorizationException;

/**
 * Constants are grouped by resource kind, and most kinds repeat the same action set: create,
 * alter, drop, change-owner, read-metadata and usage.
 */
public enum AuthorizationPrivilege {

    PRIVILEGE_PRINCIPAL_CREATE("principal.create"),

    PRIVILEGE_PRINCIPAL_UPDATE("principal.update"),

    PRIVILEGE_PRINCIPAL_DELETE("principal.delete"),

    PRIVILEGE_PRINCIPAL_LIST("principal.list"),

    PRIVILEGE_PRINCIPAL_GET("principal.get"),

    /**
     * Impersonation is listed with the other principal privileges and has no resource id of its
     * own.
     */
    PRIVILEGE_PRINCIPAL_IMPERSONATE("principal.impersonate"),

    PRIVILEGE_ROLE_GRANT("role.grant"),

    PRIVILEGE_ROLE_REVOKE("role.revoke"),

    PRIVILEGE_ACCESS_TOKEN_CREATE("access-token.create"),

    PRIVILEGE_ACCESS_TOKEN_DELETE("access-token.delete"),

    PRIVILEGE_ACCESS_TOKEN_LIST("access-token.list"),

    PRIVILEGE_FILE_SYSTEM_CREATE("file-system.create"),

    PRIVILEGE_FILE_SYSTEM_ALTER("file-system.alter"),

    PRIVILEGE_FILE_SYSTEM_DROP("file-system.drop"),

    /**
     * The caption uses "change-owner", while the matching Authorizer checks are named
     * GrantOwnership; only the caption string reaches the exception.
     */
    PRIVILEGE_FILE_SYSTEM_CHANGE_OWNER("file-system.change-owner"),

    PRIVILEGE_FILE_SYSTEM_READ_METADATA("file-system.read-metadata"),

    PRIVILEGE_FILE_SYSTEM_USAGE("file-system.usage"),

    PRIVILEGE_OBJECT_GROUP_CREATE("object-group.create"),

    PRIVILEGE_OBJECT_GROUP_ALTER("object-group.alter"),

    PRIVILEGE_OBJECT_GROUP_DROP("object-group.drop"),

    PRIVILEGE_OBJECT_GROUP_CHANGE_OWNER("object-group.change-owner"),

    PRIVILEGE_OBJECT_GROUP_READ_METADATA("object-group.read-metadata"),

    PRIVILEGE_OBJECT_GROUP_USAGE("object-group.usage"),

    PRIVILEGE_ICEBERG_CATALOG_CREATE("iceberg-catalog.create"),

    PRIVILEGE_ICEBERG_CATALOG_ALTER("iceberg-catalog.alter"),

    PRIVILEGE_ICEBERG_CATALOG_DROP("iceberg-catalog.drop"),

    PRIVILEGE_ICEBERG_CATALOG_CHANGE_OWNER("iceberg-catalog.change-owner"),

    PRIVILEGE_ICEBERG_CATALOG_READ_METADATA("iceberg-catalog.read-metadata"),

    PRIVILEGE_ICEBERG_CATALOG_USAGE("iceberg-catalog.usage"),

    PRIVILEGE_ICEBERG_NAMESPACE_CREATE("iceberg-namespace.create"),

    PRIVILEGE_ICEBERG_NAMESPACE_ALTER("iceberg-namespace.alter"),

    PRIVILEGE_ICEBERG_NAMESPACE_DROP("iceberg-namespace.drop"),

    PRIVILEGE_ICEBERG_NAMESPACE_CHANGE_OWNER("iceberg-namespace.change-owner"),

    PRIVILEGE_ICEBERG_NAMESPACE_READ_METADATA("iceberg-namespace.read-metadata"),

    PRIVILEGE_ICEBERG_NAMESPACE_USAGE("iceberg-namespace.usage"),

    PRIVILEGE_ICEBERG_OBJECT_CREATE("iceberg-object.create"),

    PRIVILEGE_ICEBERG_OBJECT_ALTER("iceberg-object.alter"),

    PRIVILEGE_ICEBERG_OBJECT_DROP("iceberg-object.drop"),

    PRIVILEGE_ICEBERG_OBJECT_CHANGE_OWNER("iceberg-object.change-owner"),

    /**
     * Iceberg objects have no usage privilege, unlike file systems, object groups, catalogs,
     * namespaces and compute engines.
     */
    PRIVILEGE_ICEBERG_OBJECT_READ_METADATA("iceberg-object.read-metadata"),

    PRIVILEGE_COMPUTE_ENGINE_CREATE("compute-engine.create"),

    PRIVILEGE_COMPUTE_ENGINE_ALTER("compute-engine.alter"),

    PRIVILEGE_COMPUTE_ENGINE_DROP("compute-engine.drop"),

    PRIVILEGE_COMPUTE_ENGINE_CHANGE_OWNER("compute-engine.change-owner"),

    PRIVILEGE_COMPUTE_ENGINE_READ_METADATA("compute-engine.read-metadata"),

    PRIVILEGE_COMPUTE_ENGINE_USAGE("compute-engine.usage"),

    /**
     * Operation captions have three segments, for example "compute-engine.operation.execute", so
     * code that splits captions on dots must not assume two parts.
     */
    PRIVILEGE_COMPUTE_ENGINE_OPERATION_EXECUTE("compute-engine.operation.execute"),

    PRIVILEGE_COMPUTE_ENGINE_OPERATION_CANCEL("compute-engine.operation.cancel"),

    PRIVILEGE_COMPUTE_ENGINE_OPERATION_READ_METADATA("compute-engine.operation.read-metadata"),

    /**
     * "management.read" is the only caption outside the per-resource groups; the semicolon ends
     * the constant list.
     */
    PRIVILEGE_MANAGEMENT_READ("management.read");

    /**
     * Set once in the constructor and never changed, so each constant's caption is fixed.
     */
    private final String caption;

    AuthorizationPrivilege(String caption) {
        this.caption = caption;
    }

    public String caption() {
        return caption;
    }

    /**
     * Returns the exception rather than throwing it, so the caller must throw it; the message data
     * is the principal name plus this caption.
     */
    CatalogAuthorizationException createAuthorizationException(String principalName) {
        return new CatalogAuthorizationException(principalName, caption);
    }

}
