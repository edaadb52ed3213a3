package ru.valvario.catalog.core.maintenance.dsl;

/**
 * Receives the values read while a compiled expression is evaluated, in evaluation order. Fields
 * of a predicate lambda's parameter and function calls inside a predicate body are not reported.
 */
public interface ExpressionEvaluationTraceListener {
    /**
     * Called each time a top-level variable is read, also inside a predicate body.
     */
    void onVariableEvaluated(ExpressionNode.Variable variable, Object result);

    /**
     * Called each time a function outside a predicate lambda returns.
     */
    void onFunctionEvaluated(ExpressionNode.FunctionCall functionCall, Object result);
}
