/*
 * Holds shared constants for two maintenance operations: their names, the parameter keys
 * older-than and retain-last with integer defaults, three result keys, and two configuration keys
 * in the maintenance.engine.spark namespace.
 */
package ru.valvario.catalog.spi.maintenance;

public class CatalogMaintenanceConstants {

    public static final String REMOVE_ORPHAN_FILES = "remove-orphan-files";

    public static final int REMOVE_ORPHAN_FILES_DEFAULT_OLDER_THAN = 3;

    public static final String EXPIRE_SNAPSHOTS = "expire-snapshots";

    public static final int EXPIRE_SNAPSHOTS_DEFAULT_OLDER_THAN = 5;

    public static final int EXPIRE_SNAPSHOTS_DEFAULT_RETAIL_LAST = 1;

    public static final String PARAM_OLDER_THAN = "older-than";

    public static final String PARAM_RETAIN_LAST = "retain-last";

    public static final String RESULT_PROCESSED_OBJECTS = "system.processed-objects";

    public static final String RESULT_EXPIRED_SNAPSHOTS = "expired-snapshots";

    public static final String RESULT_DELETED_FILES = "deleted-files";

    public static final String MAINTENANCE_ENGINE_SPARK_IMAGE = "maintenance.engine.spark.image";

    public static final String MAINTENANCE_ENGINE_SPARK_HOME = "maintenance.engine.spark.home";

    /**
     * The private constructor means the class is never instantiated and serves only as a holder of
     * static constants.
     */
    private CatalogMaintenanceConstants() {
    }
}
