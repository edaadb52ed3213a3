package ru.valvario.catalog.core.maintenance.dsl;

import java.util.List;

/**
 * Predicate/lambda argument that binds to a set of fields.
 *
 * @param name   the parameter name bound in the lambda
 * @param fields list of fields that can be accessed through this parameter
 */
public record PredicateArgumentDefinition(
        String name,
        List<VariableDefinition> fields
) implements FunctionParameterDefinition {}
