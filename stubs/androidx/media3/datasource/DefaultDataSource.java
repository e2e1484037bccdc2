// Stand-in for androidx.media3's DefaultDataSource: local files are read directly, every other
// URI through the upstream (HTTP) factory.
package androidx.media3.datasource;

import android.content.Context;
import android.net.Uri;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class DefaultDataSource implements DataSource {
    private final DataSource upstream;
    private InputStream file;
    private Uri uri;

    private DefaultDataSource(DataSource upstream) {
        this.upstream = upstream;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        uri = dataSpec.uri;
        // Only file URIs are read locally here, and every other URI goes upstream. Media3 also
        // reads scheme-less paths as files and serves asset, content and data URIs itself.
        if ("file".equals(uri.getScheme())) {
            file = new FileInputStream(uri.getPath());
            return file.available();
        }
        return upstream.open(dataSpec);
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (file != null) {
            return file.read(buffer, offset, length);
        }
        return upstream.read(buffer, offset, length);
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public void close() throws IOException {
        if (file != null) {
            file.close();
            file = null;
        } else {
            upstream.close();
        }
    }

    public static final class Factory implements DataSource.Factory {
        private final DataSource.Factory upstreamFactory;

        public Factory(Context context, DataSource.Factory upstreamFactory) {
            this.upstreamFactory = upstreamFactory;
        }

        @Override
        public DataSource createDataSource() {
            return new DefaultDataSource(upstreamFactory.createDataSource());
        }
    }
}
