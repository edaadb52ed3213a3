package ru.valvario.catalog.spi.computeengine;

/**
 * Kinds of Iceberg objects that a compute engine operation can run on.
 */
public enum CatalogComputeEngineOperationObjectType {
    ICEBERG_TABLE,
    ICEBERG_VALVARIO_MATERIALIZED_VIEW
}
