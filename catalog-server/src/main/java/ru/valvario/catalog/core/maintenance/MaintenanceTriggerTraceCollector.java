/*
 * Records a trace while a condition is evaluated: a variable gets one entry the first time it is
 * evaluated, and a function gets an entry on every call. Each entry holds the raw result and a
 * display string whose format comes from the metadata maps in MaintenanceTriggerEvaluationService.
 * traceEntries returns the live list, which the service reads after evaluation or after a failure.
 */
package ru.valvario.catalog.core.maintenance;

import com.google.common.base.Verify;

import io.airlift.units.DataSize;
import io.airlift.units.Duration;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import ru.valvario.catalog.core.maintenance.dsl.ExpressionEvaluationTraceListener;
import ru.valvario.catalog.core.maintenance.dsl.ExpressionNode;
import ru.valvario.catalog.spi.model.MaintenanceTriggerEvaluationTraceEntry;
import ru.valvario.catalog.spi.model.MaintenanceTriggerEvaluationTraceEntryType;

class MaintenanceTriggerTraceCollector
        implements ExpressionEvaluationTraceListener
{
    /**
     * Entries appear in the order the evaluator reports them.
     */
    private final List<MaintenanceTriggerEvaluationTraceEntry> traceEntries = new ArrayList<>();
    /**
     * Variables already recorded; a Variable equal to one already seen adds no new entry.
     */
    private final Set<ExpressionNode.Variable> tracedVariables = new HashSet<>();

    public List<MaintenanceTriggerEvaluationTraceEntry> traceEntries()
    {
        return traceEntries;
    }

    @Override
    public void onVariableEvaluated(
            ExpressionNode.Variable variable,
            Object result)
    {
        // Only the first evaluation of a variable is kept; later values are ignored.
        if (tracedVariables.contains(variable)) {
            return;
        }

        // Verify throws if the variable has no metadata entry.
        ExpressionNode.LiteralFormat format = inferVariableFormat(variable.name());
        traceEntries.add(new MaintenanceTriggerEvaluationTraceEntry(
                MaintenanceTriggerEvaluationTraceEntryType.VARIABLE,
                variable.name(),
                result,
                formatValue(result, format)));
        tracedVariables.add(variable);
    }

    @Override
    public void onFunctionEvaluated(
            ExpressionNode.FunctionCall functionCall,
            Object result)
    {
        // Function calls are not deduplicated, so a call evaluated twice produces two entries.
        ExpressionNode.LiteralFormat format = inferFunctionFormat(functionCall);
        traceEntries.add(new MaintenanceTriggerEvaluationTraceEntry(
                MaintenanceTriggerEvaluationTraceEntryType.FUNCTION,
                functionCall.name(),
                result,
                formatValue(result, format)));
    }

    /**
     * property takes the format of its default argument: property('x', MB(1)) formats as DATA_SIZE
     * via MB's metadata. With fewer than two arguments it falls back to PLAIN, and any other
     * function without metadata fails Verify.
     */
    private static ExpressionNode.LiteralFormat inferFunctionFormat(ExpressionNode.FunctionCall functionCall)
    {
        if (MaintenanceTriggerEvaluationService.FUNCTION_TABLE_PROPERTY.equals(functionCall.name())) {
            return functionCall.arguments().size() > 1
                    ? inferExpressionFormat(functionCall.arguments().get(1))
                    : ExpressionNode.LiteralFormat.PLAIN;
        }

        MaintenanceTriggerEvaluationService.FunctionMetadata functionMetadata =
                MaintenanceTriggerEvaluationService.FUNCTION_METADATA_BY_NAME.get(functionCall.name());
        Verify.verify(functionMetadata != null, "Missing metadata for function '%s'", functionCall.name());
        return functionMetadata.traceFormat();
    }

    /**
     * A literal keeps its own format; node kinds other than literal, variable or function call
     * format as PLAIN.
     */
    private static ExpressionNode.LiteralFormat inferExpressionFormat(ExpressionNode expressionNode)
    {
        return switch (expressionNode) {
            case ExpressionNode.Literal literal -> literal.format();
            case ExpressionNode.Variable variable -> inferVariableFormat(variable.name());
            case ExpressionNode.FunctionCall functionCall -> inferFunctionFormat(functionCall);
            default -> ExpressionNode.LiteralFormat.PLAIN;
        };
    }

    private static ExpressionNode.LiteralFormat inferVariableFormat(String variableName)
    {
        MaintenanceTriggerEvaluationService.VariableMetadata variableMetadata =
                MaintenanceTriggerEvaluationService.VARIABLE_METADATA_BY_NAME.get(variableName);
        Verify.verify(variableMetadata != null, "Missing metadata for variable '%s'", variableName);
        return variableMetadata.traceFormat();
    }

    /**
     * A null value prints as "null"; PLAIN values such as booleans use String.valueOf.
     */
    private static String formatValue(Object value, ExpressionNode.LiteralFormat format)
    {
        if (value == null) {
            return "null";
        }

        return switch (format) {
            case DATA_SIZE -> formatDataSize(value);
            case DURATION -> formatDuration(value);
            default -> String.valueOf(value);
        };
    }

    /**
     * Doubles such as avgDataFileSize are rounded to whole bytes first. succinct picks the unit:
     * 1,572,864 bytes becomes MB, and 1,572,864 / 1,048,576 = 1.5 gives "1.5MB". Dividing by a
     * power of two always terminates, so the exact BigDecimal divide cannot throw.
     */
    private static String formatDataSize(Object value)
    {
        if (value instanceof Number number) {
            long bytes = value instanceof Double
                    ? Math.round(number.doubleValue())
                    : number.longValue();
            DataSize dataSize = DataSize.ofBytes(bytes).succinct();
            if (dataSize.getUnit() == DataSize.Unit.BYTE) {
                return dataSize.toString();
            }

            return formatRoundedValue(
                    BigDecimal.valueOf(bytes)
                            .divide(BigDecimal.valueOf(dataSize.getUnit().inBytes())),
                    dataSize.getUnit().getUnitString());
        }

        return String.valueOf(value);
    }

    /**
     * The value is taken as milliseconds and rescaled to a succinct unit, so 5,400,000 becomes 1.5
     * hours and prints as "1.5h".
     */
    private static String formatDuration(Object value)
    {
        if (value instanceof Number number) {
            Duration duration = Duration.succinctDuration(number.longValue(), TimeUnit.MILLISECONDS);
            return formatRoundedValue(
                    BigDecimal.valueOf(duration.getValue()),
                    Duration.timeUnitToString(duration.getUnit()));
        }

        return String.valueOf(value);
    }

    /**
     * Rounds half up to two decimals, then strips trailing zeros: 2.50 gives "2.5", and 100.00
     * becomes 1E+2 after stripping, which toPlainString prints as "100".
     */
    private static String formatRoundedValue(BigDecimal value, String unitString)
    {
        String displayValue = value
                .setScale(2, RoundingMode.HALF_UP)
                .stripTrailingZeros()
                .toPlainString();
        return displayValue + unitString;
    }
}
