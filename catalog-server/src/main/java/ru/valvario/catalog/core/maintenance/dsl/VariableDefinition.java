package ru.valvario.catalog.core.maintenance.dsl;

/**
 * Definition of a predicate variable with its declared type.
 *
 * @param name the variable name
 * @param type the expression type
 */
public record VariableDefinition(
        String name,
        ExpressionType type
) {
}
