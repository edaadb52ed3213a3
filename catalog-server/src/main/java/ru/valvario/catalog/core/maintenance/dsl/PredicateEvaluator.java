package ru.valvario.catalog.core.maintenance.dsl;

import java.util.Map;

/**
 * Functional interface for evaluating lambda predicates.
 *
 * <p>Takes variable bindings as a map and returns boolean result.
 */
@FunctionalInterface
public interface PredicateEvaluator {

    /**
     * Evaluate the predicate against the provided variables.
     *
     * @param variables map of variable names to their values
     * @return true if the predicate matches, false otherwise
     */
    boolean evaluate(Map<String, Object> variables);
}
