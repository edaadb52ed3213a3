/*
 * Iceberg table operations that also expose the last committed metadata.
 */
package ru.valvario.catalog.iceberg.table;

import org.apache.iceberg.TableMetadata;
import org.apache.iceberg.TableOperations;

public interface CatalogTableOperations
        extends TableOperations
{
    TableMetadata lastCommittedMetadata();
}
