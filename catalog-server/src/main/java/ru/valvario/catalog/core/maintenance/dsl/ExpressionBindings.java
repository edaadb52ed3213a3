package ru.valvario.catalog.core.maintenance.dsl;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import static java.util.Objects.requireNonNull;

/**
 * Values for one evaluation: variable providers, asked in the order they were added until one
 * gives a non-null value, and function implementations bound for this evaluation only.
 */
public final class ExpressionBindings {
    private final List<Function<String, Object>> variableProviders;
    private final Map<String, ExpressionFunction> functions;

    private ExpressionBindings(List<Function<String, Object>> variableProviders, Map<String, ExpressionFunction> functions) {
        this.variableProviders = variableProviders;
        this.functions = functions;
    }

    public static Builder builder() {
        return new Builder();
    }

    Object variable(String name) {
        for (var provider : variableProviders) {
            var value = provider.apply(name);
            if (value != null) {
                return value;
            }
        }
        throw new IllegalArgumentException(String.format("Variable '%s' is not bound", name));
    }

    Optional<ExpressionFunction> function(String name) {
        return Optional.ofNullable(functions.get(name));
    }

    public static final class Builder {
        private final ImmutableList.Builder<Function<String, Object>> variableProviders = ImmutableList.builder();
        private final ImmutableMap.Builder<String, ExpressionFunction> functions = ImmutableMap.builder();

        private Builder() {
        }

        public Builder addVariableProvider(Function<String, Object> variableProvider) {
            variableProviders.add(requireNonNull(variableProvider, "variableProvider is null"));
            return this;
        }

        /**
         * Binds the implementation of a function for this evaluation. It takes precedence over an
         * implementation given in the function's definition.
         */
        public Builder bindFunction(String name, ExpressionFunction function) {
            functions.put(requireNonNull(name, "name is null"), requireNonNull(function, "function is null"));
            return this;
        }

        public ExpressionBindings build() {
            return new ExpressionBindings(variableProviders.build(), functions.buildOrThrow());
        }
    }
}
