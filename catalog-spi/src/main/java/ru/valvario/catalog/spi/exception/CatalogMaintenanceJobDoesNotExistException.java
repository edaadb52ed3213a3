package ru.valvario.catalog.spi.exception;

import java.util.Map;

/**
 * Indicates that maintenance job with a specified name does not exist.
 * <p>
 * Order of detail properties
 * <ol>
 *     <li>Job name ({@link #PROPERTY_JOB_NAME})</li>
 * </ol>
 */
public class CatalogMaintenanceJobDoesNotExistException extends CatalogException {

    public static final String PROPERTY_JOB_NAME = "job-name";

    public CatalogMaintenanceJobDoesNotExistException(String jobName) {
        // Map.of throws NullPointerException for a null jobName, so this constructor never
        // produces a null detail value.
        this(String.format("Maintenance job \"%s\" does not exist", jobName), Map.of(PROPERTY_JOB_NAME, jobName));
    }

    public CatalogMaintenanceJobDoesNotExistException(String message, Map<String, String> details) {
        super(CatalogErrorCode.MAINTENANCE_JOB_DOESNT_EXIST, message, details);
    }
}
