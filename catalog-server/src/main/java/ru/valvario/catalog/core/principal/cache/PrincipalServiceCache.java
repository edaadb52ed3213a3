/*
 * Keeps an optional, size-bounded cache of principal entries, reachable by principal name or by
 * access token id, in one Guava cache whose keys carry a flag that keeps the two namespaces apart.
 * Entries are weighed by estimated memory size, a running byte total is raised in the put loaders
 * and lowered in the removal listener, and entries expire a set time after being written. A
 * read-write lock exists whenever the cache does, and callers run tasks under it. With caching
 * off, every lookup misses, puts and invalidations do nothing, tasks run unlocked and every
 * statistic reads zero.
 */
package ru.valvario.catalog.core.principal.cache;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Verify;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheStats;
import com.google.inject.Inject;

import io.airlift.slice.SizeOf;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.LongAdder;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Supplier;

import org.gaul.modernizer_maven_annotations.SuppressModernizer;
import org.weakref.jmx.Managed;

import ru.valvario.catalog.config.CatalogCacheConfig;
import ru.valvario.catalog.spi.exception.CatalogInternalServerErrorException;

public class PrincipalServiceCache
{
    /**
     * Per-entry overhead added to each weight, taken as the instance size of
     * AbstractMap.SimpleEntry.
     */
    private static final int COLLECTION_ENTRY_INSTANCE_SIZE = SizeOf.instanceSize(AbstractMap.SimpleEntry.class);

    /**
     * Empty when caching is disabled; every public operation checks it first.
     */
    private final Optional<Cache<PrincipalServiceCacheKey, PrincipalServiceCacheEntry>> cache;
    private final Optional<ReadWriteLock> cacheLock;
    /**
     * A LongAdder accepts concurrent adds from loaders and the removal listener without locking.
     */
    private final LongAdder size = new LongAdder();

    @Inject
    public PrincipalServiceCache(CatalogCacheConfig config)
    {
        Objects.requireNonNull(config);

        this.cache = buildCache(
                config.getCachePrincipalSize().toBytes(),
                config.getCachePrincipalTtl().toMillis());
        // The lock is created only together with the cache, so disabling caching also removes
        // locking from withReadLock and withWriteLock.
        this.cacheLock = cache.map(c -> new ReentrantReadWriteLock());
    }

    @SuppressModernizer
    private Optional<Cache<PrincipalServiceCacheKey, PrincipalServiceCacheEntry>> buildCache(
            long maxSizeBytes,
            long ttlMillis)
    {
        // A zero size or a zero TTL disables caching entirely; a TTL of 0 ms gives no cache rather
        // than entries that expire at once.
        if (maxSizeBytes == 0 || ttlMillis == 0) {
            return Optional.empty();
        }

        CacheBuilder<PrincipalServiceCacheKey, PrincipalServiceCacheEntry> cacheBuilder = CacheBuilder.newBuilder()
                .maximumWeight(maxSizeBytes)
                .weigher(PrincipalServiceCache::entryWeight)
                .removalListener(notification -> {
                    Verify.verify(notification.getKey() != null);
                    Verify.verify(notification.getValue() != null);
                    addSize(-entryWeight(notification.getKey(), notification.getValue()));
                })
                .recordStats();

        // A negative TTL keeps the cache but without expiry; only a positive value sets
        // expire-after-write.
        if (ttlMillis > 0) {
            cacheBuilder.expireAfterWrite(ttlMillis, TimeUnit.MILLISECONDS);
        }

        return Optional.of(cacheBuilder.build());
    }

    public Optional<PrincipalServiceCacheEntry> getByPrincipalName(String principalName)
    {
        PrincipalServiceCacheKey key = principalKey(principalName);
        if (cache.isPresent()) {
            return Optional.ofNullable(cache.get().getIfPresent(key));
        }

        return Optional.empty();
    }

    public void putPrincipalName(PrincipalServiceCacheEntry entry)
    {
        if (cache.isPresent()) {
            PrincipalServiceCacheKey key = principalKey(entry.name());

            try {
                // get with a loader stores the entry only if the key is absent, so an entry
                // already cached under this name is kept and the new one is dropped; the loader is
                // the only place the size grows, so a present key adds nothing.
                cache.get().get(key, () -> {
                    addSize(entryWeight(key, entry));
                    return entry;
                });
            }
            catch (ExecutionException e) {
                // The loader throws no checked exception, so this covers only unexpected failures
                // inside the cache.
                throw new CatalogInternalServerErrorException("Unexpected cache exception: " + e.getMessage(), e);
            }
        }
    }

    public Optional<PrincipalServiceCacheEntry> getByAccessTokenId(String accessTokenId, String accessToken)
    {
        if (cache.isPresent()) {
            PrincipalServiceCacheKey key = accessTokenIdKey(accessTokenId);

            PrincipalServiceCacheEntry value = cache.get().getIfPresent(key);
            // A hit also requires the stored token text to equal the one presented, so the same id
            // used with a different token misses.
            if (value != null && value.accessToken().equals(accessToken)) {
                return Optional.of(value);
            }
        }

        return Optional.empty();
    }

    public void putAccessTokenId(String accessTokenId, PrincipalServiceCacheEntry entry)
    {
        if (cache.isPresent()) {
            PrincipalServiceCacheKey key = accessTokenIdKey(accessTokenId);

            try {
                // As with names, an entry already cached under this token id is kept and the size
                // is raised only when the loader runs.
                cache.get().get(key, () -> {
                    addSize(entryWeight(key, entry));
                    return entry;
                });
            }
            catch (ExecutionException e) {
                throw new CatalogInternalServerErrorException("Unexpected cache exception: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Removes the name entry and each listed token entry; absent keys are ignored, and an empty
     * collection removes only the name entry.
     */
    public void invalidatePrincipalNameAndAccessTokenIds(String principalName, Collection<String> accessTokenIds)
    {
        if (cache.isPresent()) {
            cache.get().invalidate(principalKey(principalName));

            for (String accessTokenId : accessTokenIds) {
                cache.get().invalidate(accessTokenIdKey(accessTokenId));
            }
        }
    }

    public void invalidateAccessTokenId(String accessTokenId)
    {
        if (cache.isPresent()) {
            cache.get().invalidate(accessTokenIdKey(accessTokenId));
        }
    }

    /**
     * Name keys carry false and token-id keys carry true, so a principal name equal to some token
     * id never collides with it.
     */
    private static PrincipalServiceCacheKey principalKey(String principalName)
    {
        return new PrincipalServiceCacheKey(principalName, false);
    }

    private static PrincipalServiceCacheKey accessTokenIdKey(String accessTokenId)
    {
        return new PrincipalServiceCacheKey(accessTokenId, true);
    }

    public void withWriteLock(Runnable task)
    {
        // Wraps the Runnable as a Supplier returning null so both overloads share one locking
        // path.
        withWriteLock(() -> {
            task.run();
            return null;
        });
    }

    public <T> T withWriteLock(Supplier<T> task)
    {
        // The lock is held for the whole task and released in finally even when the task throws.
        if (cacheLock.isPresent()) {
            cacheLock.get().writeLock().lock();
            try {
                return task.get();
            } finally {
                cacheLock.get().writeLock().unlock();
            }
        }

        return task.get();
    }

    /**
     * ReentrantReadWriteLock does not upgrade a read lock, so calling withWriteLock inside
     * withReadLock on the same thread blocks forever.
     */
    public <T> T withReadLock(Supplier<T> task)
    {
        if (cacheLock.isPresent()) {
            cacheLock.get().readLock().lock();
            try {
                return task.get();
            } finally {
                cacheLock.get().readLock().unlock();
            }
        }

        return task.get();
    }

    @VisibleForTesting
    public boolean enabled()
    {
        return cache.isPresent();
    }

    @Managed
    public long getRequestCount()
    {
        // These counters come from recordStats, which buildCache always enables when a cache
        // exists.
        return cache.map(Cache::stats).map(CacheStats::requestCount).orElse(0L);
    }

    @Managed
    public long getHitCount()
    {
        return cache.map(Cache::stats).map(CacheStats::hitCount).orElse(0L);
    }

    @Managed
    public double getHitRate()
    {
        return cache.map(Cache::stats).map(CacheStats::hitRate).orElse(0.0);
    }

    @Managed
    public long getMissCount()
    {
        return cache.map(Cache::stats).map(CacheStats::missCount).orElse(0L);
    }

    @Managed
    public double getMissRate()
    {
        return cache.map(Cache::stats).map(CacheStats::missRate).orElse(0.0);
    }

    @Managed
    public long getEvictionCount()
    {
        return cache.map(Cache::stats).map(CacheStats::evictionCount).orElse(0L);
    }

    @Managed
    public long getSizeInBytes()
    {
        // Reads the running total kept by the loaders and the removal listener, not a figure from
        // Guava.
        return size.longValue();
    }

    @Managed
    public long getEntryCount()
    {
        // Guava reports this entry count as approximate.
        return cache.map(Cache::size).orElse(0L);
    }

    private void addSize(int delta)
    {
        size.add(delta);
    }

    @VisibleForTesting
    public static int entryWeight(PrincipalServiceCacheKey key, PrincipalServiceCacheEntry value)
    {
        // The weigher and the removal listener both call this method, so each entry adds and later
        // subtracts the same amount; for example, a key estimated at 56 bytes and a value at 300
        // bytes weigh the entry overhead plus 356.
        int keySize = key.estimatedSize();
        int valueSize = value.estimatedSize();

        return COLLECTION_ENTRY_INSTANCE_SIZE + keySize + valueSize;
    }
}
