/*
 * Defines every catalog error code as a group plus a local number, folded into one int that can be
 * mapped back to its constant and shown as a caption. Each constant's constructor computes its
 * full code from its group. Once all constants exist, the static block indexes them by that code
 * and refuses duplicates. fromCode and fromCodeOrEmpty read that index, while getCodeCaption and
 * toString render a code for display.
 */
package ru.valvario.catalog.spi.exception;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public enum CatalogErrorCode {
    /**
     * GENERIC is group 1, so these take full codes 1001 to 1009; BAD_REQUEST, for example, is 1 *
     * 1000 + 3 = 1003.
     */
    GENERIC_ERROR(CatalogErrorCodeGroup.GENERIC, 1),
    INTERNAL_SERVER_ERROR(CatalogErrorCodeGroup.GENERIC, 2),
    BAD_REQUEST(CatalogErrorCodeGroup.GENERIC, 3),
    AUTHENTICATION_ERROR(CatalogErrorCodeGroup.GENERIC, 4),
    AUTHORIZATION_ERROR(CatalogErrorCodeGroup.GENERIC, 5),
    UNSUPPORTED_OPERATION(CatalogErrorCodeGroup.GENERIC, 6),
    UNPROCESSABLE_ENTITY(CatalogErrorCodeGroup.GENERIC, 7),
    CLIENT_ERROR(CatalogErrorCodeGroup.GENERIC, 8),
    SERVICE_UNAVAILABLE(CatalogErrorCodeGroup.GENERIC, 9),

    PRINCIPAL_DOESNT_EXIST(CatalogErrorCodeGroup.PRINCIPAL, 1),
    PRINCIPAL_ALREADY_EXISTS(CatalogErrorCodeGroup.PRINCIPAL, 2),
    ACCESS_TOKEN_DOESNT_EXIST(CatalogErrorCodeGroup.PRINCIPAL, 3),
    RECURSIVE_ROLE_GRANT(CatalogErrorCodeGroup.PRINCIPAL, 4),
    PRINCIPAL_IN_USE_EXCEPTION(CatalogErrorCodeGroup.PRINCIPAL, 5),

    FILE_SYSTEM_DOESNT_EXIST(CatalogErrorCodeGroup.FILE_SYSTEM, 1),
    FILE_SYSTEM_ALREADY_EXISTS(CatalogErrorCodeGroup.FILE_SYSTEM, 2),
    FILE_SYSTEM_IN_USE(CatalogErrorCodeGroup.FILE_SYSTEM, 3),
    FILE_SYSTEM_STOPPING(CatalogErrorCodeGroup.FILE_SYSTEM, 4),
    FILE_SYSTEM_CHECK_ERROR(CatalogErrorCodeGroup.FILE_SYSTEM, 5),

    ICEBERG_CATALOG_DOESNT_EXIST(CatalogErrorCodeGroup.ICEBERG_CATALOG, 1),
    ICEBERG_CATALOG_ALREADY_EXISTS(CatalogErrorCodeGroup.ICEBERG_CATALOG, 2),
    ICEBERG_CATALOG_IN_USE(CatalogErrorCodeGroup.ICEBERG_CATALOG, 3),
    ICEBERG_CATALOG_CHECK_ERROR(CatalogErrorCodeGroup.ICEBERG_CATALOG, 4),

    /**
     * The namespace group number is 101, so this constant's full code is 101 * 1000 + 1 = 101001.
     */
    ICEBERG_NAMESPACE_DOESNT_EXIST(CatalogErrorCodeGroup.ICEBERG_NAMESPACE, 1),
    ICEBERG_NAMESPACE_ALREADY_EXISTS(CatalogErrorCodeGroup.ICEBERG_NAMESPACE, 2),
    ICEBERG_NAMESPACE_NOT_EMPTY(CatalogErrorCodeGroup.ICEBERG_NAMESPACE, 3),

    OBJECT_GROUP_DOESNT_EXIST(CatalogErrorCodeGroup.OBJECT_GROUP, 1),
    OBJECT_GROUP_ALREADY_EXISTS(CatalogErrorCodeGroup.OBJECT_GROUP, 2),
    OBJECT_GROUP_IN_USE(CatalogErrorCodeGroup.OBJECT_GROUP, 3),
    OBJECT_GROUP_ITEM_DOESNT_EXIST(CatalogErrorCodeGroup.OBJECT_GROUP, 4),
    OBJECT_GROUP_ITEM_ALREADY_EXISTS(CatalogErrorCodeGroup.OBJECT_GROUP, 5),

    ICEBERG_OBJECT_DOESNT_EXIST(CatalogErrorCodeGroup.ICEBERG_OBJECT, 1),
    ICEBERG_OBJECT_ALREADY_EXISTS(CatalogErrorCodeGroup.ICEBERG_OBJECT, 2),
    ICEBERG_OBJECT_COMMIT_FAILED(CatalogErrorCodeGroup.ICEBERG_OBJECT, 3),

    MAINTENANCE_OPERATION_DOESNT_EXIST(CatalogErrorCodeGroup.MAINTENANCE_OPERATION, 1),

    MAINTENANCE_JOB_DOESNT_EXIST(CatalogErrorCodeGroup.MAINTENANCE_JOB, 1),
    MAINTENANCE_JOB_ALREADY_EXIST(CatalogErrorCodeGroup.MAINTENANCE_JOB, 2),

    COMPUTE_ENGINE_DOESNT_EXIST(CatalogErrorCodeGroup.COMPUTE_ENGINE, 1),
    COMPUTE_ENGINE_ALREADY_EXISTS(CatalogErrorCodeGroup.COMPUTE_ENGINE, 2),
    COMPUTE_ENGINE_STOPPING(CatalogErrorCodeGroup.COMPUTE_ENGINE, 3),
    COMPUTE_ENGINE_CHECK_ERROR(CatalogErrorCodeGroup.COMPUTE_ENGINE, 4),

    SECURITY_PROVIDER_DOESNT_EXIST(CatalogErrorCodeGroup.SECURITY_PROVIDER, 1),
    SECURITY_PROVIDER_ALREADY_EXISTS(CatalogErrorCodeGroup.SECURITY_PROVIDER, 2),
    SECURITY_PROVIDER_IN_USE(CatalogErrorCodeGroup.SECURITY_PROVIDER, 3),
    SECURITY_PROVIDER_STOPPING(CatalogErrorCodeGroup.SECURITY_PROVIDER, 4),
    SECURITY_PROVIDER_CHECK_ERROR(CatalogErrorCodeGroup.SECURITY_PROVIDER, 5)
    ;

    /**
     * Keyed by the full code from the constructor, not the local number, so equal local numbers in
     * different groups do not clash.
     */
    private static final Map<Integer, CatalogErrorCode> CODE_MAP = new HashMap<>();

    static {
        // Runs after every constant is built, so values() holds them all with their codes set. A
        // local number of 1000 or more can collide across groups: GENERIC with 1001 gives 2001,
        // the same as PRINCIPAL_DOESNT_EXIST. In that case put returns the earlier constant and
        // class initialization fails.
        for (var errorCode : values()) {
            var previousErrorCode = CODE_MAP.put(errorCode.code, errorCode);
            if (previousErrorCode != null) {
                throw new IllegalStateException(
                        "Conflicting error codes: " + errorCode + ", " + previousErrorCode);
            }
        }
    }

    private final CatalogErrorCodeGroup group;
    private final int code;

    CatalogErrorCode(CatalogErrorCodeGroup group, int code) {
        this.group = group;
        // Multiplying by 1000 keeps the group in the thousands digits and above only while the
        // local number stays below 1000.
        this.code = group.getCode() * 1_000 + code;
    }

    /**
     * Throws IllegalArgumentException for a code with no constant, such as 1000 or 3.
     */
    public static CatalogErrorCode fromCode(int code) {
        var res = fromCodeOrEmpty(code);
        if (res.isEmpty()) {
            throw new IllegalArgumentException("Unknown error code: " + code);
        }

        return res.get();
    }

    /**
     * Lookup takes the full code, so a bare local number like 3 finds nothing, since GENERIC's 3
     * is stored as 1003.
     */
    public static Optional<CatalogErrorCode> fromCodeOrEmpty(int code) {
        return Optional.ofNullable(CODE_MAP.get(code));
    }

    public CatalogErrorCodeGroup getGroup() {
        return group;
    }

    public int getCode() {
        return code;
    }

    /**
     * Pads the full code to eight digits: 1003 gives "CCE-00001003" and 101001 gives
     * "CCE-00101001".
     */
    public String getCodeCaption() {
        return String.format("CCE-%08d", code);
    }

    /**
     * String concatenation and logging of a constant show this caption rather than the constant
     * name, and that includes the conflict message in the static block.
     */
    @Override
    public String toString() {
        return getCodeCaption();
    }
}
