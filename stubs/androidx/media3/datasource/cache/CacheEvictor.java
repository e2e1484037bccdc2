// Stand-in for androidx.media3's CacheEvictor.
package androidx.media3.datasource.cache;

public interface CacheEvictor {
}
