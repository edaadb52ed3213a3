/*
 * Exposes maintenance operation metrics over JMX. The current and maximum numbers of active
 * operations are read on demand from the suppliers given to the constructor. Three counters track
 * completed operations, operations completed with errors, and start failures. The counters are
 * published as nested managed objects, and nothing in this class increments them, so callers
 * update them through the getters.
 */
package ru.valvario.catalog.core.maintenance;

import io.airlift.stats.CounterStat;

import java.util.function.IntSupplier;

import org.weakref.jmx.Managed;
import org.weakref.jmx.Nested;

public class MaintenanceOperationStats {

    /**
     * Both suppliers are evaluated on every JMX read, so the reported values are live rather than
     * cached.
     */
    private final IntSupplier activeOperationsSupplier;
    private final IntSupplier maxActiveOperationsSupplier;
    private final CounterStat operationsCompleted = new CounterStat();
    private final CounterStat operationsCompletedWithErrors = new CounterStat();
    private final CounterStat operationsStartFailures = new CounterStat();

    public MaintenanceOperationStats(IntSupplier activeOperationsSupplier, IntSupplier maxActiveOperationsSupplier) {
        this.activeOperationsSupplier = activeOperationsSupplier;
        this.maxActiveOperationsSupplier = maxActiveOperationsSupplier;
    }

    @Managed
    public int getActiveOperations() {
        return activeOperationsSupplier.getAsInt();
    }

    @Managed
    public int getMaxActiveOperations() {
        return maxActiveOperationsSupplier.getAsInt();
    }

    @Managed
    @Nested
    public CounterStat getOperationsCompleted() {
        return operationsCompleted;
    }

    @Managed
    @Nested
    public CounterStat getOperationsCompletedWithErrors() {
        return operationsCompletedWithErrors;
    }

    @Managed
    @Nested
    public CounterStat getOperationsStartFailures() {
        return operationsStartFailures;
    }
}
