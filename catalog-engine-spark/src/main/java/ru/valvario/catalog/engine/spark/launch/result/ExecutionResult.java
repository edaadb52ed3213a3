/*
 * Sealed base for launch outcomes; only SuccessResult and ErrorResult extend it, and each fixes
 * its type.
 */
package ru.valvario.catalog.engine.spark.launch.result;

public sealed abstract class ExecutionResult permits SuccessResult, ErrorResult {
    public final ExecutionResultType type;

    protected ExecutionResult(ExecutionResultType type) {
        this.type = type;
    }
}
