/*
 * Tag that tells success from failure; each ExecutionResult subclass sets it.
 */
package ru.valvario.catalog.engine.spark.launch.result;

public enum ExecutionResultType {
    SUCCESS,
    FAILURE
}
