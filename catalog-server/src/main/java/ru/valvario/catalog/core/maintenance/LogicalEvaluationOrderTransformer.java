/*
 * Rewrites a trigger expression tree so that the terms of every logical expression are ordered
 * from cheapest to most expensive estimated cost. All other nodes are rebuilt with the same shape.
 * The walk is recursive: function calls, unary, binary and predicate nodes are recreated with
 * rewritten children, and logical terms are sorted only after their own subtrees have been
 * rewritten. Costs come from the variable and function metadata tables in
 * MaintenanceTriggerEvaluationService. Literals cost nothing, a function call adds its own cost to
 * its arguments' costs, and compound nodes sum their children. The insidePredicate flag becomes
 * true under a predicate expression, where names missing from the variable table are accepted as
 * bound variables.
 */
package ru.valvario.catalog.core.maintenance;

import com.google.common.base.Verify;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.UnaryOperator;

import ru.valvario.catalog.core.maintenance.dsl.ExpressionNode;

class LogicalEvaluationOrderTransformer implements UnaryOperator<ExpressionNode> {

    @Override
    public ExpressionNode apply(ExpressionNode expressionNode) {
        // The walk starts outside any predicate, so an unknown variable at top level fails
        // verification when costs are estimated.
        return optimizeLogicalEvaluationOrder(expressionNode, false);
    }

    private ExpressionNode optimizeLogicalEvaluationOrder(ExpressionNode root, boolean insidePredicate) {
        return switch (root) {
            case ExpressionNode.Literal literal -> literal;
            case ExpressionNode.Variable variable -> variable;
            case ExpressionNode.FunctionCall functionCall ->
                    new ExpressionNode.FunctionCall(
                            functionCall.name(),
                            functionCall.arguments().stream()
                                    .map(argument ->
                                            optimizeLogicalEvaluationOrder(argument, insidePredicate))
                                    .toList(),
                            functionCall.type(),
                            functionCall.withinPredicate()
                    );
            case ExpressionNode.UnaryExpression unaryExpression ->
                    new ExpressionNode.UnaryExpression(
                            unaryExpression.operator(),
                            optimizeLogicalEvaluationOrder(unaryExpression.operand(), insidePredicate),
                            unaryExpression.type()
                    );
            // The static type LogicalExpression selects the overload below, which rewrites and
            // sorts the terms.
            case ExpressionNode.LogicalExpression logicalExpression ->
                    optimizeLogicalEvaluationOrder(logicalExpression, insidePredicate);
            case ExpressionNode.PredicateExpression predicateExpression ->
                    new ExpressionNode.PredicateExpression(
                            optimizeLogicalEvaluationOrder(predicateExpression.innerExpression(), true),
                            predicateExpression.boundVariableNames()
                    );
            case ExpressionNode.BinaryExpression binaryExpression ->
                    new ExpressionNode.BinaryExpression(
                            binaryExpression.operator(),
                            optimizeLogicalEvaluationOrder(binaryExpression.left(), insidePredicate),
                            optimizeLogicalEvaluationOrder(binaryExpression.right(), insidePredicate),
                            binaryExpression.type()
                    );
        };
    }

    private ExpressionNode optimizeLogicalEvaluationOrder(
            ExpressionNode.LogicalExpression logicalExpression,
            boolean insidePredicate
    ) {
        List<ExpressionNode> logicalTerms = new ArrayList<>(logicalExpression.terms().size());
        for (ExpressionNode term : logicalExpression.terms()) {
            // Terms are rewritten before sorting; a term's cost is a sum and so does not depend on
            // the order of its own subterms.
            logicalTerms.add(optimizeLogicalEvaluationOrder(term, insidePredicate));
        }
        // List.sort is stable, so terms of equal cost keep their original relative order; costs 5,
        // 0, 5 become 0, 5, 5 with the two 5s unswapped.
        logicalTerms.sort(Comparator.comparingLong(term -> estimateEvaluationCost(term, insidePredicate)));
        return new ExpressionNode.LogicalExpression(logicalExpression.operator(), logicalTerms);
    }

    private long estimateEvaluationCost(ExpressionNode node, boolean insidePredicate) {
        return switch (node) {
            case ExpressionNode.Literal ignored -> 0L;
            case ExpressionNode.Variable variable -> {
                MaintenanceTriggerEvaluationService.VariableMetadata variableMetadata =
                        MaintenanceTriggerEvaluationService.VARIABLE_METADATA_BY_NAME.get(variable.name());
                // An unknown name is accepted only inside a predicate, where it is a bound
                // variable costing 0; anywhere else Verify throws VerifyException.
                if (variableMetadata == null) {
                    Verify.verify(insidePredicate,
                            "Unknown variable '%s' is expected only inside predicate lambdas",
                            variable.name());
                    yield 0L;
                }
                yield variableMetadata.evaluationCost();
            }
            case ExpressionNode.FunctionCall functionCall -> {
                MaintenanceTriggerEvaluationService.FunctionMetadata functionMetadata =
                        MaintenanceTriggerEvaluationService.FUNCTION_METADATA_BY_NAME.get(functionCall.name());
                // Every function call must have metadata, otherwise estimation fails with
                // VerifyException.
                Verify.verify(functionMetadata != null,
                        "Missing metadata for function '%s'",
                        functionCall.name());
                // For example, a function costing 10 called with a variable costing 3 and a
                // literal is estimated at 13.
                yield functionMetadata.evaluationCost() +
                        functionCall.arguments().stream()
                                .mapToLong(argument -> estimateEvaluationCost(argument, insidePredicate))
                                .sum();
            }
            case ExpressionNode.UnaryExpression unaryExpression ->
                    estimateEvaluationCost(unaryExpression.operand(), insidePredicate);
            case ExpressionNode.LogicalExpression logicalExpression ->
                    logicalExpression.terms().stream()
                            .mapToLong(term -> estimateEvaluationCost(term, insidePredicate))
                            .sum();
            case ExpressionNode.PredicateExpression predicateExpression ->
                    estimateEvaluationCost(predicateExpression.innerExpression(), true);
            case ExpressionNode.BinaryExpression binaryExpression ->
                    estimateEvaluationCost(binaryExpression.left(), insidePredicate) +
                            estimateEvaluationCost(binaryExpression.right(), insidePredicate);
        };
    }
}
