package ru.valvario.catalog.core.maintenance.dsl;

/**
 * Types of expression values. LONG values are Long, DOUBLE values Double, STRING values String and
 * BOOLEAN values Boolean. PREDICATE is the type of a lambda passed to a predicate parameter, whose
 * value is a PredicateEvaluator.
 */
public enum ExpressionType {
    LONG,
    DOUBLE,
    STRING,
    BOOLEAN,
    PREDICATE
}
