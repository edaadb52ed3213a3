/*
 * Turns an ANTLR parse tree of the maintenance trigger DSL into a typed ExpressionNode tree,
 * resolving names and checking types as it goes. Each visit method builds the node for its grammar
 * rule from its children's nodes. Binary operator chains fold to the left, and logical chains
 * become one n-ary node. Variables and functions are looked up in the maps given to the
 * constructor. While a lambda passed for a predicate parameter is visited, three fields hold its
 * parameter name, its allowed fields and the nesting depth, and they are restored afterwards;
 * errors surface as CompilationException, with line and 1-based column when a token is at hand.
 */
package ru.valvario.catalog.core.maintenance.dsl;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.Token;

/**
 * The three lambda fields change during a visit, so one instance should build one tree at a time
 * and not be shared between concurrent visits.
 */
final class AstBuilder extends MaintenanceTriggerDSLBaseVisitor<ExpressionNode> {
    private final Map<String, VariableDefinition> variables;
    private final Map<String, FunctionDefinition> functions;
    /**
     * Null outside any predicate lambda. visitFieldAccess and visitVariableReference compare names
     * against it, and since a name never equals null, field access outside a lambda is reported as
     * an undefined variable.
     */
    private String lambdaParameterName;
    /**
     * Fields that may follow the lambda parameter, keyed by name. They are read only after the
     * parameter name has matched, so the null value outside lambdas is never dereferenced.
     */
    private Map<String, VariableDefinition> lambdaFields;
    /**
     * Number of predicate lambdas enclosing the current node. A value above zero forbids calls to
     * functions that themselves take a predicate, and it marks the calls built inside a lambda.
     */
    private int predicateArgumentDepth;
    /**
     * Both maps are kept as passed in and are only read, never modified.
     */
    AstBuilder(Map<String, VariableDefinition> variables, Map<String, FunctionDefinition> functions) {
        this.variables = variables;
        this.functions = functions;
    }

    @Override
    public ExpressionNode visitStandaloneExpression(MaintenanceTriggerDSLParser.StandaloneExpressionContext context) {
        return visit(context.expression());
    }

    @Override
    public ExpressionNode visitExpression(MaintenanceTriggerDSLParser.ExpressionContext context) {
        return visit(context.orExpression());
    }

    @Override
    public ExpressionNode visitOrExpression(MaintenanceTriggerDSLParser.OrExpressionContext context) {
        return buildLogicalExpression(context.andExpression(), ExpressionNode.LogicalOperator.OR);
    }

    @Override
    public ExpressionNode visitAndExpression(MaintenanceTriggerDSLParser.AndExpressionContext context) {
        return buildLogicalExpression(context.equalityExpression(), ExpressionNode.LogicalOperator.AND);
    }

    @Override
    public ExpressionNode visitEqualityExpression(MaintenanceTriggerDSLParser.EqualityExpressionContext context) {
        // Children alternate operand, operator, operand, so the operator before operand i is child
        // 2i-1. For "a == b != c" the children are a, ==, b, !=, c, and index 2 reads child 3. The
        // result is ((a == b) != c), so c is compared with a BOOLEAN.
        var operands = context.comparisonExpression();
        var left = visit(operands.getFirst());

        for (var index = 1; index < operands.size(); index++) {
            // A terminal node's payload is its Token, which carries the type used by the switch
            // and the position used for errors.
            var operatorToken = (Token) context.getChild(2 * index - 1).getPayload();
            // Any other token type raises an error at that token.
            var operator = switch (operatorToken.getType()) {
                case MaintenanceTriggerDSLParser.NOT_EQUAL -> ExpressionNode.BinaryOperator.NOT_EQUAL;
                case MaintenanceTriggerDSLParser.EQUAL -> ExpressionNode.BinaryOperator.EQUAL;
                default ->
                        throw semanticErrorAtToken("Unexpected operator: " + operatorToken.getText(), operatorToken);
            };
            var right = visit(operands.get(index));
            // Numbers of either kind may be compared with each other; any other pair must have the
            // same type. The node is always BOOLEAN.
            checkComparableTypes(left, right, operator.name());
            left = new ExpressionNode.BinaryExpression(operator, left, right, ExpressionType.BOOLEAN);
        }

        return left;
    }

    @Override
    public ExpressionNode visitComparisonExpression(MaintenanceTriggerDSLParser.ComparisonExpressionContext context) {
        var operands = context.additionExpression();
        var left = visit(operands.getFirst());

        // This works like the equality loop. "a < b < c" becomes ((a < b) < c), so the second step
        // compares the BOOLEAN result of the first.
        for (var index = 1; index < operands.size(); index++) {
            var operatorToken = (Token) context.getChild(2 * index - 1).getPayload();
            var operator = switch (operatorToken.getType()) {
                case MaintenanceTriggerDSLParser.GREATER_THAN_OR_EQUAL -> ExpressionNode.BinaryOperator.GREATER_THAN_OR_EQUAL;
                case MaintenanceTriggerDSLParser.LESS_THAN_OR_EQUAL -> ExpressionNode.BinaryOperator.LESS_THAN_OR_EQUAL;
                case MaintenanceTriggerDSLParser.GREATER_THAN -> ExpressionNode.BinaryOperator.GREATER_THAN;
                case MaintenanceTriggerDSLParser.LESS_THAN -> ExpressionNode.BinaryOperator.LESS_THAN;
                default ->
                        throw semanticErrorAtToken("Unexpected operator: " + operatorToken.getText(), operatorToken);
            };
            var right = visit(operands.get(index));
            checkComparableTypes(left, right, operator.name());
            left = new ExpressionNode.BinaryExpression(operator, left, right, ExpressionType.BOOLEAN);
        }

        return left;
    }

    @Override
    public ExpressionNode visitAdditionExpression(MaintenanceTriggerDSLParser.AdditionExpressionContext context) {
        var operands = context.multiplicationExpression();
        var left = visit(operands.getFirst());

        for (var index = 1; index < operands.size(); index++) {
            var operatorToken = (Token) context.getChild(2 * index - 1).getPayload();
            var operator = switch (operatorToken.getType()) {
                case MaintenanceTriggerDSLParser.PLUS -> ExpressionNode.BinaryOperator.ADD;
                case MaintenanceTriggerDSLParser.MINUS -> ExpressionNode.BinaryOperator.SUBTRACT;
                default ->
                        throw semanticErrorAtToken("Unexpected operator: " + operatorToken.getText(), operatorToken);
            };
            var right = visit(operands.get(index));
            // Both sides must be numeric, so strings cannot be concatenated. The result is LONG
            // only when both sides are LONG: 1 + 2 gives LONG and 1 + 2.5 gives DOUBLE.
            var resultType = promoteArithmetic(left, right, operator.name());
            left = new ExpressionNode.BinaryExpression(operator, left, right, resultType);
        }

        return left;
    }

    @Override
    public ExpressionNode visitMultiplicationExpression(MaintenanceTriggerDSLParser.MultiplicationExpressionContext context) {
        var operands = context.unaryExpression();
        var left = visit(operands.getFirst());

        for (var index = 1; index < operands.size(); index++) {
            var operatorToken = (Token) context.getChild(2 * index - 1).getPayload();
            var operator = switch (operatorToken.getType()) {
                case MaintenanceTriggerDSLParser.MULTIPLY -> ExpressionNode.BinaryOperator.MULTIPLY;
                case MaintenanceTriggerDSLParser.DIVIDE -> ExpressionNode.BinaryOperator.DIVIDE;
                default ->
                        throw semanticErrorAtToken("Unexpected operator: " + operatorToken.getText(), operatorToken);
            };
            var right = visit(operands.get(index));
            // Division is always typed DOUBLE, even for 7 / 2 with two LONG operands.
            // Multiplication follows the same promotion rule as addition.
            var resultType = operator == ExpressionNode.BinaryOperator.DIVIDE
                    ? promoteDivision(left, right)
                    : promoteArithmetic(left, right, operator.name());
            left = new ExpressionNode.BinaryExpression(operator, left, right, resultType);
        }

        return left;
    }

    @Override
    public ExpressionNode visitNotExpression(MaintenanceTriggerDSLParser.NotExpressionContext context) {
        var operand = visit(context.unaryExpression());
        // The operand must already be BOOLEAN; no other type is accepted for NOT.
        checkType(operand, ExpressionType.BOOLEAN, "NOT");
        return new ExpressionNode.UnaryExpression(ExpressionNode.UnaryOperator.NOT, operand, ExpressionType.BOOLEAN);
    }

    @Override
    public ExpressionNode visitNegateExpression(MaintenanceTriggerDSLParser.NegateExpressionContext context) {
        var operand = visit(context.unaryExpression());
        checkNumericType(operand, "NEGATE");
        // Negation keeps the operand's type, so -5 stays LONG and -2.5 stays DOUBLE. Minus signs
        // are never part of the number literals.
        return new ExpressionNode.UnaryExpression(ExpressionNode.UnaryOperator.NEGATE, operand, operand.type());
    }

    @Override
    public ExpressionNode visitPrimaryExpr(MaintenanceTriggerDSLParser.PrimaryExprContext context) {
        return visit(context.primaryExpression());
    }

    @Override
    public ExpressionNode visitDataSizeLiteral(MaintenanceTriggerDSLParser.DataSizeLiteralContext context) {
        // The value is stored in bytes as a plain LONG, with the DATA_SIZE format attached only to
        // the literal node. For example, 2KB becomes 2048.
        return new ExpressionNode.Literal(
                parseDataSizeLiteral(context.NUMBER_DATA_SIZE().getSymbol()),
                ExpressionType.LONG,
                ExpressionNode.LiteralFormat.DATA_SIZE
        );
    }

    @Override
    public ExpressionNode visitDurationLiteral(MaintenanceTriggerDSLParser.DurationLiteralContext context) {
        // The value is stored in milliseconds as a LONG with the DURATION format. For example, 5m
        // becomes 300000.
        return new ExpressionNode.Literal(
                parseDurationLiteral(context.NUMBER_DURATION().getSymbol()),
                ExpressionType.LONG,
                ExpressionNode.LiteralFormat.DURATION
        );
    }

    @Override
    public ExpressionNode visitLongLiteral(MaintenanceTriggerDSLParser.LongLiteralContext context) {
        return new ExpressionNode.Literal(parseLongLiteral(context.NUMBER_LONG().getSymbol()), ExpressionType.LONG);
    }

    @Override
    public ExpressionNode visitDoubleLiteral(MaintenanceTriggerDSLParser.DoubleLiteralContext context) {
        return new ExpressionNode.Literal(
                Double.parseDouble(context.NUMBER_DOUBLE().getText()),
                ExpressionType.DOUBLE
        );
    }

    @Override
    public ExpressionNode visitStringLiteral(MaintenanceTriggerDSLParser.StringLiteralContext context) {
        var text = context.STRING().getText();
        // Drops the first and last characters, which are the enclosing quotes of the STRING token.
        var rawContent = text.substring(1, text.length() - 1);
        var builder = new StringBuilder();

        for (var index = 0; index < rawContent.length(); index++) {
            var current = rawContent.charAt(index);
            // A backslash keeps the following character as written, so \" becomes " and \\ becomes
            // \. No control-character escapes exist, so \n yields the letter n. A backslash that
            // is the last character of the content is kept as is.
            if (current == '\\' && index + 1 < rawContent.length()) {
                index++;
                builder.append(rawContent.charAt(index));
            } else {
                builder.append(current);
            }
        }

        return new ExpressionNode.Literal(builder.toString(), ExpressionType.STRING);
    }

    @Override
    public ExpressionNode visitTrueLiteral(MaintenanceTriggerDSLParser.TrueLiteralContext context) {
        return new ExpressionNode.Literal(true, ExpressionType.BOOLEAN);
    }

    @Override
    public ExpressionNode visitFalseLiteral(MaintenanceTriggerDSLParser.FalseLiteralContext context) {
        return new ExpressionNode.Literal(false, ExpressionType.BOOLEAN);
    }

    @Override
    public ExpressionNode visitFunctionCall(MaintenanceTriggerDSLParser.FunctionCallContext context) {
        var nameToken = context.IDENTIFIER().getSymbol();
        var name = nameToken.getText();
        var functionDefinition = functions.get(name);
        if (functionDefinition == null) {
            throw semanticErrorAtToken(String.format("Undefined function '%s'", name), nameToken);
        }

        var expectedParams = functionDefinition.arguments();
        var arguments = ImmutableList.<ExpressionNode>builder();

        // This nesting check runs before the argument count is checked. A call to any function
        // with a predicate parameter is rejected inside a predicate lambda.
        var hasPredicateArgument = expectedParams.stream().anyMatch(PredicateArgumentDefinition.class::isInstance);
        if (predicateArgumentDepth > 0 && hasPredicateArgument) {
            throw semanticErrorAtToken(
                    String.format("Nested function '%s' with predicate argument is not allowed", name),
                    nameToken
            );
        }

        var argContexts = context.argument();

        // The argument count must equal the parameter count exactly; there are no optional or
        // variadic parameters.
        if (argContexts.size() != expectedParams.size()) {
            throw semanticErrorAtToken(
                    String.format("Function '%s' expects %d arguments but got %d", name, expectedParams.size(), argContexts.size()),
                    nameToken
            );
        }

        for (var i = 0; i < argContexts.size(); i++) {
            var param = expectedParams.get(i);
            var argContext = argContexts.get(i);

            // The parameter kind decides how each argument is built. A predicate parameter takes
            // only a lambda. An inferred parameter accepts any type. Any other parameter requires
            // an exact type match, so a LONG argument is rejected for a DOUBLE parameter.
            if (param instanceof PredicateArgumentDefinition predicateParam) {
                arguments.add(visitPredicateArgument(name, nameToken, predicateParam, argContext));
            } else if (param instanceof InferredTypeArgumentDefinition) {
                arguments.add(visit(argContext));
            } else {
                // Any parameter that is neither a predicate nor an inferred one is cast to
                // FunctionArgumentDefinition, so another kind would fail with ClassCastException.
                var valueParam = (FunctionArgumentDefinition) param;
                var arg = visit(argContext);
                if (arg.type() != valueParam.type()) {
                    throw semanticErrorAtToken(
                            String.format("Function '%s' argument '%s' expects %s but got %s", name, valueParam.name(), valueParam.type(), arg.type()),
                            nameToken
                    );
                }
                arguments.add(arg);
            }
        }

        var argumentList = arguments.build();
        // The pattern switch has no default, so these two cases cover every permitted
        // ReturnTypeDefinition. An inferred return takes the type of the built argument at the
        // given index: if argument 0 is DOUBLE, the call is DOUBLE.
        var returnType = switch (functionDefinition.returnType()) {
            case ReturnTypeDefinition.Fixed fixed -> fixed.type();
            case ReturnTypeDefinition.InferredFromArgument inferred -> argumentList.get(inferred.argumentIndex()).type();
        };

        // The last flag is true when the call sits inside a predicate lambda.
        return new ExpressionNode.FunctionCall(name, argumentList, returnType, predicateArgumentDepth > 0);
    }

    private ExpressionNode visitPredicateArgument(
            String functionName,
            Token functionToken,
            PredicateArgumentDefinition param,
            MaintenanceTriggerDSLParser.ArgumentContext argContext
    ) {
        // Only the lambda form is accepted here. A plain expression passed for a predicate is
        // reported at its first token.
        if (argContext instanceof MaintenanceTriggerDSLParser.LambdaArgumentContext lambdaContext) {
            var lambdaParam = lambdaContext.IDENTIFIER().getText();
            var lambdaBody = lambdaContext.expression();
            // If two fields share a name, the later one replaces the earlier one in this map.
            var fieldsMap = new HashMap<String, VariableDefinition>();
            for (var field : param.fields()) {
                fieldsMap.put(field.name(), field);
            }

            // The outer lambda state is saved so that it can be restored after the body is built.
            // The finally block restores it even when the body throws. Without the restore, "x.f"
            // would still resolve after the lambda ends, and the depth would stay raised.
            var savedLambdaParameterName = lambdaParameterName;
            var savedLambdaFields = lambdaFields;
            var savedPredicateArgumentDepth = predicateArgumentDepth;
            lambdaParameterName = lambdaParam;
            lambdaFields = fieldsMap;
            predicateArgumentDepth = savedPredicateArgumentDepth + 1;
            ExpressionNode innerExpression;
            try {
                // The body expression is visited directly, not the LambdaArgument node, whose
                // visit method rejects lambdas.
                innerExpression = visit(lambdaBody);
            } finally {
                lambdaParameterName = savedLambdaParameterName;
                lambdaFields = savedLambdaFields;
                predicateArgumentDepth = savedPredicateArgumentDepth;
            }

            // The body must be BOOLEAN. The error points at the function name, not at the lambda.
            if (innerExpression.type() != ExpressionType.BOOLEAN) {
                throw semanticErrorAtToken(
                        String.format("Function '%s' predicate argument '%s' must evaluate to BOOLEAN but got %s", functionName, param.name(), innerExpression.type()),
                        functionToken
                );
            }

            // The field set comes from the parameter definition, not from the fields the body
            // actually uses.
            Set<String> fieldNames = param.fields().stream()
                    .map(VariableDefinition::name)
                    .collect(ImmutableSet.toImmutableSet());

            return new ExpressionNode.PredicateExpression(innerExpression, fieldNames);
        } else {
            var token = argContext.getStart();
            throw semanticErrorAtToken(
                    String.format("Expected lambda parameter name for predicate argument of function '%s'", functionName),
                    token
            );
        }
    }

    @Override
    public ExpressionNode visitLambda(MaintenanceTriggerDSLParser.LambdaContext context) {
        var token = context.getStart();
        throw semanticErrorAtToken("Unexpected lambda expression", token);
    }

    @Override
    public ExpressionNode visitFieldAccess(MaintenanceTriggerDSLParser.FieldAccessContext context) {
        var objectName = context.IDENTIFIER(0).getText();
        var fieldName = context.IDENTIFIER(1).getText();
        // The object name must be the innermost lambda's parameter. Outer lambda parameters and
        // global variables cannot be used with a dot.
        if (!objectName.equals(lambdaParameterName)) {
            throw semanticErrorAtToken(
                    String.format("Undefined variable '%s'", objectName),
                    context.IDENTIFIER(0).getSymbol()
            );
        }

        // Проверяем, что поле существует в объекте
        var fieldDefinition = lambdaFields.get(fieldName);
        if (fieldDefinition == null) {
            var token = context.IDENTIFIER(1).getSymbol();
            throw semanticErrorAtToken(
                    String.format("Unknown field '%s' on lambda parameter '%s'", fieldName, objectName),
                    token
            );
        }

        // The true flag marks a lambda field, as opposed to a global variable.
        return new ExpressionNode.Variable(fieldName, fieldDefinition.type(), true);
    }

    @Override
    public ExpressionNode visitVariableReference(MaintenanceTriggerDSLParser.VariableReferenceContext context) {
        var name = context.IDENTIFIER().getText();
        // This check runs before the global lookup, so inside a lambda its parameter hides a
        // global variable with the same name.
        if (name.equals(lambdaParameterName)) {
            throw semanticErrorAtToken(
                    String.format("Lambda parameter '%s' must be followed by '.' and a field name", name),
                    context.IDENTIFIER().getSymbol()
            );
        }

        var variableDefinition = variables.get(name);
        if (variableDefinition == null) {
            throw semanticErrorAtToken(String.format("Undefined variable '%s'", name), context.IDENTIFIER().getSymbol());
        }

        // The false flag marks a global variable from the constructor's map.
        return new ExpressionNode.Variable(name, variableDefinition.type(), false);
    }

    @Override
    public ExpressionNode visitParenExpression(MaintenanceTriggerDSLParser.ParenExpressionContext context) {
        return visit(context.expression());
    }

    @Override
    public ExpressionNode visitExpressionArgument(MaintenanceTriggerDSLParser.ExpressionArgumentContext context) {
        return visit(context.expression());
    }

    @Override
    public ExpressionNode visitLambdaArgument(MaintenanceTriggerDSLParser.LambdaArgumentContext context) {
        var token = context.getStart();
        throw semanticErrorAtToken("Unexpected lambda expression", token);
    }

    @Override
    protected ExpressionNode aggregateResult(ExpressionNode aggregate, ExpressionNode nextResult) {
        if (nextResult == null) {
            throw new UnsupportedOperationException("not yet implemented");
        }
        if (aggregate == null) {
            return nextResult;
        }
        throw new UnsupportedOperationException(String.format("Cannot combine %s and %s", aggregate, nextResult));
    }

    /// Собирает выражения, соединённые одним логическим оператором, в один AST-узел.
    private ExpressionNode buildLogicalExpression(
            List<? extends ParserRuleContext> contexts,
            ExpressionNode.LogicalOperator operator
    ) {
        // Each term is visited in order, so type errors are reported for the leftmost bad term
        // first.
        var terms = ImmutableList.<ExpressionNode>builder();

        for (var i = 0; i < contexts.size(); i++) {
            var context = contexts.get(i);
            var term = visit(context);

            // Единственный терм передаётся дальше без проверки типа.
            if (i > 0 || contexts.size() > 1) {
                checkType(term, ExpressionType.BOOLEAN, operator.name());
            }

            terms.add(term);
        }

        var logicalTerms = terms.build();
        // A single term is returned unwrapped. Otherwise, "a OR b OR c" becomes one node with
        // three terms rather than nested pairs.
        if (logicalTerms.size() == 1) {
            return logicalTerms.getFirst();
        }

        return new ExpressionNode.LogicalExpression(operator, logicalTerms);
    }

    private void checkType(ExpressionNode node, ExpressionType expected, String operatorName) {
        // Type errors raised here carry no line or column, unlike the errors built from a token.
        if (node.type() != expected) {
            throw new CompilationException(
                    String.format("Operator %s requires %s but got %s", operatorName, expected, node.type())
            );
        }
    }

    private void checkNumericType(ExpressionNode node, String operatorName) {
        if (node.type() != ExpressionType.LONG && node.type() != ExpressionType.DOUBLE) {
            throw new CompilationException(
                    String.format("Operator %s requires numeric type but got %s", operatorName, node.type())
            );
        }
    }

    /**
     * LONG may be compared with DOUBLE. Other types must match exactly: STRING == STRING passes,
     * STRING == LONG throws.
     */
    private void checkComparableTypes(ExpressionNode left, ExpressionNode right, String operatorName) {
        if (isNumericType(left.type()) && isNumericType(right.type())) {
            return;
        }

        if (left.type() == right.type()) {
            return;
        }

        throw new CompilationException(
                String.format("Operator %s cannot compare %s and %s", operatorName, left.type(), right.type())
        );
    }

    private ExpressionType promoteDivision(ExpressionNode left, ExpressionNode right) {
        checkNumericType(left, "DIVIDE");
        checkNumericType(right, "DIVIDE");
        return ExpressionType.DOUBLE;
    }

    private ExpressionType promoteArithmetic(ExpressionNode left, ExpressionNode right, String operatorName) {
        checkNumericType(left, operatorName);
        checkNumericType(right, operatorName);

        // For example, 2 * 1.5 is DOUBLE and 2 * 3 is LONG.
        if (left.type() == ExpressionType.DOUBLE || right.type() == ExpressionType.DOUBLE) {
            return ExpressionType.DOUBLE;
        }

        return ExpressionType.LONG;
    }

    private static boolean isNumericType(ExpressionType type) {
        return type == ExpressionType.LONG || type == ExpressionType.DOUBLE;
    }

    private static CompilationException semanticErrorAtToken(String message, Token token) {
        var line = token.getLine();
        // ANTLR gives 0-based positions within a line. Adding 1 makes the first character column
        // 1.
        var column = token.getCharPositionInLine() + 1;
        return new CompilationException(message, line, column);
    }

    private static long parseLongLiteral(Token token) {
        var text = token.getText();

        try {
            // A literal beyond the long range, such as 9223372036854775808, fails to parse and is
            // reported at its token.
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            throw semanticErrorAtToken(String.format("Invalid long literal '%s'", text), token);
        }
    }

    private static long parseDataSizeLiteral(Token token) {
        var text = token.getText();
        // The last two characters are the unit, matched without regard to case, and units are
        // powers of 1024. "10mb" gives MB and 10, then 10 * 1048576 = 10485760 bytes.
        var suffix = text.substring(text.length() - 2).toUpperCase(Locale.ROOT);
        var numericPart = text.substring(0, text.length() - 2);

        long value;
        try {
            value = Long.parseLong(numericPart);
        } catch (NumberFormatException e) {
            throw semanticErrorAtToken(String.format("Invalid long literal '%s'", text), token);
        }
        long multiplier = switch (suffix) {
            case "KB" -> 1024L;
            case "MB" -> 1024L * 1024L;
            case "GB" -> 1024L * 1024L * 1024L;
            default ->
                    throw semanticErrorAtToken(String.format("Unsupported data size literal suffix in '%s'", text), token);
        };

        try {
            // multiplyExact throws on overflow instead of wrapping. 9000000000GB is about 9.66e18,
            // which is above Long.MAX_VALUE, so it is reported at the token.
            return Math.multiplyExact(value, multiplier);
        } catch (ArithmeticException e) {
            throw semanticErrorAtToken(String.format("Data size literal '%s' exceeds LONG range", text), token);
        }
    }

    private static long parseDurationLiteral(Token token) {
        var text = token.getText();
        // The unit is the last character and is case-sensitive. "90m" gives 90 * 60000 = 5400000
        // ms, while "90M" falls to the unsupported-suffix error.
        var suffix = text.substring(text.length() - 1);
        var numericPart = text.substring(0, text.length() - 1);

        long value;
        try {
            value = Long.parseLong(numericPart);
        } catch (NumberFormatException e) {
            throw semanticErrorAtToken(String.format("Invalid long literal '%s'", text), token);
        }
        long multiplier = switch (suffix) {
            case "m" -> TimeUnit.MINUTES.toMillis(1L);
            case "h" -> TimeUnit.HOURS.toMillis(1L);
            case "d" -> TimeUnit.DAYS.toMillis(1L);
            default ->
                    throw semanticErrorAtToken(String.format("Unsupported duration literal suffix in '%s'", text), token);
        };

        try {
            // As with data sizes, an overflowing product is reported rather than wrapped. For
            // example, 200000000000d exceeds the long range in milliseconds.
            return Math.multiplyExact(value, multiplier);
        } catch (ArithmeticException e) {
            throw semanticErrorAtToken(String.format("Duration literal '%s' exceeds LONG range", text), token);
        }
    }
}
