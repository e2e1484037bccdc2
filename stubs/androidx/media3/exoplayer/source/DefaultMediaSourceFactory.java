// Stand-in for androidx.media3's DefaultMediaSourceFactory: every item is read through the given
// data source factory (the player stand-in sniffs its format).
package androidx.media3.exoplayer.source;

import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DataSource;
import androidx.media3.extractor.DefaultExtractorsFactory;

public final class DefaultMediaSourceFactory implements MediaSource.Factory {
    private final ProgressiveMediaSource.Factory factory;

    public DefaultMediaSourceFactory(DataSource.Factory dataSourceFactory, DefaultExtractorsFactory extractorsFactory) {
        factory = new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory);
    }

    @Override
    public MediaSource createMediaSource(MediaItem mediaItem) {
        // Always builds a progressive source, whereas media3 builds DASH, HLS or SmoothStreaming
        // sources when the item calls for them.
        return factory.createMediaSource(mediaItem);
    }
}
