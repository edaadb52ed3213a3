/*
 * Exposes maintenance policy evaluation metrics over JMX through the weakref jmx annotations. Two
 * kinds of value sit side by side. Gauges are read live from suppliers handed to the constructor,
 * so each JMX read runs the supplier and reports whatever its owner holds at that moment. Airlift
 * counters and timers are created and owned here but never updated here. Code that evaluates
 * policies or cleans up deletions gets those objects through the getters and records into them,
 * and @Nested makes their own managed attributes appear under each getter's name.
 */
package ru.valvario.catalog.core.maintenance;

import io.airlift.stats.CounterStat;
import io.airlift.stats.TimeStat;

import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;

import org.weakref.jmx.Managed;
import org.weakref.jmx.Nested;

public class MaintenancePolicyEvaluationStats {
    /**
     * Gauge sources are not null-checked, so a null supplier only fails when its getter is read,
     * as a NullPointerException from that JMX read.
     */
    private final LongSupplier totalPoliciesSupplier;
    private final LongSupplier eligiblePoliciesSupplier;
    private final LongSupplier activeEvaluatorsSupplier;
    private final LongSupplier maxActiveEvaluatorsSupplier;
    private final LongSupplier queuedTriggeredOperationsSupplier;
    private final LongSupplier queuedTriggeredMaxAgeSupplier;
    private final LongSupplier pendingPolicyDeletionsSupplier;
    private final LongSupplier pendingRuleDeletionsSupplier;
    private final LongSupplier pendingDeletionMaxAgeSupplier;

    /**
     * Created once per instance and handed out by reference, so every caller of a getter records
     * into the same shared object and all recordings add up there.
     */
    private final CounterStat evaluationCycles = new CounterStat();
    /**
     * The three TimeStat fields report durations in milliseconds, the unit fixed at construction.
     */
    private final TimeStat evaluationCycleTime = new TimeStat(TimeUnit.MILLISECONDS);
    private final TimeStat candidateEvaluationTime = new TimeStat(TimeUnit.MILLISECONDS);
    private final CounterStat triggeredOperations = new CounterStat();
    private final CounterStat candidatesFound = new CounterStat();
    private final CounterStat candidatesSearchFailures = new CounterStat();
    private final CounterStat candidatesEvaluationFailures = new CounterStat();
    private final CounterStat triggerExpressionErrors = new CounterStat();
    private final TimeStat deletionCleanupTime = new TimeStat(TimeUnit.MILLISECONDS);
    private final CounterStat deletionCleanupErrors = new CounterStat();
    private final CounterStat deletedRuleStateRows = new CounterStat();
    private final CounterStat deletedEvaluationLogRows = new CounterStat();

    /**
     * Only stores the suppliers and evaluates none of them. All nine share the type LongSupplier,
     * so two swapped arguments would still compile and would report the wrong gauge.
     */
    public MaintenancePolicyEvaluationStats(LongSupplier totalPoliciesSupplier,
            LongSupplier eligiblePoliciesSupplier,
            LongSupplier activeEvaluatorsSupplier,
            LongSupplier maxActiveEvaluatorsSupplier,
            LongSupplier queuedTriggeredOperationsSupplier,
            LongSupplier queuedTriggeredMaxAgeSupplier,
            LongSupplier pendingPolicyDeletionsSupplier,
            LongSupplier pendingRuleDeletionsSupplier,
            LongSupplier pendingDeletionMaxAgeSupplier) {
        this.totalPoliciesSupplier = totalPoliciesSupplier;
        this.eligiblePoliciesSupplier = eligiblePoliciesSupplier;
        this.activeEvaluatorsSupplier = activeEvaluatorsSupplier;
        this.maxActiveEvaluatorsSupplier = maxActiveEvaluatorsSupplier;
        this.queuedTriggeredOperationsSupplier = queuedTriggeredOperationsSupplier;
        this.queuedTriggeredMaxAgeSupplier = queuedTriggeredMaxAgeSupplier;
        this.pendingPolicyDeletionsSupplier = pendingPolicyDeletionsSupplier;
        this.pendingRuleDeletionsSupplier = pendingRuleDeletionsSupplier;
        this.pendingDeletionMaxAgeSupplier = pendingDeletionMaxAgeSupplier;
    }

    /**
     * Each plain long getter calls its supplier on every read with no caching, so the value is
     * exactly as fresh, and as costly, as that supplier.
     */
    @Managed
    public long getTotalPolicies() {
        return totalPoliciesSupplier.getAsLong();
    }

    @Managed
    public long getEligiblePolicies() {
        return eligiblePoliciesSupplier.getAsLong();
    }

    @Managed
    public long getActiveEvaluators() {
        return activeEvaluatorsSupplier.getAsLong();
    }

    @Managed
    public long getMaxActiveEvaluators() {
        return maxActiveEvaluatorsSupplier.getAsLong();
    }

    @Managed
    public long getQueuedTriggeredOperations() {
        return queuedTriggeredOperationsSupplier.getAsLong();
    }

    @Managed
    public long getQueuedTriggeredMaxAge() {
        return queuedTriggeredMaxAgeSupplier.getAsLong();
    }

    /**
     * Returns the live counter rather than a snapshot; callers update it in place and JMX reads
     * its nested attributes.
     */
    @Managed
    @Nested
    public CounterStat getEvaluationCycles() {
        return evaluationCycles;
    }

    @Managed
    @Nested
    public TimeStat getEvaluationCycleTime() {
        return evaluationCycleTime;
    }

    @Managed
    @Nested
    public CounterStat getTriggeredOperations() {
        return triggeredOperations;
    }

    @Managed
    @Nested
    public TimeStat getCandidateEvaluationTime() {
        return candidateEvaluationTime;
    }

    @Managed
    @Nested
    public CounterStat getCandidatesFound() {
        return candidatesFound;
    }

    @Managed
    @Nested
    public CounterStat getCandidatesSearchFailures() {
        return candidatesSearchFailures;
    }

    @Managed
    @Nested
    public CounterStat getCandidatesEvaluationFailures() {
        return candidatesEvaluationFailures;
    }

    @Managed
    @Nested
    public CounterStat getTriggerExpressionErrors() {
        return triggerExpressionErrors;
    }

    /**
     * The deletion gauges follow the same live-read pattern as the policy gauges above; the units
     * of the max-age values come from the suppliers, not from this class.
     */
    @Managed
    public long getPendingPolicyDeletions() {
        return pendingPolicyDeletionsSupplier.getAsLong();
    }

    @Managed
    public long getPendingRuleDeletions() {
        return pendingRuleDeletionsSupplier.getAsLong();
    }

    @Managed
    public long getPendingDeletionMaxAge() {
        return pendingDeletionMaxAgeSupplier.getAsLong();
    }

    /**
     * Callers record the time spent in deletion cleanup here; the error and deleted-row counters
     * below likewise grow only by what callers add.
     */
    @Managed
    @Nested
    public TimeStat getDeletionCleanupTime() {
        return deletionCleanupTime;
    }

    @Managed
    @Nested
    public CounterStat getDeletionCleanupErrors() {
        return deletionCleanupErrors;
    }

    @Managed
    @Nested
    public CounterStat getDeletedRuleStateRows() {
        return deletedRuleStateRows;
    }

    @Managed
    @Nested
    public CounterStat getDeletedEvaluationLogRows() {
        return deletedEvaluationLogRows;
    }
}
