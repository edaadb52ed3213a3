/*
 * Successful launch outcome holding named numeric metrics; Map.copyOf stores an unmodifiable copy
 * and throws NullPointerException on null keys or values.
 */
package ru.valvario.catalog.engine.spark.launch.result;

import java.util.Map;

public final class SuccessResult extends ExecutionResult {
    public final Map<String, Number> data;

    public SuccessResult(Map<String, Number> data) {
        super(ExecutionResultType.SUCCESS);
        this.data = Map.copyOf(data);
    }
}
