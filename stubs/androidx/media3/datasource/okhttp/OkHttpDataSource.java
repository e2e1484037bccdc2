// Stand-in for androidx.media3's OkHttpDataSource: reads a URI with the given OkHttp client and
// default request headers, reporting to the transfer listener; HTTP and network failures become
// HttpDataSource exceptions with media3's error codes.
package androidx.media3.datasource.okhttp;

import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.common.PlaybackException;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.datasource.TransferListener;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public final class OkHttpDataSource implements DataSource {
    private final Call.Factory callFactory;
    private final Map<String, String> headers;
    private final TransferListener listener;
    private DataSpec dataSpec;
    private Response response;
    private InputStream body;

    private OkHttpDataSource(Call.Factory callFactory, Map<String, String> headers, TransferListener listener) {
        this.callFactory = callFactory;
        this.headers = headers;
        this.listener = listener;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        this.dataSpec = dataSpec;
        if (listener != null) listener.onTransferInitializing(this, dataSpec, true);
        Request.Builder request = new Request.Builder().url(dataSpec.uri.toString());
        for (Map.Entry<String, String> header : headers.entrySet()) {
            request.header(header.getKey(), header.getValue());
        }
        try {
            response = callFactory.newCall(request.build()).execute();
        } catch (IOException e) {
            // Every connect failure gets ERROR_CODE_IO_NETWORK_CONNECTION_FAILED here, whereas
            // media3 reports a socket timeout as ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT.
            throw new HttpDataSource.HttpDataSourceException("Unable to connect: " + e.getMessage(), e,
                    PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED);
        }
        if (!response.isSuccessful()) {
            int code = response.code();
            response.close();
            throw new HttpDataSource.InvalidResponseCodeException(code, response.message());
        }
        body = response.body().byteStream();
        if (listener != null) listener.onTransferStart(this, dataSpec, true);
        return response.body().contentLength();
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        // A failed read throws the stream's IOException unchanged, so ExoPlayerImpl reports it
        // with ERROR_CODE_IO_UNSPECIFIED. Media3 wraps such a failure in HttpDataSourceException
        // and gives it a network error code.
        int read = body.read(buffer, offset, length);
        if (read == -1) {
            return C.RESULT_END_OF_INPUT;
        }
        if (listener != null) listener.onBytesTransferred(this, dataSpec, true, read);
        return read;
    }

    @Override
    public Uri getUri() {
        return dataSpec == null ? null : dataSpec.uri;
    }

    @Override
    public void close() {
        if (response != null) {
            response.close();
            response = null;
            if (listener != null) listener.onTransferEnd(this, dataSpec, true);
        }
    }

    public static final class Factory implements DataSource.Factory {
        private final Call.Factory callFactory;
        private Map<String, String> headers = Collections.emptyMap();
        private TransferListener listener;

        public Factory(Call.Factory callFactory) {
            this.callFactory = callFactory;
        }

        public Factory setDefaultRequestProperties(Map<String, String> headers) {
            this.headers = headers;
            return this;
        }

        public Factory setTransferListener(TransferListener listener) {
            this.listener = listener;
            return this;
        }

        @Override
        public DataSource createDataSource() {
            return new OkHttpDataSource(callFactory, headers, listener);
        }
    }
}
