package ru.valvario.catalog.core;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A class that represents a session to manage the usage and lifecycle of an {@link AbstractUsageAwareResource}.
 * This class encapsulates the behavior of acquiring and releasing a {@link AutoCloseable} resource,
 * ensuring that the resource is appropriately managed according to its usage.
 * Once a {@code UsageAwareResourceSession} is created, it acquires the resource,
 * and the resource is released when the {@code close()} method is invoked.
 *
 * @param <T> the type of resource managed by this session, which must implement {@link AutoCloseable}
 */
public class UsageAwareResourceSession<T extends AutoCloseable>
        implements AutoCloseable
{
    protected final AbstractUsageAwareResource<T> usageAwareResource;
    private final AtomicBoolean closed = new AtomicBoolean();

    public UsageAwareResourceSession(AbstractUsageAwareResource<T> usageAwareResource)
    {
        this.usageAwareResource = usageAwareResource;
        // If acquire throws because the resource is stopping, no session is created and nothing
        // needs releasing.
        usageAwareResource.acquire();
    }

    public T resource()
    {
        return usageAwareResource.resource();
    }

    @Override
    public void close()
    {
        // Only the first close() releases, so repeated closes cannot decrement the usage count
        // twice.
        if (closed.compareAndSet(false, true)) {
            usageAwareResource.release();
        }
    }
}
