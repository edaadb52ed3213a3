package ru.valvario.catalog.core;

import io.airlift.log.Logger;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * The abstract class representing an internal set of functionalities related to tracking resource usage.
 * This class encapsulates the basic behaviors and states of a resource's lifecycle,
 * including the acquisition, release, and close operations of the resource.
 *
 * @param <T> the type of resources requiring usage tracking,
 * which must implement the {@link AutoCloseable} interface
 */
public abstract class AbstractUsageAwareResource<T extends AutoCloseable> {
    private static final Logger log = Logger.get(AbstractUsageAwareResource.class);

    private final T resource;
    private final String name;
    private final ReadWriteLock lock = new ReentrantReadWriteLock();
    private final AtomicInteger usageCounter = new AtomicInteger();
    /**
     * Written only under the write lock and read only under the read lock, so the lock also makes
     * changes visible across threads. Once set to true it is never cleared.
     */
    private boolean closeRequested;

    /**
     * Constructs an {@code AbstractUsageAwareResource} with the specified resource and name.
     *
     * @param resource the resource tracked for usage
     * @param name the name of the resource used for logging and identification
     */
    public AbstractUsageAwareResource(T resource, String name) {
        this.resource = Objects.requireNonNull(resource, "resource");
        this.name = Objects.requireNonNull(name, "name");
    }

    /**
     * Returns the name of the resource.
     *
     * @return the name of the resource
     */
    public String name() {
        return name;
    }

    /**
     * Returns the managed resource
     *
     * @return the resource object
     */
    public T resource() {
        return resource;
    }

    /**
     * Called when another entity acquires access to the resource.
     * Increases the usage count of the resource.
     * If the shutdown of the resource has been requested, an exception is thrown.
     *
     * @throws RuntimeException if the request to close the resource has already been received
     */
    public void acquire() {
        // Many acquirers may share the read lock, so the counter must be atomic. close() takes the
        // write lock, so no acquisition can land between close() setting the flag and checking the
        // count.
        lock.readLock().lock();
        try {
            if (closeRequested) {
                throw onStoppingException();
            }
            usageCounter.incrementAndGet();
        }
        finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Called to release the resource after it is no longer needed.
     * Reduces the usage count and closes the resource if the shutdown has been requested
     * and there are no other acquisitions.
     */
    public void release() {
        boolean shouldClose = false;
        lock.readLock().lock();
        try {
            // After close has been requested the count can only fall, so exactly one release sees
            // it reach zero and closes the resource.
            int val = usageCounter.decrementAndGet();
            if (closeRequested && val == 0) {
                shouldClose = true;
            }
        }
        finally {
            lock.readLock().unlock();
        }

        // The resource is closed outside the lock, so a slow close does not block other callers.
        if (shouldClose) {
            doClose();
        }
    }

    /**
     * Marks the resource to be stopped.
     * If the resource is no longer used, it is closed immediately.
     */
    public void close() {
        boolean shouldClose = false;
        lock.writeLock().lock();
        try {
            // A second close() does nothing. Across close() and release(), doClose runs at most
            // once.
            if (!closeRequested) {
                closeRequested = true;

                if (usageCounter.get() == 0) {
                    shouldClose = true;
                }
            }
        }
        finally {
            lock.writeLock().unlock();
        }

        if (shouldClose) {
            doClose();
        }
    }

    /**
     * Returns an exception that is thrown when attempting to acquire the resource
     * after the closure of the resource has been requested.
     *
     * @return an exception indicating that the resource is stopping
     */
    protected abstract RuntimeException onStoppingException();

    /**
     * Executes the closure of the resource with error handling.
     * Logs a warning in case of problems with resource closure.
     */
    private void doClose() {
        try {
            resource.close();
        }
        catch (Throwable e) {
            log.warn(e, String.format("Exception when trying to close resource \"%s\"", name));
        }
    }
}
