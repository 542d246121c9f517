/*
 * Restates Guava's Cache operations and adds isEmpty; LocalCacheImpl implements it by delegating
 * to a Guava cache.
 */
package com.mivaza.blogic.common.cache;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheStats;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;

import javax.annotation.Nullable;

public interface LocalCache<Key,Value> extends Cache<Key,Value> {

    /**
     * Returns null when the key is absent or its entry has expired.
     */
    @Nullable
    @Override
    Value getIfPresent(Object key);

    @Override
    Value get(Key key, Callable<? extends Value> valueLoader) throws ExecutionException;
    @Override
    void put(Key key, Value value);
    @Override
    void putAll(Map<? extends Key, ? extends Value> map);
    @Override
    void invalidate(Object key);
    @Override
    void invalidateAll(Iterable<?> keys);
    @Override
    void invalidateAll();
    @Override
    long size();
    @Override
    CacheStats stats();

    /**
     * True when the cache holds no entries; this method is not part of Guava's Cache.
     */
    boolean isEmpty();

    @Override
    ConcurrentMap asMap();
    @Override
    void cleanUp();
}
