/*
 * Provides per-table read and write locking through a fixed array of 128 read-write locks, picking
 * a stripe from the table key's hash. Unrelated tables can share a stripe and then block each
 * other, but memory stays fixed however many tables exist. Each helper locks, runs the command and
 * unlocks in finally. The two-key write variant takes its stripes in ascending order.
 */
package ru.valvario.catalog.iceberg.table;

import com.google.inject.Inject;

import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Supplier;

public class IcebergTableLockService {
    private static final int STRIPE_COUNT = 128;

    private final ReentrantReadWriteLock[] locks = new ReentrantReadWriteLock[STRIPE_COUNT];

    @Inject
    public IcebergTableLockService() {
        for (int i = 0; i < locks.length; ++i) {
            locks[i] = new ReentrantReadWriteLock();
        }
    }

    /**
     * The Runnable overloads wrap the command in a Supplier that returns null, so the locking
     * logic lives in one place.
     */
    void withReadLock(IcebergTableKey key, Runnable command) {
        withReadLock(key, () -> {
            command.run();
            return null;
        });
    }

    <T> T withReadLock(IcebergTableKey key, Supplier<T> command) {
        int index = index(key);
        locks[index].readLock().lock();
        try {
            return command.get();
        } finally {
            locks[index].readLock().unlock();
        }
    }

    void withWriteLock(IcebergTableKey key, Runnable command) {
        withWriteLock(key, () -> {
            command.run();
            return null;
        });
    }

    <T> T withWriteLock(IcebergTableKey key, Supplier<T> command) {
        int index = index(key);
        locks[index].writeLock().lock();
        try {
            return command.get();
        } finally {
            locks[index].writeLock().unlock();
        }
    }

    void withWriteLock(IcebergTableKey key1, IcebergTableKey key2, Runnable command) {
        withWriteLock(key1, key2, () -> {
            command.run();
            return null;
        });
    }

    <T> T withWriteLock(IcebergTableKey key1, IcebergTableKey key2, Supplier<T> command) {
        int index1 = index(key1);
        int index2 = index(key2);
        // When both keys land on the same stripe the lock is taken once, so exactly one unlock is
        // needed.
        if (index1 == index2) {
            locks[index1].writeLock().lock();
            try {
                return command.get();
            } finally {
                locks[index1].writeLock().unlock();
            }
        }
        // Stripes are always locked lower index first, so two threads locking the same pair in
        // opposite argument order cannot deadlock; keys on stripes 7 and 3 both lock 3, then 7.
        if (index2 < index1) {
            int tmp = index1;
            index1 = index2;
            index2 = tmp;
        }

        locks[index1].writeLock().lock();
        locks[index2].writeLock().lock();
        try {
            return command.get();
        } finally {
            locks[index1].writeLock().unlock();
            locks[index2].writeLock().unlock();
        }
    }

    private int index(IcebergTableKey key) {
        // Math.abs of Integer.MIN_VALUE stays negative, but that value is a multiple of 128, so
        // the remainder is 0; every index therefore falls in 0..127.
        return Math.abs(key.hashCode()) % locks.length;
    }
}
