package ru.valvario.catalog.core.maintenance;

/**
 * The next planned run of a schedule: its absolute time and the delay until it, both in
 * milliseconds.
 */
record ScheduleExecutionTime(
        long timestamp,
        long timeToNextExecution)
{
}
