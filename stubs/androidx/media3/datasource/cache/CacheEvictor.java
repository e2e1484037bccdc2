// Stand-in for androidx.media3's CacheEvictor.
package androidx.media3.datasource.cache;

import java.io.File;

public interface CacheEvictor {
    /** Called after a resource is committed to the cache folder. */
    void onResourceAdded(File dir);
}
