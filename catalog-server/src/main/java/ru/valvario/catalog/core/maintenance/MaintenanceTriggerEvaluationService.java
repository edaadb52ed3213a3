/*
 * Compiles maintenance trigger conditions against a fixed set of table-statistic variables and
 * helper functions, then evaluates a compiled condition for one table object. The constructor
 * registers every variable type and function signature with the compiler once, and compile passes
 * each parsed condition through LogicalEvaluationOrderTransformer. evaluateForObject inspects the
 * compiled expression to decide which costly per-file data the TableVariableProvider must prepare.
 * It then binds the table-dependent functions, evaluates with a trace collector and returns the
 * outcome with start and end times and the trace. Overflow and a missing table become a false
 * result carrying an error message. The static metadata maps are shared with
 * MaintenanceTriggerTraceCollector, which uses them to format trace values.
 */
package ru.valvario.catalog.core.maintenance;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.inject.Inject;

import io.airlift.log.Logger;
import io.airlift.stats.CounterStat;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.iceberg.exceptions.NoSuchTableException;

import ru.valvario.catalog.CurrentTimeSupplier;
import ru.valvario.catalog.core.maintenance.dsl.CompiledExpression;
import ru.valvario.catalog.core.maintenance.dsl.ExpressionBindings;
import ru.valvario.catalog.core.maintenance.dsl.ExpressionCompiler;
import ru.valvario.catalog.core.maintenance.dsl.ExpressionNode;
import ru.valvario.catalog.core.maintenance.dsl.ExpressionType;
import ru.valvario.catalog.core.maintenance.dsl.FunctionArgumentDefinition;
import ru.valvario.catalog.core.maintenance.dsl.FunctionDefinition;
import ru.valvario.catalog.core.maintenance.dsl.InferredTypeArgumentDefinition;
import ru.valvario.catalog.core.maintenance.dsl.PredicateArgumentDefinition;
import ru.valvario.catalog.core.maintenance.dsl.PredicateEvaluator;
import ru.valvario.catalog.core.maintenance.dsl.ReturnTypeDefinition;
import ru.valvario.catalog.core.maintenance.dsl.VariableDefinition;
import ru.valvario.catalog.core.principal.AuthenticatedPrincipal;
import ru.valvario.catalog.iceberg.table.IcebergObjectExtendedDetails;
import ru.valvario.catalog.iceberg.table.IcebergTableService;
import ru.valvario.catalog.spi.model.MaintenanceTriggerEvaluationResult;

public class MaintenanceTriggerEvaluationService
{
    private static final Logger log = Logger.get(MaintenanceTriggerEvaluationService.class);

    /**
     * Binary multiples: KB is 1024, MB is 1,048,576 and GB is 1,073,741,824 bytes.
     */
    private static final long KB = 1024;
    private static final long MB = KB * 1024;
    private static final long GB = MB * 1024;

    /**
     * Variable names as written in conditions; the constructor registers a variable only when it
     * has an entry in VARIABLE_METADATA.
     */
    static final String VARIABLE_DATA_FILES = "dataFiles";
    static final String VARIABLE_DATA_FILES_SIZE = "dataFilesSize";
    static final String VARIABLE_DATA_RECORDS = "dataRecords";
    static final String VARIABLE_DATA_FILES_WITH_DELETES = "dataFilesWithDeletes";
    static final String VARIABLE_DATA_FILES_WITH_POSITION_DELETES = "dataFilesWithPositionDeletes";
    static final String VARIABLE_DATA_FILES_WITH_EQUALITY_DELETES = "dataFilesWithEqualityDeletes";
    static final String VARIABLE_EQUALITY_DELETE_FILES = "equalityDeleteFiles";
    static final String VARIABLE_EQUALITY_DELETE_FILES_SIZE = "equalityDeleteFilesSize";
    static final String VARIABLE_EQUALITY_DELETE_RECORDS = "equalityDeleteRecords";
    static final String VARIABLE_POSITION_DELETE_FILES = "positionDeleteFiles";
    static final String VARIABLE_POSITION_DELETE_FILES_SIZE = "positionDeleteFilesSize";
    static final String VARIABLE_POSITION_DELETE_RECORDS = "positionDeleteRecords";
    static final String VARIABLE_AVG_DATA_FILE_SIZE = "avgDataFileSize";
    static final String VARIABLE_SNAPSHOTS = "snapshots";
    static final String VARIABLE_OLDEST_SNAPSHOT_AGE = "oldestSnapshotAge";
    static final String VARIABLE_MANIFESTS = "manifests";
    static final String VARIABLE_TIME_SINCE_LAST_UPDATE = "timeSinceLastUpdate";

    /**
     * Per-file fields visible inside a countDataFiles predicate; the keys passed at bind time in
     * evaluateForObject must match these names.
     */
    static final String FIELD_RECORDS = "records";
    static final String FIELD_SIZE = "size";
    static final String FIELD_HAS_DELETES = "hasDeletes";
    static final String FIELD_HAS_POSITION_DELETES = "hasPositionDeletes";
    static final String FIELD_HAS_EQUALITY_DELETES = "hasEqualityDeletes";

    /**
     * Function names as written in conditions.
     */
    static final String FUNCTION_KB = "KB";
    static final String FUNCTION_MB = "MB";
    static final String FUNCTION_GB = "GB";
    static final String FUNCTION_HOURS = "hours";
    static final String FUNCTION_DAYS = "days";
    static final String FUNCTION_COUNT_DATA_FILES = "countDataFiles";
    static final String FUNCTION_TABLE_PROPERTY = "property";

    /**
     * Relative weights, not time units; countDataFiles costs 100 + 1,000 = 1,100.
     */
    private static final long COST_SMALL = 1L;
    private static final long COST_LOAD_TABLE = 100L;
    private static final long COST_LOAD_MANIFEST_LIST = 200L;
    private static final long COST_READ_ALL_MANIFESTS = 1_000L;
    private static final long COST_COUNT_DATA_FILES_FUNCTION = COST_LOAD_TABLE + COST_READ_ALL_MANIFESTS;
    private static final long COST_PLAN_FILES = 1_500L;

    /**
     * If a condition uses any of these variables, deleteAttributionRequested becomes true so the
     * provider attributes delete files to individual data files.
     */
    private static final Set<String> VARIABLES_REQUIRING_DELETE_ATTRIBUTION = Set.of(
            VARIABLE_DATA_FILES_WITH_DELETES,
            VARIABLE_DATA_FILES_WITH_POSITION_DELETES,
            VARIABLE_DATA_FILES_WITH_EQUALITY_DELETES);

    /**
     * The same switch for predicate fields read inside countDataFiles.
     */
    private static final Set<String> PREDICATE_PARAMETER_FIELDS_REQUIRING_DELETE_ATTRIBUTION = Set.of(
            FIELD_HAS_DELETES,
            FIELD_HAS_POSITION_DELETES,
            FIELD_HAS_EQUALITY_DELETES);

    /**
     * Each entry gives the type registered with the compiler, a relative cost and the format used
     * when the value appears in a trace; avgDataFileSize is the only DOUBLE.
     */
    private static final List<VariableMetadata> VARIABLE_METADATA = ImmutableList.copyOf(List.of(
            new VariableMetadata(VARIABLE_DATA_FILES, ExpressionType.LONG, COST_LOAD_MANIFEST_LIST, ExpressionNode.LiteralFormat.PLAIN),
            new VariableMetadata(VARIABLE_DATA_FILES_SIZE, ExpressionType.LONG, COST_READ_ALL_MANIFESTS, ExpressionNode.LiteralFormat.DATA_SIZE),
            new VariableMetadata(VARIABLE_DATA_RECORDS, ExpressionType.LONG, COST_LOAD_MANIFEST_LIST, ExpressionNode.LiteralFormat.PLAIN),
            new VariableMetadata(VARIABLE_DATA_FILES_WITH_DELETES, ExpressionType.LONG, COST_PLAN_FILES, ExpressionNode.LiteralFormat.PLAIN),
            new VariableMetadata(VARIABLE_DATA_FILES_WITH_POSITION_DELETES, ExpressionType.LONG, COST_PLAN_FILES, ExpressionNode.LiteralFormat.PLAIN),
            new VariableMetadata(VARIABLE_DATA_FILES_WITH_EQUALITY_DELETES, ExpressionType.LONG, COST_PLAN_FILES, ExpressionNode.LiteralFormat.PLAIN),
            new VariableMetadata(VARIABLE_EQUALITY_DELETE_FILES, ExpressionType.LONG, COST_READ_ALL_MANIFESTS, ExpressionNode.LiteralFormat.PLAIN),
            new VariableMetadata(VARIABLE_EQUALITY_DELETE_FILES_SIZE, ExpressionType.LONG, COST_READ_ALL_MANIFESTS, ExpressionNode.LiteralFormat.DATA_SIZE),
            new VariableMetadata(VARIABLE_EQUALITY_DELETE_RECORDS, ExpressionType.LONG, COST_READ_ALL_MANIFESTS, ExpressionNode.LiteralFormat.PLAIN),
            new VariableMetadata(VARIABLE_POSITION_DELETE_FILES, ExpressionType.LONG, COST_READ_ALL_MANIFESTS, ExpressionNode.LiteralFormat.PLAIN),
            new VariableMetadata(VARIABLE_POSITION_DELETE_FILES_SIZE, ExpressionType.LONG, COST_READ_ALL_MANIFESTS, ExpressionNode.LiteralFormat.DATA_SIZE),
            new VariableMetadata(VARIABLE_POSITION_DELETE_RECORDS, ExpressionType.LONG, COST_READ_ALL_MANIFESTS, ExpressionNode.LiteralFormat.PLAIN),
            new VariableMetadata(VARIABLE_AVG_DATA_FILE_SIZE, ExpressionType.DOUBLE, COST_READ_ALL_MANIFESTS, ExpressionNode.LiteralFormat.DATA_SIZE),
            new VariableMetadata(VARIABLE_SNAPSHOTS, ExpressionType.LONG, COST_LOAD_TABLE, ExpressionNode.LiteralFormat.PLAIN),
            new VariableMetadata(VARIABLE_OLDEST_SNAPSHOT_AGE, ExpressionType.LONG, COST_LOAD_TABLE, ExpressionNode.LiteralFormat.DURATION),
            new VariableMetadata(VARIABLE_MANIFESTS, ExpressionType.LONG, COST_LOAD_MANIFEST_LIST, ExpressionNode.LiteralFormat.PLAIN),
            new VariableMetadata(VARIABLE_TIME_SINCE_LAST_UPDATE, ExpressionType.LONG, COST_SMALL, ExpressionNode.LiteralFormat.DURATION)));

    /**
     * The PLAIN format listed for property is never read by the trace collector, which takes
     * property's format from its default argument instead.
     */
    private static final List<FunctionMetadata> FUNCTION_METADATA = ImmutableList.copyOf(List.of(
            new FunctionMetadata(FUNCTION_KB, COST_SMALL, ExpressionNode.LiteralFormat.DATA_SIZE),
            new FunctionMetadata(FUNCTION_MB, COST_SMALL, ExpressionNode.LiteralFormat.DATA_SIZE),
            new FunctionMetadata(FUNCTION_GB, COST_SMALL, ExpressionNode.LiteralFormat.DATA_SIZE),
            new FunctionMetadata(FUNCTION_HOURS, COST_SMALL, ExpressionNode.LiteralFormat.DURATION),
            new FunctionMetadata(FUNCTION_DAYS, COST_SMALL, ExpressionNode.LiteralFormat.DURATION),
            new FunctionMetadata(FUNCTION_TABLE_PROPERTY, COST_LOAD_TABLE, ExpressionNode.LiteralFormat.PLAIN),
            new FunctionMetadata(FUNCTION_COUNT_DATA_FILES, COST_COUNT_DATA_FILES_FUNCTION, ExpressionNode.LiteralFormat.PLAIN)));

    /**
     * toImmutableMap throws on a duplicate key during class initialisation, so each name may
     * appear only once in the lists above.
     */
    static final Map<String, VariableMetadata> VARIABLE_METADATA_BY_NAME = VARIABLE_METADATA.stream()
            .collect(ImmutableMap.toImmutableMap(VariableMetadata::name, variableMetadata -> variableMetadata));

    static final Map<String, FunctionMetadata> FUNCTION_METADATA_BY_NAME = FUNCTION_METADATA.stream()
            .collect(ImmutableMap.toImmutableMap(FunctionMetadata::name, functionMetadata -> functionMetadata));

    private final IcebergTableService tableService;
    private final CurrentTimeSupplier currentTimeSupplier;
    private final ExpressionCompiler compiler;

    /**
     * KB through days get eager implementations; property and countDataFiles are declared with
     * Optional.empty() because they need the table and are bound per evaluation in
     * evaluateForObject.
     */
    @Inject
    public MaintenanceTriggerEvaluationService(
            IcebergTableService tableService,
            CurrentTimeSupplier currentTimeSupplier)
    {
        this.tableService = tableService;
        this.currentTimeSupplier = currentTimeSupplier;

        ExpressionCompiler.Builder compilerBuilder = ExpressionCompiler.builder();
        for (VariableMetadata variableMetadata : VARIABLE_METADATA) {
            compilerBuilder.variable(variableMetadata.name(), variableMetadata.type());
        }

        // multiplyExact throws ArithmeticException on overflow, which evaluateForObject turns into
        // a false result; KB(4) is 4,096.
        compilerBuilder.function(new FunctionDefinition(
                FUNCTION_KB,
                ExpressionType.LONG,
                ImmutableList.of(
                        new FunctionArgumentDefinition("n", ExpressionType.LONG)),
                arguments -> Math.multiplyExact(((Number) arguments.getFirst()).longValue(), KB)));
        compilerBuilder.function(new FunctionDefinition(
                FUNCTION_MB,
                ExpressionType.LONG,
                ImmutableList.of(
                        new FunctionArgumentDefinition("n", ExpressionType.LONG)),
                arguments -> Math.multiplyExact(((Number) arguments.getFirst()).longValue(), MB)));
        compilerBuilder.function(new FunctionDefinition(
                FUNCTION_GB,
                ExpressionType.LONG,
                ImmutableList.of(
                        new FunctionArgumentDefinition("n", ExpressionType.LONG)),
                arguments -> Math.multiplyExact(((Number) arguments.getFirst()).longValue(), GB)));
        // Durations are in milliseconds, the unit of timeSinceLastUpdate: hours(2) is 7,200,000
        // and days(1) is 86,400,000.
        compilerBuilder.function(new FunctionDefinition(
                FUNCTION_HOURS,
                ExpressionType.LONG,
                ImmutableList.of(
                        new FunctionArgumentDefinition("n", ExpressionType.LONG)),
                arguments -> Math.multiplyExact(((Number) arguments.getFirst()).longValue(), TimeUnit.HOURS.toMillis(1))));
        compilerBuilder.function(new FunctionDefinition(
                FUNCTION_DAYS,
                ExpressionType.LONG,
                ImmutableList.of(
                        new FunctionArgumentDefinition("n", ExpressionType.LONG)),
                arguments -> Math.multiplyExact(((Number) arguments.getFirst()).longValue(), TimeUnit.DAYS.toMillis(1))));
        // The return type comes from argument index 1, the default, so property('x', 10) is typed
        // LONG and property('x', true) BOOLEAN.
        compilerBuilder.function(new FunctionDefinition(
                FUNCTION_TABLE_PROPERTY,
                new ReturnTypeDefinition.InferredFromArgument(1),
                ImmutableList.of(
                        new FunctionArgumentDefinition("name", ExpressionType.STRING),
                        new InferredTypeArgumentDefinition("default")),
                Optional.empty()));
        // Each data file appears to the predicate as a record with these five fields.
        List<VariableDefinition> dataFileFields = ImmutableList.of(
                new VariableDefinition(FIELD_SIZE, ExpressionType.LONG),
                new VariableDefinition(FIELD_RECORDS, ExpressionType.LONG),
                new VariableDefinition(FIELD_HAS_DELETES, ExpressionType.BOOLEAN),
                new VariableDefinition(FIELD_HAS_POSITION_DELETES, ExpressionType.BOOLEAN),
                new VariableDefinition(FIELD_HAS_EQUALITY_DELETES, ExpressionType.BOOLEAN));
        compilerBuilder.function(new FunctionDefinition(
                FUNCTION_COUNT_DATA_FILES,
                new ReturnTypeDefinition.Fixed(ExpressionType.LONG),
                ImmutableList.of(new PredicateArgumentDefinition("predicate", dataFileFields)),
                Optional.empty()));
        this.compiler = compilerBuilder.build();
    }

    /**
     * Compilation failures propagate to the caller, since evaluateForObject catches errors only
     * while evaluating.
     */
    CompiledExpression compile(String condition)
    {
        return compiler.compile(condition)
                .transform(new LogicalEvaluationOrderTransformer());
    }

    /**
     * The trace collector is created outside the try so that entries recorded before a failure
     * still reach the error result.
     */
    MaintenanceTriggerEvaluationResult evaluateForObject(
            AuthenticatedPrincipal principal,
            String catalogName,
            String namespaceName,
            long updatedAt,
            IcebergObjectExtendedDetails object,
            CompiledExpression expression,
            CounterStat triggerExpressionErrors)
    {
        long startedAt = currentTimeSupplier.currentTimeMillis();
        MaintenanceTriggerTraceCollector traceCollector = new MaintenanceTriggerTraceCollector();
        try {
            // Both flags come from the compiled expression alone, so per-file data and delete
            // attribution are prepared only when the condition can read them.
            boolean countDataFilesUsed = expression.usedFunctions().contains(FUNCTION_COUNT_DATA_FILES);
            boolean deleteAttributionRequested = expression.usesAnyVariable(VARIABLES_REQUIRING_DELETE_ATTRIBUTION)
                    || expression.usesAnyPredicateParameterField(PREDICATE_PARAMETER_FIELDS_REQUIRING_DELETE_ATTRIBUTION);
            // subtractExact throws on overflow, which counts as an expression error. A negative
            // gap, for example startedAt 1,000 and updatedAt 1,500 giving -500, is only logged,
            // and evaluation proceeds with the negative value.
            long timeSinceLastUpdate = Math.subtractExact(startedAt, updatedAt);
            if (timeSinceLastUpdate < 0) {
                log.warn(
                        "Time since last update is negative for object \"%s.%s.%s\". Current time: %d, updated at: %d.",
                        catalogName,
                        namespaceName,
                        object.objectName(),
                        startedAt,
                        updatedAt);
            }
            // try-with-resources closes the provider after evaluation, including when evaluation
            // throws.
            try (TableVariableProvider variableProvider = new TableVariableProvider(
                    tableService,
                    principal,
                    catalogName,
                    namespaceName,
                    object,
                    countDataFilesUsed,
                    deleteAttributionRequested,
                    timeSinceLastUpdate,
                    startedAt)) {
                ExpressionBindings.Builder bindingsBuilder = ExpressionBindings.builder()
                        .addVariableProvider(variableProvider);
                // The predicate arrives as the first argument; the function returns how many files
                // in the provider's stream the predicate accepts, mapping each file's size, record
                // count and delete flags to the FIELD_* keys.
                if (countDataFilesUsed) {
                    // Counts the data files that match the predicate
                    bindingsBuilder.bindFunction(FUNCTION_COUNT_DATA_FILES, arguments -> {
                        PredicateEvaluator predicate = (PredicateEvaluator) arguments.getFirst();
                        return variableProvider.dataFiles()
                                .filter(dataFile -> predicate.evaluate(Map.of(
                                        FIELD_SIZE, dataFile.fileSizeInBytes(),
                                        FIELD_RECORDS, dataFile.recordCount(),
                                        FIELD_HAS_DELETES, dataFile.hasDeletes(),
                                        FIELD_HAS_POSITION_DELETES, dataFile.hasPositionDeletes(),
                                        FIELD_HAS_EQUALITY_DELETES, dataFile.hasEqualityDeletes())))
                                .count();
                    });
                }
                // The method reference keeps property reading from the same provider that serves
                // the variables.
                if (expression.usedFunctions().contains(FUNCTION_TABLE_PROPERTY)) {
                    bindingsBuilder.bindFunction(
                            FUNCTION_TABLE_PROPERTY,
                            new TablePropertyFunction(variableProvider::tableProperties));
                }
                // A successful evaluation carries a null error message.
                boolean result = expression.evaluate(bindingsBuilder.build(), traceCollector);
                return new MaintenanceTriggerEvaluationResult(
                        startedAt,
                        currentTimeSupplier.currentTimeMillis(),
                        result,
                        null,
                        traceCollector.traceEntries());
            }
        }
        catch (ArithmeticException | NoSuchTableException exception) {
            // A missing table returns false without being counted; only ArithmeticException
            // increments triggerExpressionErrors.
            if (!(exception instanceof NoSuchTableException)) {
                triggerExpressionErrors.update(1);
            }
            return new MaintenanceTriggerEvaluationResult(
                    startedAt,
                    currentTimeSupplier.currentTimeMillis(),
                    false,
                    errorMessage(exception),
                    traceCollector.traceEntries());
        }
    }

    /**
     * Falls back to the exception's simple class name when the message is null or blank, so an
     * exception with an empty message reports "NoSuchTableException".
     */
    private static String errorMessage(Exception exception)
    {
        if (exception.getMessage() == null || exception.getMessage().isBlank()) {
            return exception.getClass().getSimpleName();
        }

        return exception.getMessage();
    }

    /**
     * Describes one condition variable; traceFormat tells the trace collector how to render its
     * value.
     */
    record VariableMetadata(
            String name,
            ExpressionType type,
            long evaluationCost,
            ExpressionNode.LiteralFormat traceFormat) {}

    /**
     * Describes one function; traceFormat is used for every function except property.
     */
    record FunctionMetadata(
            String name,
            long evaluationCost,
            ExpressionNode.LiteralFormat traceFormat) {}
}
