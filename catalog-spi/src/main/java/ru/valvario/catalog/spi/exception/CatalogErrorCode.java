/*
 * Gives each catalog error a number made from its group and a local code, and a printable caption.
 * The constructor computes the combined number, and the static block then indexes every constant
 * by that number while the class initializes. Lookups by number go through fromCodeOrEmpty, which
 * fromCode wraps to throw instead of returning empty. toString returns the caption, so any string
 * form of a constant shows the "CCE-" text and not the constant name.
 */
package ru.valvario.catalog.spi.exception;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Error codes exposed as numbers and "CCE-" captions. Each number is the group code times 1000
 * plus the local code given here.
 */
public enum CatalogErrorCode {

    /**
     * Local codes restart at 1 in each group. Only the combined number must be unique, so the same
     * local code may appear in different groups.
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
    ROLE_DOESNT_EXIST(CatalogErrorCodeGroup.PRINCIPAL, 6),
    ROLE_ALREADY_GRANTED(CatalogErrorCodeGroup.PRINCIPAL, 7),
    ROLE_NOT_GRANTED(CatalogErrorCodeGroup.PRINCIPAL, 8),

    FILE_SYSTEM_DOESNT_EXIST(CatalogErrorCodeGroup.FILE_SYSTEM, 1),
    FILE_SYSTEM_ALREADY_EXISTS(CatalogErrorCodeGroup.FILE_SYSTEM, 2),
    FILE_SYSTEM_IN_USE(CatalogErrorCodeGroup.FILE_SYSTEM, 3),
    FILE_SYSTEM_STOPPING(CatalogErrorCodeGroup.FILE_SYSTEM, 4),
    FILE_SYSTEM_CHECK_ERROR(CatalogErrorCodeGroup.FILE_SYSTEM, 5),

    ICEBERG_CATALOG_DOESNT_EXIST(CatalogErrorCodeGroup.ICEBERG_CATALOG, 1),
    ICEBERG_CATALOG_ALREADY_EXISTS(CatalogErrorCodeGroup.ICEBERG_CATALOG, 2),
    ICEBERG_CATALOG_IN_USE(CatalogErrorCodeGroup.ICEBERG_CATALOG, 3),
    ICEBERG_CATALOG_CHECK_ERROR(CatalogErrorCodeGroup.ICEBERG_CATALOG, 4),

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
    SECURITY_PROVIDER_CHECK_ERROR(CatalogErrorCodeGroup.SECURITY_PROVIDER, 5),

    EVENT_LISTENER_DOESNT_EXIST(CatalogErrorCodeGroup.EVENT_LISTENER, 1),
    EVENT_LISTENER_ALREADY_EXISTS(CatalogErrorCodeGroup.EVENT_LISTENER, 2),

    MAINTENANCE_POLICY_DOESNT_EXIST(CatalogErrorCodeGroup.MAINTENANCE_POLICY, 1),
    MAINTENANCE_POLICY_ALREADY_EXIST(CatalogErrorCodeGroup.MAINTENANCE_POLICY, 2),
    MAINTENANCE_POLICY_RULE_DOESNT_EXIST(CatalogErrorCodeGroup.MAINTENANCE_POLICY, 3),
    MAINTENANCE_POLICY_EVALUATION_LOG_ITEM_DOESNT_EXIST(CatalogErrorCodeGroup.MAINTENANCE_POLICY, 4),
    /**
     * The lone semicolon ends the constant list so fields and methods can follow. New constants go
     * above it, and their declaration order is the order values() uses to fill the map.
     */
    ;

    /**
     * Maps a numeric code to its constant. It is filled once during class initialization and only
     * read afterwards.
     */
    private static final Map<Integer, CatalogErrorCode> CODE_MAP;

    static {
        CODE_MAP = new HashMap<>();
        // A duplicate number aborts class initialization, so every later use of this enum fails.
        // Local codes must stay unique within a group and below 1000: GENERIC with 1000 would
        // equal PRINCIPAL with 0, both giving 2000.
        for (CatalogErrorCode code : values()) {
            // HashMap.put returns the value previously stored under the key, so a non-null result
            // means two constants produce the same combined number.
            CatalogErrorCode previousCode = CODE_MAP.put(code.code, code);
            if (previousCode != null) {
                // Both constants concatenate through toString, so the message holds their
                // captions, not their names.
                throw new IllegalStateException("Conflicting error codes: " + code + ", " + previousCode);
            }
        }
    }

    private final CatalogErrorCodeGroup group;
    /**
     * Holds the combined number, not the local code passed to the constructor. The local code is
     * not stored separately, but code % 1000 gives it back while local codes stay below 1000.
     */
    private final int code;

    CatalogErrorCode(CatalogErrorCodeGroup group, int code) {
        this.group = group;
        // Example: ICEBERG_NAMESPACE (101) with local code 3 gives 101003.
        this.code = group.getCode() * 1000 + code;
    }

    /**
     * Throws IllegalArgumentException for a number with no constant. Use fromCodeOrEmpty to get an
     * empty Optional instead.
     */
    public static CatalogErrorCode fromCode(int code) {
        // Shares the single map lookup with fromCodeOrEmpty. For example, fromCode(5000) throws,
        // because every local code here is between 1 and 9, so no combined number ends in 000.
        Optional<CatalogErrorCode> res = fromCodeOrEmpty(code);
        if (res.isEmpty()) {
            throw new IllegalArgumentException("Unknown error code: " + code);
        }
        return res.get();
    }

    public static Optional<CatalogErrorCode> fromCodeOrEmpty(int code) {
        // A missing key makes get return null, which ofNullable turns into an empty Optional.
        // Class initialization fills the map before any caller can reach it, so lookups from
        // several threads see the complete map.
        return Optional.ofNullable(CODE_MAP.get(code));
    }

    public CatalogErrorCodeGroup getGroup() {
        return group;
    }

    /**
     * This is the value fromCode and fromCodeOrEmpty take, so fromCode(c.getCode()) returns c for
     * every constant.
     */
    public int getCode() {
        return code;
    }

    /**
     * The caption is derived from the combined number alone, so two constants with equal numbers
     * would also share a caption.
     */
    public String getCodeCaption() {
        // Zero-padded to eight digits, so 101003 becomes "CCE-00101003" and 1001 becomes
        // "CCE-00001001".
        return String.format("CCE-%08d", code);
    }

    @Override
    public String toString() {
        // String concatenation and logging therefore print the caption; name() still returns the
        // declared constant name.
        return getCodeCaption();
    }
}
