/*
 * Sends ANTLR parse-tree visits to the typed MaintenanceTriggerDSLVisitor methods. The generated
 * parser builds every context through one of the two constructors below, which only pass their
 * arguments on to ParserRuleContext. When a tree walk calls accept, the visitor's type is checked
 * first. A DSL visitor then gets the visit method that matches the context's runtime class, and
 * any other visitor falls back to the generic child walk.
 */
package ru.valvario.catalog.core.maintenance.dsl;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.ParseTreeVisitor;

/**
 * Superclass of every parser context (the grammar's contextSuperClass). The parser is generated
 * without a visitor, so its contexts have no accept method of their own; this one sends each
 * context to its MaintenanceTriggerDSLVisitor method, as a generated accept would.
 */
public class MaintenanceTriggerDSLRuleContext extends ParserRuleContext {
    /**
     * Used for a context created with no parent and no invoking state, as ParserRuleContext
     * allows.
     */
    public MaintenanceTriggerDSLRuleContext() {
    }

    /**
     * Keeps the parent link and the invoking ATN state that the parser passes while it builds the
     * tree.
     */
    public MaintenanceTriggerDSLRuleContext(ParserRuleContext parent, int invokingState) {
        super(parent, invokingState);
    }

    @Override
    public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
        // A visitor that is not a DSL visitor cannot take the typed calls, so it gets
        // visitChildren, which visits each child and combines the results by that visitor's own
        // rules.
        if (!(visitor instanceof MaintenanceTriggerDSLVisitor<? extends T> dslVisitor)) {
            return visitor.visitChildren(this);
        }

        // The cases are tested in order and the first match wins, so if one context class ever
        // extended another, the subclass case would have to come before its parent's case.
        return switch (this) {
            case MaintenanceTriggerDSLParser.StandaloneExpressionContext context -> dslVisitor.visitStandaloneExpression(context);
            case MaintenanceTriggerDSLParser.ExpressionContext context -> dslVisitor.visitExpression(context);
            case MaintenanceTriggerDSLParser.OrExpressionContext context -> dslVisitor.visitOrExpression(context);
            case MaintenanceTriggerDSLParser.AndExpressionContext context -> dslVisitor.visitAndExpression(context);
            case MaintenanceTriggerDSLParser.EqualityExpressionContext context -> dslVisitor.visitEqualityExpression(context);
            case MaintenanceTriggerDSLParser.ComparisonExpressionContext context -> dslVisitor.visitComparisonExpression(context);
            case MaintenanceTriggerDSLParser.AdditionExpressionContext context -> dslVisitor.visitAdditionExpression(context);
            case MaintenanceTriggerDSLParser.MultiplicationExpressionContext context -> dslVisitor.visitMultiplicationExpression(context);
            case MaintenanceTriggerDSLParser.NotExpressionContext context -> dslVisitor.visitNotExpression(context);
            case MaintenanceTriggerDSLParser.NegateExpressionContext context -> dslVisitor.visitNegateExpression(context);
            case MaintenanceTriggerDSLParser.PrimaryExprContext context -> dslVisitor.visitPrimaryExpr(context);
            case MaintenanceTriggerDSLParser.DataSizeLiteralContext context -> dslVisitor.visitDataSizeLiteral(context);
            case MaintenanceTriggerDSLParser.DurationLiteralContext context -> dslVisitor.visitDurationLiteral(context);
            case MaintenanceTriggerDSLParser.LongLiteralContext context -> dslVisitor.visitLongLiteral(context);
            case MaintenanceTriggerDSLParser.DoubleLiteralContext context -> dslVisitor.visitDoubleLiteral(context);
            case MaintenanceTriggerDSLParser.StringLiteralContext context -> dslVisitor.visitStringLiteral(context);
            case MaintenanceTriggerDSLParser.TrueLiteralContext context -> dslVisitor.visitTrueLiteral(context);
            case MaintenanceTriggerDSLParser.FalseLiteralContext context -> dslVisitor.visitFalseLiteral(context);
            case MaintenanceTriggerDSLParser.FunctionCallContext context -> dslVisitor.visitFunctionCall(context);
            case MaintenanceTriggerDSLParser.LambdaContext context -> dslVisitor.visitLambda(context);
            case MaintenanceTriggerDSLParser.FieldAccessContext context -> dslVisitor.visitFieldAccess(context);
            case MaintenanceTriggerDSLParser.VariableReferenceContext context -> dslVisitor.visitVariableReference(context);
            case MaintenanceTriggerDSLParser.ParenExpressionContext context -> dslVisitor.visitParenExpression(context);
            case MaintenanceTriggerDSLParser.LambdaArgumentContext context -> dslVisitor.visitLambdaArgument(context);
            case MaintenanceTriggerDSLParser.ExpressionArgumentContext context -> dslVisitor.visitExpressionArgument(context);
            // Contexts of labelled rules are always replaced by one of their alternatives, so only
            // an unexpected context gets here.
            default -> dslVisitor.visitChildren(this);
        };
    }
}
