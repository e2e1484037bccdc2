// Stand-in for androidx.media3's CacheDataSource: a resource already in the cache is read from
// disk; otherwise it is read from upstream and written to the cache as it goes.
package androidx.media3.datasource.cache;

import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public final class CacheDataSource implements DataSource {
    public static final int FLAG_IGNORE_CACHE_ON_ERROR = 1 << 1;

    private final Cache cache;
    private final DataSource upstream;
    private final CacheDataSink sink;
    private FileInputStream cached;
    private boolean ended;
    private Uri uri;

    private CacheDataSource(Cache cache, DataSource upstream, CacheDataSink sink) {
        this.cache = cache;
        this.upstream = upstream;
        this.sink = sink;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        uri = dataSpec.uri;
        ended = false;
        File file = cache.fileFor(uri.toString());
        if (file.exists()) {
            file.setLastModified(System.currentTimeMillis());
            cached = new FileInputStream(file);
            return file.length();
        }
        long length = upstream.open(dataSpec);
        sink.open(uri.toString());
        return length;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (cached != null) {
            int read = cached.read(buffer, offset, length);
            return read == -1 ? C.RESULT_END_OF_INPUT : read;
        }
        int read = upstream.read(buffer, offset, length);
        if (read == C.RESULT_END_OF_INPUT) {
            ended = true;
        } else {
            sink.write(buffer, offset, read);
        }
        return read;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public void close() throws IOException {
        if (cached != null) {
            cached.close();
            cached = null;
            return;
        }
        sink.close(ended);
        upstream.close();
    }

    public static final class Factory implements DataSource.Factory {
        private Cache cache;
        private DataSource.Factory upstreamFactory;
        private CacheDataSink.Factory sinkFactory;
        private int flags;

        public Factory setCache(Cache cache) {
            this.cache = cache;
            return this;
        }

        public Factory setUpstreamDataSourceFactory(DataSource.Factory upstreamFactory) {
            this.upstreamFactory = upstreamFactory;
            return this;
        }

        public Factory setCacheWriteDataSinkFactory(CacheDataSink.Factory sinkFactory) {
            this.sinkFactory = sinkFactory;
            return this;
        }

        public Factory setFlags(int flags) {
            // The flags are stored but never read, so FLAG_IGNORE_CACHE_ON_ERROR changes nothing
            // here. In media3 that flag sends reads straight to upstream after a cache error.
            this.flags = flags;
            return this;
        }

        @Override
        public DataSource createDataSource() {
            return new CacheDataSource(cache, upstreamFactory.createDataSource(), sinkFactory.createDataSink());
        }
    }
}
