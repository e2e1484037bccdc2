// Stand-in for androidx.media3's HttpDataSource errors: an HTTP failure with media3's error code.
package androidx.media3.datasource;

import java.io.IOException;

public final class HttpDataSource {
    public static class HttpDataSourceException extends IOException {
        public final int reason;

        public HttpDataSourceException(String message, Throwable cause, int reason) {
            super(message, cause);
            this.reason = reason;
        }
    }

    public static final class InvalidResponseCodeException extends HttpDataSourceException {
        public final int responseCode;

        public InvalidResponseCodeException(int responseCode, String message) {
            // Appends the response message after the code, whereas media3's message holds only the
            // response code.
            super("Response code: " + responseCode + " " + message, null,
                    androidx.media3.common.PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS);
            this.responseCode = responseCode;
        }
    }
}
