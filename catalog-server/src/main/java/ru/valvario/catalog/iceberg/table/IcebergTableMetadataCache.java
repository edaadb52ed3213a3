/*
 * Caches Iceberg metadata file bytes and object details in one Guava cache keyed by strings,
 * weighted by estimated heap size, with an optional TTL. The cache is absent when the configured
 * size or TTL is zero, and then every lookup misses and every write or invalidation does nothing.
 * Callers build keys with createDetailsKey or createMetadataKey, and wrap read-then-put in
 * withKeyLock so one key is loaded once. A LongAdder tracks the total weight, growing on insert
 * and shrinking in the removal listener, and is exposed with the cache stats through JMX getters.
 */
package ru.valvario.catalog.iceberg.table;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheStats;
import com.google.common.util.concurrent.Striped;
import com.google.inject.Inject;

import io.airlift.slice.SizeOf;

import java.io.IOException;
import java.util.AbstractMap;
import java.util.HashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.LongAdder;
import java.util.concurrent.locks.Lock;
import java.util.function.Predicate;

import org.gaul.modernizer_maven_annotations.SuppressModernizer;
import org.weakref.jmx.Managed;

import ru.valvario.catalog.config.CatalogCacheConfig;
import ru.valvario.catalog.spi.exception.CatalogInternalServerErrorException;

public class IcebergTableMetadataCache {
    /**
     * The overhead of each cache entry is approximated by the instance size of one SimpleEntry.
     */
    private static final int CACHE_ENTRY_INSTANCE_SIZE = SizeOf.instanceSize(AbstractMap.SimpleEntry.class);

    private final Optional<Cache<String, Object>> cache;
    /**
     * 64 striped locks are shared by all keys, so distinct keys may contend on the same lock.
     */
    private final Striped<Lock> keyLock = Striped.lock(64);
    private final LongAdder size = new LongAdder();

    @Inject
    public IcebergTableMetadataCache(CatalogCacheConfig config) {
        Objects.requireNonNull(config, "config");
        cache = buildCache(config.getCacheIcebergTableMetadataSize().toBytes(), config.getCacheIcebergTableMetadataTtl().toMillis());
    }

    @SuppressModernizer
    private Optional<Cache<String, Object>> buildCache(long maxSizeBytes, long ttlMillis) {
        // A zero size or a zero TTL turns caching off completely.
        if (maxSizeBytes == 0 || ttlMillis == 0) {
            return Optional.empty();
        }

        CacheBuilder<String, Object> cacheBuilder = CacheBuilder.newBuilder()
                .maximumWeight(maxSizeBytes)
                .weigher(IcebergTableMetadataCache::entryWeight)
                .removalListener(notification -> addSize(-entryWeight(notification.getKey(), notification.getValue())))
                .recordStats();
        // Only a positive TTL adds expiry; otherwise entries leave only through weight eviction or
        // invalidation.
        if (ttlMillis > 0) {
            cacheBuilder.expireAfterWrite(ttlMillis, TimeUnit.MILLISECONDS);
        }
        return Optional.of(cacheBuilder.build());
    }

    @VisibleForTesting
    public static int entryWeight(String key, Object value) {
        int keySize = (int) SizeOf.estimatedSizeOf(key);
        // Values must be byte[] or IcebergObjectDetails, and any other type throws
        // ClassCastException; a 1000-byte array weighs the array header plus 1000 bytes.
        int valueSize = (int) (value instanceof byte[] array
                ? SizeOf.sizeOfByteArray(array.length)
                : ((IcebergObjectDetails) value).estimatedSize());

        return CACHE_ENTRY_INSTANCE_SIZE + keySize + valueSize;
    }

    public boolean enabled() {
        return cache.isPresent();
    }

    /**
     * The lock is chosen by the key's stripe and held while action runs, and an IOException from
     * action propagates after unlocking.
     */
    public <T> T withKeyLock(String key, KeyAction<T> action) throws IOException {
        Lock lock = keyLock.get(key);
        lock.lock();
        try {
            return action.run();
        } finally {
            lock.unlock();
        }
    }

    byte[] getMetadata(String key) {
        return get(key);
    }

    IcebergObjectDetails getDetails(String key) {
        return get(key);
    }

    private <T> T get(String key) {
        // The cast is unchecked, so the caller must read the same kind it stored under that key,
        // or a ClassCastException surfaces at the caller.
        return cache.isPresent() ? (T) cache.get().getIfPresent(key) : null;
    }

    void putMetadata(String key, byte[] value) {
        put(key, value);
    }

    void putDetails(String key, IcebergObjectDetails value) {
        put(key, value);
    }

    private void put(String key, Object value) {
        if (cache.isEmpty()) {
            return;
        }

        try {
            // get with a loader stores the value only when the key is absent, so an existing entry
            // is kept and the new value is dropped; the weight is added only when the loader runs,
            // matching the one removal subtraction.
            cache.get().get(key, () -> {
                addSize(entryWeight(key, value));
                return value;
            });
        } catch (ExecutionException e) {
            throw new CatalogInternalServerErrorException("Unexpected cache exception: %s".formatted(e.getMessage()), e);
        }
    }

    public static String createDetailsKey(UUID catalogId, UUID namespaceId, String objectName, IcebergTableType objectType) {
        // A details key looks like "<catalogId>.<namespaceId>.orders.<type identifier>", and a
        // metadata key is that string plus "/" and the metadata location.
        return catalogId + "." + namespaceId + "." + objectName + "." + objectType.identifier();
    }

    public static String createMetadataKey(UUID catalogId, UUID namespaceId, String objectName, IcebergTableType objectType, String metadataLocation) {
        return createDetailsKey(catalogId, namespaceId, objectName, objectType) + "/" + metadataLocation;
    }

    public void invalidate(String key) {
        if (cache.isEmpty()) {
            return;
        }

        cache.get().invalidate(key);
    }

    public void invalidateCatalog(UUID catalogId) {
        String catalogIdStr = catalogId.toString();
        // Keys are matched by substring, so any key containing the id string is dropped, whether
        // the id appears as the catalog or namespace part or inside a metadata location.
        invalidateByPredicate(key -> key.contains(catalogIdStr));
    }

    public void invalidateNamespace(UUID namespaceId) {
        String namespaceIdStr = namespaceId.toString();
        invalidateByPredicate(key -> key.contains(namespaceIdStr));
    }

    private void invalidateByPredicate(Predicate<String> predicate) {
        if (cache.isEmpty()) {
            return;
        }

        // Matching keys are collected first and removed afterwards in one invalidateAll call,
        // rather than being removed during the scan.
        Set<String> keysToInvalidate = new HashSet<>();
        for (String key : cache.get().asMap().keySet()) {
            if (predicate.test(key)) {
                keysToInvalidate.add(key);
            }
        }
        cache.get().invalidateAll(keysToInvalidate);
    }

    private void addSize(int delta) {
        size.add(delta);
    }

    @Managed
    public long getRequestCount() {
        // Stats exist because the builder calls recordStats; a disabled cache reports zero.
        return cache.map(Cache::stats).map(CacheStats::requestCount).orElse(0L);
    }

    @Managed
    public long getHitCount() {
        return cache.map(Cache::stats).map(CacheStats::hitCount).orElse(0L);
    }

    @Managed
    public double getHitRate() {
        return cache.map(Cache::stats).map(CacheStats::hitRate).orElse(0.0);
    }

    @Managed
    public long getMissCount() {
        return cache.map(Cache::stats).map(CacheStats::missCount).orElse(0L);
    }

    @Managed
    public double getMissRate() {
        return cache.map(Cache::stats).map(CacheStats::missRate).orElse(0.0);
    }

    @Managed
    public long getEvictionCount() {
        return cache.map(Cache::stats).map(CacheStats::evictionCount).orElse(0L);
    }

    @Managed
    public long getSizeInBytes() {
        // This is the sum of entry weights, an estimate of heap use rather than a measured size.
        return size.longValue();
    }

    @Managed
    public long getEntryCount() {
        return cache.map(Cache::size).orElse(0L);
    }

    @FunctionalInterface
    public interface KeyAction<T> {
        T run() throws IOException;
    }
}
