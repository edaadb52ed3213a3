/*
 * Parses and holds the optimize parameters once, then creates one optimize operation per table
 * with the same threshold and filter. Only file-size-threshold and where are accepted. The
 * threshold falls back to a default of 100 MiB when it is absent, and the where clause stays null
 * when it is absent. Per-table results feed an aggregator with three long counters.
 */
package ru.valvario.catalog.engine.valvario;

import java.util.Map;
import java.util.Set;

import org.jdbi.v3.core.Jdbi;

import ru.valvario.catalog.spi.computeengine.CatalogComputeEngineOperation;
import ru.valvario.catalog.spi.computeengine.CatalogComputeEngineOperationFactory;
import ru.valvario.catalog.spi.computeengine.CatalogTable;
import ru.valvario.catalog.spi.computeengine.result.CompositeComputeEngineResultAggregator;
import ru.valvario.catalog.spi.computeengine.result.ComputeEngineResultAggregator;
import ru.valvario.catalog.spi.computeengine.result.LongAccumulator;

public class CatalogValvaRioOptimizeOperationFactory
        extends AbstractCatalogValvaRioOperationFactory
{
    static final String OPTIMIZE = "optimize";
    static final String PARAM_FILE_SIZE_THRESHOLD = "file-size-threshold";
    /**
     * 100 * 1024 * 1024 = 104857600 bytes; the int product stays within range before it is widened
     * to long.
     */
    static final long DEFAULT_FILE_SIZE_THRESHOLD = 100 * 1024 * 1024;
    static final String PARAM_WHERE = "where";
    private final long fileSizeThresholdBytes;
    private final String whereClause;

    public CatalogValvaRioOptimizeOperationFactory(Map<String, String> params, Jdbi jdbi, boolean resultReturnSupported)
    {
        super(jdbi, resultReturnSupported);
        CatalogComputeEngineOperationFactory.validateNoExtraParameters(OPTIMIZE, params, Set.of(
                PARAM_FILE_SIZE_THRESHOLD,
                PARAM_WHERE));
        // An absent parameter yields DEFAULT_FILE_SIZE_THRESHOLD; a present value goes through
        // parsePositiveLongParameter.
        this.fileSizeThresholdBytes = CatalogComputeEngineOperationFactory.parsePositiveLongParameter(params, PARAM_FILE_SIZE_THRESHOLD, DEFAULT_FILE_SIZE_THRESHOLD);
        // Null when the where parameter is absent, which the operation treats as no filter.
        this.whereClause = params.get(PARAM_WHERE);
    }

    @Override
    public String name()
    {
        return OPTIMIZE;
    }

    @Override
    public CatalogComputeEngineOperation createTableOperation(CatalogTable table)
    {
        return new CatalogValvaRioOptimizeOperation(jdbi, table, fileSizeThresholdBytes, whereClause);
    }

    @Override
    public ComputeEngineResultAggregator doCreateResultAggregator()
    {
        // Keeps one LongAccumulator per counter name: added-data-files, deleted-data-files and
        // deleted-delete-files.
        return CompositeComputeEngineResultAggregator.newBuilder()
                .add("added-data-files", new LongAccumulator())
                .add("deleted-data-files", new LongAccumulator())
                .add("deleted-delete-files", new LongAccumulator())
                .build();
    }
}
