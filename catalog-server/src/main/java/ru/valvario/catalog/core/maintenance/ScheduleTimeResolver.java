/*
 * Computes when a maintenance schedule next fires. createCronResolver parses a five-field UNIX
 * cron expression once, so a malformed schedule fails when the resolver is created. The returned
 * function converts the epoch-millisecond time into the given zone.
 */
package ru.valvario.catalog.core.maintenance;

import com.cronutils.model.Cron;
import com.cronutils.model.CronType;
import com.cronutils.model.definition.CronDefinition;
import com.cronutils.model.definition.CronDefinitionBuilder;
import com.cronutils.model.time.ExecutionTime;
import com.cronutils.parser.CronParser;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;

@FunctionalInterface
interface ScheduleTimeResolver {

    CronDefinition CRON_DEFINITION = CronDefinitionBuilder.instanceDefinitionFor(CronType.UNIX);

    ScheduleExecutionTime nextExecutionTime(long now);

    static ScheduleTimeResolver createCronResolver(String schedule, ZoneId zoneId) {
        Cron cron = new CronParser(CRON_DEFINITION).parse(schedule);
        return now -> {
            ZonedDateTime time = ZonedDateTime.ofInstant(Instant.ofEpochMilli(now), zoneId);
            // orElseThrow fails if the cron has no next run. For example, with "0 3 * * *" and now
            // at 02:30, the delay is 1800000 ms.
            long timeToNextExecution = ExecutionTime.forCron(cron).timeToNextExecution(time).orElseThrow().toMillis();
            return new ScheduleExecutionTime(now + timeToNextExecution, timeToNextExecution);
        };
    }
}
