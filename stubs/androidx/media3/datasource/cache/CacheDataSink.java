// Stand-in for androidx.media3's CacheDataSink: writes what is read from upstream into the cache,
// committing the resource once it has been read to its end.
package androidx.media3.datasource.cache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class CacheDataSink {
    private final Cache cache;
    private File part;
    private FileOutputStream out;
    private String key;

    private CacheDataSink(Cache cache) {
        this.cache = cache;
    }

    void open(String key) throws IOException {
        this.key = key;
        part = new File(cache.fileFor(key).getPath() + ".part");
        part.getParentFile().mkdirs();
        out = new FileOutputStream(part);
    }

    void write(byte[] buffer, int offset, int length) throws IOException {
        out.write(buffer, offset, length);
    }

    void close(boolean complete) throws IOException {
        if (out == null) {
            return;
        }
        out.close();
        out = null;
        // A resource that was not read to its end is deleted here, whereas media3's sink keeps in
        // the cache whatever it has written so far.
        if (complete) {
            cache.commit(part, key);
        } else {
            part.delete();
        }
    }

    public static final class Factory {
        private Cache cache;

        public Factory setCache(Cache cache) {
            this.cache = cache;
            return this;
        }

        CacheDataSink createDataSink() {
            return new CacheDataSink(cache);
        }
    }
}
