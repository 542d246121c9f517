/*
 * Implements LocalCache by forwarding each operation to one Guava cache built in the constructor.
 * The constructors differ only in that cache's configuration: a size bound with access expiry,
 * access or write expiry chosen by CacheType, no limits, or a caller-supplied builder.
 */
package com.mivaza.blogic.common.cache;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheStats;
import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

public class LocalCacheImpl<Key,Value> implements LocalCache<Key,Value> {

    private Cache<Key, Value> delegatedCache;

    /**
     * @param maxSize maximum number of cache entries
     * @param expiration Cache entries expire after this time has passed since their last access
     * @param expirationUnit unit of the expiration
     */
    public LocalCacheImpl(int maxSize, long expiration, TimeUnit expirationUnit) {
        // Guava evicts entries to stay within maxSize and drops any entry unused for the
        // expiration period; for example (1000, 10, MINUTES) keeps at most 1000 entries, each
        // dropped ten minutes after its last use.
        delegatedCache = CacheBuilder.newBuilder()
                .maximumSize( maxSize )
                .expireAfterAccess(expiration, expirationUnit)
                .build();
    }

    public LocalCacheImpl(long expirationAfter,TimeUnit expirationUnit,CacheType cacheType){
        // EXPIRED_AFTER_ACCESS resets the timer on every read or write; EXPIRED_AFTER_WRITE counts
        // only from creation or the last put, which is the mode AuthenticationHandlerImpl uses.
        switch (cacheType){
            case EXPIRED_AFTER_ACCESS:
                delegatedCache = CacheBuilder.newBuilder()
                        .expireAfterAccess(expirationAfter,expirationUnit)
                        .build();
                break;
            case EXPIRED_AFTER_WRITE:
                delegatedCache = CacheBuilder.newBuilder()
                        .expireAfterWrite(expirationAfter,expirationUnit)
                        .build();
                break;
        }
    }

    public LocalCacheImpl(){
        // No size bound or expiry: entries stay until invalidated.
        delegatedCache = CacheBuilder.newBuilder()
                .build();
    }

    public LocalCacheImpl( CacheBuilder<Key,Value> builder ){
        // The caller's builder decides every eviction and expiry rule.
        delegatedCache = builder.build();
    }

    @Nullable
    @Override
    public Value getIfPresent(Object key) {
        return delegatedCache.getIfPresent( key );
    }

    @Override
    public Value get(Key key, Callable<? extends Value> valueLoader) throws ExecutionException {
        return delegatedCache.get( key , valueLoader );
    }

    @Override
    public ImmutableMap<Key, Value> getAllPresent(Iterable<?> keys) {
        return delegatedCache.getAllPresent( keys );
    }

    @Override
    public void put(Key key, Value value) {
        delegatedCache.put( key, value );
    }

    @Override
    public void putAll(Map<? extends Key, ? extends Value> map) {
        delegatedCache.putAll( map );
    }

    @Override
    public void invalidate(Object key) {
        delegatedCache.invalidate( key );
    }

    @Override
    public void invalidateAll(Iterable<?> keys) {
        delegatedCache.invalidateAll( keys );
    }

    @Override
    public void invalidateAll() {
        delegatedCache.invalidateAll();
    }

    @Override
    public long size() {
        return (int) delegatedCache.size();
    }

    @Override
    public CacheStats stats() {
        return delegatedCache.stats();
    }

    @Override
    public boolean isEmpty() {
        // Guava's size is approximate and may still count expired entries not yet cleaned up.
        return delegatedCache.size() == 0;
    }

    @Override
    public ConcurrentMap asMap() {
        return delegatedCache.asMap();
    }

    @Override
    public void cleanUp() {
        // Runs Guava's pending maintenance, such as removing expired entries, which otherwise
        // happens during other cache operations.
        delegatedCache.cleanUp();
    }

    public enum CacheType{
        EXPIRED_AFTER_ACCESS,
        EXPIRED_AFTER_WRITE;
    }
}
