package ru.valvario.catalog.core.maintenance.dsl;

import java.util.List;

/**
 * Implementation of a DSL function. It receives the evaluated arguments in declaration order; a
 * predicate argument arrives as a PredicateEvaluator.
 */
@FunctionalInterface
public interface ExpressionFunction {
    Object apply(List<Object> arguments);
}
