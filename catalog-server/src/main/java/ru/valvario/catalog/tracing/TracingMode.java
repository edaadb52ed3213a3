/*
 * Lists the tracing switches: one per traced area, plus ALL for every area.
 */
package ru.valvario.catalog.tracing;

public enum TracingMode {
    ALL,
    HTTP,
    API,
    STORE,
    FILE_SYSTEM;
}
