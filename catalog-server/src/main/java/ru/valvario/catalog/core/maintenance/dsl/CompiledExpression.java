/*
 * Evaluates a type-checked boolean condition tree against per-call bindings and reports what it
 * reads. The constructor walks the tree once to record the names of called functions, top-level
 * variables and lambda-parameter fields, so callers can test dependencies without walking it
 * again. Each call to evaluate builds a fresh Evaluator visitor. The visitor resolves variables
 * through ExpressionBindings and functions through the bindings first and the definitions second,
 * and reports top-level variable reads and function results to the trace listener. Predicate nodes
 * become PredicateEvaluator lambdas that evaluate their body with a nested Evaluator holding the
 * tested item's fields.
 */
package ru.valvario.catalog.core.maintenance.dsl;

import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.function.UnaryOperator;

import static java.util.Objects.requireNonNull;

/**
 * A type-checked BOOLEAN condition together with its source text. It is immutable and can be
 * evaluated on several threads at once; each evaluation keeps its state in its own evaluator.
 */
public final class CompiledExpression {
    private final String source;
    private final ExpressionNode expression;
    /**
     * Function definitions whose implementations serve as the fallback when an evaluation binds no
     * function of that name; the map is stored as given, not copied here.
     */
    private final Map<String, FunctionDefinition> functions;
    /**
     * This set and the two below are computed once in the constructor from the tree and never
     * change.
     */
    private final Set<String> usedFunctions;
    private final Set<String> usedVariables;
    private final Set<String> usedPredicateParameterFields;

    CompiledExpression(String source, ExpressionNode expression, Map<String, FunctionDefinition> functions) {
        this.source = requireNonNull(source, "source is null");
        this.expression = requireNonNull(expression, "expression is null");
        this.functions = requireNonNull(functions, "functions is null");

        var functionNames = ImmutableSet.<String>builder();
        var variableNames = ImmutableSet.<String>builder();
        var fieldNames = ImmutableSet.<String>builder();
        // One recursive pass fills all three builders; ImmutableSet builders drop duplicates, so a
        // name used several times appears once.
        collectNames(expression, functionNames, variableNames, fieldNames);
        this.usedFunctions = functionNames.build();
        this.usedVariables = variableNames.build();
        this.usedPredicateParameterFields = fieldNames.build();
    }

    public String source() {
        return source;
    }

    /**
     * Returns a copy with the same source whose tree is rewritten by the given transformer.
     */
    public CompiledExpression transform(UnaryOperator<ExpressionNode> transformer) {
        // The rewritten tree goes back through the constructor, so the used-name sets are
        // recomputed for it, and a transformer returning null fails there with a
        // NullPointerException.
        return new CompiledExpression(source, transformer.apply(expression), functions);
    }

    /**
     * Names of the functions called anywhere in the expression, including predicate bodies.
     */
    public Set<String> usedFunctions() {
        return usedFunctions;
    }

    /**
     * Whether the expression reads any of the given top-level variables.
     */
    public boolean usesAnyVariable(Set<String> variableNames) {
        // An empty argument set always gives false.
        return !Collections.disjoint(usedVariables, variableNames);
    }

    /**
     * Whether any predicate body reads any of the given fields of its lambda parameter.
     */
    public boolean usesAnyPredicateParameterField(Set<String> fieldNames) {
        return !Collections.disjoint(usedPredicateParameterFields, fieldNames);
    }

    /**
     * Evaluates the condition. Logical terms are evaluated in tree order and stop at the first
     * term that decides the result. LONG arithmetic throws ArithmeticException on overflow.
     */
    public boolean evaluate(ExpressionBindings bindings, ExpressionEvaluationTraceListener traceListener) {
        requireNonNull(bindings, "bindings is null");
        requireNonNull(traceListener, "traceListener is null");
        // The Boolean cast relies on the tree having type BOOLEAN; the empty field map makes any
        // parameter-field read outside a predicate body fail.
        return (Boolean) expression.accept(new Evaluator(functions, bindings, traceListener, Map.of()));
    }

    private static void collectNames(
            ExpressionNode node,
            ImmutableSet.Builder<String> functionNames,
            ImmutableSet.Builder<String> variableNames,
            ImmutableSet.Builder<String> fieldNames
    ) {
        // With no default branch this pattern switch compiles only while it covers every
        // ExpressionNode subtype, so a new node type must be added here.
        switch (node) {
            case ExpressionNode.Literal _ -> {
            }
            case ExpressionNode.Variable variable -> {
                // Parameter fields and top-level variables go to separate sets, so the same name
                // can appear in both.
                if (variable.predicateParameterField()) {
                    fieldNames.add(variable.name());
                } else {
                    variableNames.add(variable.name());
                }
            }
            case ExpressionNode.FunctionCall functionCall -> {
                functionNames.add(functionCall.name());
                functionCall.arguments().forEach(argument -> collectNames(argument, functionNames, variableNames, fieldNames));
            }
            case ExpressionNode.UnaryExpression unaryExpression ->
                    collectNames(unaryExpression.operand(), functionNames, variableNames, fieldNames);
            case ExpressionNode.BinaryExpression binaryExpression -> {
                collectNames(binaryExpression.left(), functionNames, variableNames, fieldNames);
                collectNames(binaryExpression.right(), functionNames, variableNames, fieldNames);
            }
            case ExpressionNode.LogicalExpression logicalExpression ->
                    logicalExpression.terms().forEach(term -> collectNames(term, functionNames, variableNames, fieldNames));
            // Descending into predicate bodies is what makes usedFunctions include calls made
            // inside them.
            case ExpressionNode.PredicateExpression predicateExpression ->
                    collectNames(predicateExpression.innerExpression(), functionNames, variableNames, fieldNames);
        }
    }

    /**
     * Evaluates one tree. predicateFields holds the field values of the lambda parameter while a
     * predicate body is evaluated, and is empty outside one.
     */
    private record Evaluator(
            Map<String, FunctionDefinition> functions,
            ExpressionBindings bindings,
            ExpressionEvaluationTraceListener traceListener,
            Map<String, Object> predicateFields
    ) implements ExpressionVisitor<Object> {
        @Override
        public Object visitLiteral(ExpressionNode.Literal node) {
            return node.value();
        }

        @Override
        public Object visitVariable(ExpressionNode.Variable node) {
            if (node.predicateParameterField()) {
                // Field reads are not reported to the trace listener, unlike top-level variable
                // reads.
                var value = predicateFields.get(node.name());
                if (value == null) {
                    throw new IllegalStateException(String.format("Predicate field '%s' is not bound", node.name()));
                }
                return value;
            }

            // Throws IllegalArgumentException when no variable provider returns a non-null value.
            var value = bindings.variable(node.name());
            traceListener.onVariableEvaluated(node, value);
            return value;
        }

        @Override
        public Object visitFunctionCall(ExpressionNode.FunctionCall node) {
            // Arguments are evaluated left to right before the function is looked up, so an error
            // in an argument surfaces first.
            var arguments = new ArrayList<>(node.arguments().size());
            for (var argument : node.arguments()) {
                arguments.add(argument.accept(this));
            }

            // A function bound for this evaluation takes precedence over the definition's own
            // implementation.
            var function = bindings.function(node.name())
                    .or(() -> functions.get(node.name()).implementation())
                    .orElseThrow(() -> new IllegalStateException(String.format("Function '%s' is not bound", node.name())));
            // The function receives an unmodifiable view of the evaluated arguments.
            var result = function.apply(Collections.unmodifiableList(arguments));
            // Calls inside a predicate body run once per tested item, so they are not traced.
            if (!node.withinPredicate()) {
                traceListener.onFunctionEvaluated(node, result);
            }
            return result;
        }

        @Override
        public Object visitUnaryOp(ExpressionNode.UnaryExpression node) {
            var operand = node.operand().accept(this);
            return switch (node.operator()) {
                case NOT -> !(Boolean) operand;
                // LONG negation uses negateExact, so negating Long.MIN_VALUE throws
                // ArithmeticException; DOUBLE negation never throws.
                case NEGATE -> node.type() == ExpressionType.LONG
                        ? (Object) Math.negateExact(((Number) operand).longValue())
                        : (Object) (-((Number) operand).doubleValue());
            };
        }

        @Override
        public Object visitBinaryOp(ExpressionNode.BinaryExpression node) {
            var left = node.left().accept(this);
            var right = node.right().accept(this);
            return switch (node.operator()) {
                // Equality goes through valuesEqual, so a Long 2 and a Double 2.0 compare equal.
                case EQUAL -> valuesEqual(left, right);
                case NOT_EQUAL -> !valuesEqual(left, right);
                case GREATER_THAN, GREATER_THAN_OR_EQUAL, LESS_THAN, LESS_THAN_OR_EQUAL -> compare(node.operator(), left, right);
                // The node's type, not the runtime operand classes, picks the arithmetic: as LONG,
                // 2 + 3 gives 5L; as DOUBLE, 2 + 0.5 gives 2.5.
                case ADD, SUBTRACT, MULTIPLY -> node.type() == ExpressionType.LONG
                        ? (Object) longArithmetic(node.operator(), ((Number) left).longValue(), ((Number) right).longValue())
                        : (Object) doubleArithmetic(node.operator(), ((Number) left).doubleValue(), ((Number) right).doubleValue());
                // Division is always floating point, so 7 / 2 gives 3.5, and dividing by zero
                // yields Infinity or NaN instead of an exception.
                case DIVIDE -> ((Number) left).doubleValue() / ((Number) right).doubleValue();
            };
        }

        @Override
        public Object visitLogicalExpression(ExpressionNode.LogicalExpression node) {
            // AND stops at the first false term and OR at the first true one.
            var stopValue = node.operator() == ExpressionNode.LogicalOperator.OR;
            // Example: OR over [false, true, x] returns true after the second term and never
            // evaluates x.
            for (var term : node.terms()) {
                if ((Boolean) term.accept(this) == stopValue) {
                    return stopValue;
                }
            }
            // Reached only when no term hit the stop value, so AND of all-true terms gives true,
            // OR of all-false terms gives false, and an empty list gives true for AND and false
            // for OR.
            return !stopValue;
        }

        @Override
        public Object visitPredicateExpression(ExpressionNode.PredicateExpression node) {
            // Returns a function, not a boolean: the body is evaluated afresh on each call, with
            // the supplied fields as predicateFields while sharing the outer bindings and trace
            // listener.
            return (PredicateEvaluator) fields ->
                    (Boolean) node.innerExpression().accept(new Evaluator(functions, bindings, traceListener, fields));
        }

        private static boolean valuesEqual(Object left, Object right) {
            // Two integral numbers compare as longs, which stays exact above 2^53, where
            // converting to double would merge distinct values.
            if (left instanceof Number leftNumber && right instanceof Number rightNumber) {
                if (isFloatingPoint(leftNumber) || isFloatingPoint(rightNumber)) {
                    return leftNumber.doubleValue() == rightNumber.doubleValue();
                }
                return leftNumber.longValue() == rightNumber.longValue();
            }
            // Non-numeric values fall back to equals.
            return left.equals(right);
        }

        /**
         * Numbers compare by value, as longs unless either is a double. Other values have the same
         * type on both sides and compare by their natural order.
         */
        @SuppressWarnings("unchecked")
        private static boolean compare(ExpressionNode.BinaryOperator operator, Object left, Object right) {
            if (left instanceof Number leftNumber && right instanceof Number rightNumber) {
                if (isFloatingPoint(leftNumber) || isFloatingPoint(rightNumber)) {
                    // Primitive comparison, so NaN compares false with everything.
                    var leftValue = leftNumber.doubleValue();
                    var rightValue = rightNumber.doubleValue();
                    return switch (operator) {
                        case GREATER_THAN -> leftValue > rightValue;
                        case GREATER_THAN_OR_EQUAL -> leftValue >= rightValue;
                        case LESS_THAN -> leftValue < rightValue;
                        case LESS_THAN_OR_EQUAL -> leftValue <= rightValue;
                        default -> throw new IllegalArgumentException("Not a comparison: " + operator);
                    };
                }
                // Integral operands compare through Long.compare, for example 3 < 5 gives a
                // negative result and LESS_THAN is true.
                return compareResult(operator, Long.compare(leftNumber.longValue(), rightNumber.longValue()));
            }
            // The unchecked cast relies on type checking having given both sides the same
            // comparable type.
            return compareResult(operator, ((Comparable<Object>) left).compareTo(right));
        }

        /**
         * Maps the sign of a compareTo-style result onto the operator: for a result of 0, only
         * GREATER_THAN_OR_EQUAL and LESS_THAN_OR_EQUAL give true.
         */
        private static boolean compareResult(ExpressionNode.BinaryOperator operator, int comparison) {
            return switch (operator) {
                case GREATER_THAN -> comparison > 0;
                case GREATER_THAN_OR_EQUAL -> comparison >= 0;
                case LESS_THAN -> comparison < 0;
                case LESS_THAN_OR_EQUAL -> comparison <= 0;
                default -> throw new IllegalArgumentException("Not a comparison: " + operator);
            };
        }

        private static long longArithmetic(ExpressionNode.BinaryOperator operator, long left, long right) {
            return switch (operator) {
                // The exact variants throw ArithmeticException on overflow, for example
                // Long.MAX_VALUE + 1, instead of wrapping.
                case ADD -> Math.addExact(left, right);
                case SUBTRACT -> Math.subtractExact(left, right);
                case MULTIPLY -> Math.multiplyExact(left, right);
                default -> throw new IllegalArgumentException("Not a LONG arithmetic operator: " + operator);
            };
        }

        private static double doubleArithmetic(ExpressionNode.BinaryOperator operator, double left, double right) {
            return switch (operator) {
                case ADD -> left + right;
                case SUBTRACT -> left - right;
                case MULTIPLY -> left * right;
                default -> throw new IllegalArgumentException("Not a DOUBLE arithmetic operator: " + operator);
            };
        }

        private static boolean isFloatingPoint(Number number) {
            // Integer, Short, Byte and other non-floating Number types are treated as integral and
            // read through longValue.
            return number instanceof Double || number instanceof Float;
        }
    }
}
