/*
 * Throttles progress events for one extraction request, posting a new one only after enough bytes
 * or a whole percent point of change.
 */
package app.php;

public final class ProgressTracker {
    public final ArchiveExtractPlugin plugin;
    public final String requestId;
    public final long totalBytes;
    public long bytesDone;
    public long lastReportedBytes;
    public int lastPercent;

    public ProgressTracker(ArchiveExtractPlugin plugin, String requestId, long totalBytes) {
        this.plugin = plugin;
        this.requestId = requestId;
        this.totalBytes = totalBytes;
        // Sentinel for nothing reported yet, so the first call always posts.
        lastReportedBytes = Long.MIN_VALUE;
        lastPercent = -1;
    }

    // Stores the byte count and posts a progress event unless the change since the last one is too small.
    public final void reportProgress(long bytes, boolean force) {
        long clamped;
        bytesDone = bytes;
        if (bytes < 0) {
            clamped = 0;
        } else if (totalBytes > 0 && bytes > totalBytes) {
            clamped = totalBytes;
        } else {
            clamped = bytes;
        }
        int percent = -1;
        if (totalBytes > 0) {
            // For example 1,048,576 of 10,485,760 bytes gives 10; with a total of 0 the percent
            // stays -1 and only the 512 KiB step applies.
            percent = (int) ((100 * clamped) / totalBytes);
        }
        if (!force && lastReportedBytes != Long.MIN_VALUE && clamped != totalBytes) {
            // Small steps are dropped: if 10% was last reported at 10,485,760 of 104,857,600
            // bytes, a call at 10,900,000 posts nothing.
            if (clamped - lastReportedBytes < 524288 && (percent < 0 || percent == lastPercent)) {
                return;
            }
        }
        lastReportedBytes = clamped;
        lastPercent = percent;
        plugin.mainHandler.post(new EventDispatchTask(plugin, requestId, clamped, totalBytes, 0));
    }
}
