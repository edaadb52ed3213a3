/*
 * Counts requests and failures and times the calls for one API operation. wrap runs a call inside
 * those measurements, and the getters expose the three stats to JMX.
 */
package ru.valvario.catalog.api;

import io.airlift.stats.CounterStat;
import io.airlift.stats.TimeStat;
import io.airlift.stats.TimeStat.BlockTimer;

import java.util.concurrent.TimeUnit;

import org.weakref.jmx.Managed;
import org.weakref.jmx.Nested;

public class ApiMethodStats
{
    private final CounterStat requests = new CounterStat();
    private final CounterStat failures = new CounterStat();
    private final TimeStat time = new TimeStat(TimeUnit.MILLISECONDS);

    /**
     * The timer starts before the request is counted and closes before the catch block runs. A
     * failing call is therefore counted as a request, timed, then counted as a failure and
     * rethrown unchanged. Catching Throwable also covers errors, and precise rethrow keeps the
     * declared exception type at E.
     */
    public <V, E extends Exception> V wrap(ThrowingCallable<V, E> callable)
            throws E
    {
        try (BlockTimer ignored = time.time()) {
            requests.update(1);
            return callable.call();
        }
        catch (Throwable e) {
            failures.update(1);
            throw e;
        }
    }

    /**
     * Applies the same bookkeeping to calls that return no result.
     */
    public <E extends Exception> void wrap(ThrowingRunnable<E> callable)
            throws E
    {
        try (BlockTimer ignored = time.time()) {
            requests.update(1);
            callable.run();
        }
        catch (Throwable e) {
            failures.update(1);
            throw e;
        }
    }

    @Managed
    @Nested
    public CounterStat getRequests()
    {
        return requests;
    }

    @Managed
    @Nested
    public CounterStat getFailures()
    {
        return failures;
    }

    @Managed
    @Nested
    public TimeStat getTime()
    {
        return time;
    }

    public interface ThrowingCallable<V, E extends Exception>
    {
        V call()
                throws E;
    }

    public interface ThrowingRunnable<E extends Exception>
    {
        void run()
                throws E;
    }
}
