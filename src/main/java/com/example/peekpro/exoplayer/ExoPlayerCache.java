/*
 * Wraps a caller-supplied upstream DataSource.Factory in one process-wide disk cache, so media
 * reads and writes go through the same SimpleCache. The cache and its database provider are built
 * lazily on first use from the application context and then kept for the rest of the process.
 */
package com.example.peekpro.exoplayer;

import android.content.Context;

import androidx.media3.database.StandaloneDatabaseProvider;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.cache.Cache;
import androidx.media3.datasource.cache.CacheDataSink;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor;
import androidx.media3.datasource.cache.SimpleCache;

import java.io.File;

/**
 * ExoPlayer 片段缓存单例
 *
 * 外层提供上游 DataSource.Factory，此处包一层磁盘缓存。
 */
public final class ExoPlayerCache {

    private static final String CACHE_DIR_NAME = "exo";
    // 缓存上限：超出后淘汰最久未用的片段
    private static final long MAX_CACHE_BYTES = 512L * 1024 * 1024;

    /**
     * Written once under the lock in getCache; volatile lets the unlocked fast path see a fully
     * built cache.
     */
    private static volatile SimpleCache cache;
    private static volatile StandaloneDatabaseProvider databaseProvider;

    public static final ExoPlayerCache INSTANCE = new ExoPlayerCache();

    private ExoPlayerCache() {}

    /**
     * 构建带缓存的数据源工厂，供 ExoPlayer 多媒体源加载使用。
     *
     * @param context          用于缓存目录与数据库
     * @param upstreamFactory  上游数据源
     * @return DataSource.Factory，底层读取经过磁盘缓存
     */
    public DataSource.Factory buildDataSourceFactory(Context context, DataSource.Factory upstreamFactory) {
        Cache sharedCache = getCache(context);
        // Reads and writes share one cache instance; with FLAG_IGNORE_CACHE_ON_ERROR, a failed
        // cache operation makes the request bypass the cache and use the upstream source instead
        // of failing.
        return new CacheDataSource.Factory()
                .setCache(sharedCache)
                .setUpstreamDataSourceFactory(upstreamFactory)
                .setCacheWriteDataSinkFactory(new CacheDataSink.Factory().setCache(sharedCache))
                .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);
    }

    public Cache getCache(Context context) {
        SimpleCache localCache = cache;
        if (localCache != null) {
            return localCache;
        }
        // Double-checked locking: the second read inside the lock stops two threads that both saw
        // null from each building a SimpleCache over the same directory. Locking on this acts as a
        // global lock because the private constructor leaves INSTANCE as the only object.
        synchronized (this) {
            localCache = cache;
            if (localCache != null) {
                return localCache;
            }
            cache = localCache = createCache(context.getApplicationContext());
        }
        return localCache;
    }

    private SimpleCache createCache(Context context) {
        File cacheDir = new File(context.getCacheDir(), CACHE_DIR_NAME);
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        StandaloneDatabaseProvider dbProvider = databaseProvider;
        if (dbProvider == null) {
            databaseProvider = dbProvider = new StandaloneDatabaseProvider(context);
        }
        // 最近最少使用淘汰（LeastRecentlyUsedCacheEvictor）
        return new SimpleCache(cacheDir, new LeastRecentlyUsedCacheEvictor(MAX_CACHE_BYTES), dbProvider);
    }
}
