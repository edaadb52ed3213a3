package ru.valvario.catalog.core.maintenance.dsl;

/**
 * Argument that receives its type inferred from the function call site.
 */
public record InferredTypeArgumentDefinition(
        String name
) implements FunctionParameterDefinition {}
