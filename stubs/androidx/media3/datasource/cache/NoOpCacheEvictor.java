// Stand-in for androidx.media3's NoOpCacheEvictor: nothing is evicted.
package androidx.media3.datasource.cache;

public final class NoOpCacheEvictor implements CacheEvictor {
}
