// Stand-in for androidx.media3's MimeTypes: the MIME types the player code names.
package androidx.media3.common;

public final class MimeTypes {
    public static final String APPLICATION_M3U8 = "application/x-mpegURL";
    public static final String APPLICATION_MPD = "application/dash+xml";
    public static final String APPLICATION_RTSP = "application/x-rtsp";
    public static final String APPLICATION_SUBRIP = "application/x-subrip";
}
