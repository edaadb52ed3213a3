/*
 * Shared operation names used both when listing supported operations and when choosing an
 * operation factory.
 */
package ru.valvario.catalog.engine.spark;

public class SparkMaintenanceConstants {

    public static final String REWRITE_DATA_FILES = "rewrite-data-files";
    public static final String REWRITE_MANIFESTS = "rewrite-manifests";
    public static final String REWRITE_POSITION_DELETE_FILES = "rewrite-position-delete-files";

    private SparkMaintenanceConstants() {
    }
}
