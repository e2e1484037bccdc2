// Stand-in for androidx.media3's MediaSource: a media item and the data source factory it is read
// through.
package androidx.media3.exoplayer.source;

import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DataSource;

public interface MediaSource {
    MediaItem getMediaItem();

    /**
     * Only this stub exposes the data source factory; media3's MediaSource has no such getter.
     */
    DataSource.Factory getDataSourceFactory();

    interface Factory {
        MediaSource createMediaSource(MediaItem mediaItem);
    }
}
