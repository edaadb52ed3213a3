/*
 * Failure outcome of a launch: it carries a message and its type is always FAILURE.
 */
package ru.valvario.catalog.engine.spark.launch.result;

public final class ErrorResult extends ExecutionResult {

    public final String message;

    public ErrorResult(String message) {
        super(ExecutionResultType.FAILURE);
        this.message = message;
    }
}
