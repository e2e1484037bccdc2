// Stand-in for androidx.media3's LeastRecentlyUsedCacheEvictor: once the cache folder holds more
// than maxBytes, the resources read or written longest ago are deleted first.
package androidx.media3.datasource.cache;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

public final class LeastRecentlyUsedCacheEvictor implements CacheEvictor {
    private final long maxBytes;

    public LeastRecentlyUsedCacheEvictor(long maxBytes) {
        this.maxBytes = maxBytes;
    }

    @Override
    public void onResourceAdded(File dir) {
        // Eviction runs only after a commit, whereas media3's evictor also makes room when a write
        // of known length starts.
        File[] files = dir.listFiles(file -> !file.getName().endsWith(".part"));
        if (files == null) {
            return;
        }
        long total = 0;
        for (File file : files) {
            total += file.length();
        }
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        for (int i = 0; i < files.length && total > maxBytes; i++) {
            total -= files[i].length();
            files[i].delete();
        }
    }
}
