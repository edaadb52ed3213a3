/*
 * Decides whether a moment falls inside a maintenance window made of periods, each of which is a
 * cron start time plus a duration. fromWindow validates the window and builds one cron
 * ExecutionTime per period. The time zone defaults to UTC when absent, and cron strings are parsed
 * with the definition shared with ScheduleTimeResolver. Any invalid input becomes a
 * CatalogBadRequestException. isWithinWindow then tests a timestamp against the periods in that
 * zone's local time.
 */
package ru.valvario.catalog.core.maintenance;

import com.cronutils.model.Cron;
import com.cronutils.model.time.ExecutionTime;
import com.cronutils.parser.CronParser;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import ru.valvario.catalog.spi.exception.CatalogBadRequestException;
import ru.valvario.catalog.spi.model.MaintenancePolicyWindow;
import ru.valvario.catalog.spi.model.MaintenancePolicyWindowPeriod;

class ExecutionWindowResolver {

    private static final ZoneId UTC_TIME_ZONE = ZoneId.of("UTC");

    private final ZoneId zoneId;
    private final List<WindowPeriod> periods;

    private ExecutionWindowResolver(ZoneId zoneId, List<WindowPeriod> periods) {
        this.zoneId = zoneId;
        this.periods = periods;
    }

    static ExecutionWindowResolver fromWindow(MaintenancePolicyWindow window) {
        if (window == null) {
            // A null window yields a null resolver rather than one that always matches or never
            // matches.
            return null;
        }

        ZoneId zoneId;
        try {
            zoneId = (window.getTimeZoneId() == null ? UTC_TIME_ZONE : ZoneId.of(window.getTimeZoneId()));
        } catch (DateTimeException e) {
            throw new CatalogBadRequestException("Invalid timezone ID");
        }

        if (window.getPeriods() == null || window.getPeriods().isEmpty()) {
            throw new CatalogBadRequestException("At least one window period must be specified");
        }

        CronParser parser = new CronParser(ScheduleTimeResolver.CRON_DEFINITION);
        List<WindowPeriod> periods = new ArrayList<>();
        for (MaintenancePolicyWindowPeriod period : window.getPeriods()) {
            // The duration is treated as milliseconds when isWithinWindow compares it against
            // epoch milliseconds.
            if (period.getDuration() == null || period.getDuration() <= 0) {
                throw new CatalogBadRequestException("Period duration must be greater than zero");
            }
            try {
                Cron cron = parser.parse(period.getCron());
                ExecutionTime executionTime = ExecutionTime.forCron(cron);
                periods.add(new WindowPeriod(executionTime, period.getDuration()));
            } catch (IllegalArgumentException e) {
                // cron-utils reports unparsable expressions as IllegalArgumentException, which is
                // rewrapped here with the parser's message.
                throw new CatalogBadRequestException(String.format("Invalid cron schedule: %s", e.getMessage()));
            }
        }

        return new ExecutionWindowResolver(zoneId, periods);
    }

    boolean isWithinWindow(long currentTimeMillis) {
        ZonedDateTime currentTime = ZonedDateTime.ofInstant(Instant.ofEpochMilli(currentTimeMillis), zoneId);
        for (WindowPeriod period : periods) {
            // A time that exactly matches a cron trigger counts as inside the window, even with no
            // earlier trigger.
            if (period.executionTime.isMatch(currentTime)) {
                return true;
            }

            // Otherwise the most recent trigger before now opens a window of durationMillis, with
            // its end inclusive. With a daily 02:00 cron and 3600000, 02:59:59 is inside and
            // 03:00:00.001 is outside.
            Optional<ZonedDateTime> lastExecution = period.executionTime.lastExecution(currentTime);
            if (lastExecution.isPresent()) {
                long lastTriggerMillis = lastExecution.get().toInstant().toEpochMilli();
                if (currentTimeMillis <= lastTriggerMillis + period.durationMillis) {
                    return true;
                }
            }
        }
        // A time outside every period returns false; periods are checked in order and the first
        // match wins.
        return false;
    }

    private record WindowPeriod(ExecutionTime executionTime, long durationMillis) {}
}
