// Stand-in for androidx.media3's SimpleCache: one file a resource in the cache folder, named by its
// URL-encoded key; its evictor runs after each commit.
package androidx.media3.datasource.cache;

import androidx.media3.database.StandaloneDatabaseProvider;

import java.io.File;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

public final class SimpleCache implements Cache {
    private final File dir;
    private final CacheEvictor evictor;

    public SimpleCache(File dir, CacheEvictor evictor, StandaloneDatabaseProvider databaseProvider) {
        this.dir = dir;
        this.evictor = evictor;
        // Takes no lock on the folder, whereas media3 throws IllegalStateException when a second
        // SimpleCache opens a folder that is already in use.
        dir.mkdirs();
    }

    @Override
    public Set<String> getKeys() {
        Set<String> keys = new HashSet<>();
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (!file.getName().endsWith(".part")) {
                    keys.add(URLDecoder.decode(file.getName(), StandardCharsets.UTF_8));
                }
            }
        }
        return keys;
    }

    @Override
    public File fileFor(String key) {
        return new File(dir, URLEncoder.encode(key, StandardCharsets.UTF_8));
    }

    @Override
    public void commit(File part, String key) {
        part.renameTo(fileFor(key));
        evictor.onResourceAdded(dir);
    }
}
