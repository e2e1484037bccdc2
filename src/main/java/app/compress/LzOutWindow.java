/*
 * Output window for an LZ-style decoder. copyMatch repeats bytes already in buffer at the write
 * position pos, never writing past limit, and stores the length it could not write in pendingLen.
 * totalPos bounds which distances are accepted, and lastDist keeps the most recent distance.
 */
package app.compress;

import compression.BufferAllocator;
import compression.CorruptedDataException;

public final class LzOutWindow {
    public int mark = 0;
    public final byte[] buffer;
    public final int windowSize;
    public int pos = 0;
    public int totalPos = 0;
    public int limit = 0;
    public int pendingLen = 0;
    public int lastDist = 0;

    public LzOutWindow(int windowSize, BufferAllocator memoryAllocator) {
        this.windowSize = windowSize;
        this.buffer = memoryAllocator.allocate(windowSize);
    }
    
    // Copies length bytes from distance + 1 back; what does not fit before limit stays pending.
    public final void copyMatch(int distance, int length) throws CorruptedDataException {
        // Distance is zero-based, so 0 means the byte just before pos. A distance reaching
        // totalPos would point before the first written byte.
        if (distance < 0 || distance >= this.totalPos) {
            throw new CorruptedDataException();
        }
        int remaining = this.limit - this.pos;
        if (length > remaining) {
            this.pendingLen = length - remaining;
            length = remaining;
        } else {
            this.pendingLen = 0;
        }
        this.lastDist = distance;
        int srcPos = this.pos - distance - 1;
        if (srcPos < 0) {
            // A negative source wraps to the buffer end. For example, windowSize 8, pos 2 and
            // distance 3 give srcPos -2 and j 6, so the first 2 bytes come from indexes 6 and 7.
            int j = srcPos + this.windowSize;
            int n = this.windowSize - j;
            if (n > length) {
                n = length;
            }
            System.arraycopy(this.buffer, j, this.buffer, this.pos, n);
            this.pos += n;
            length -= n;
            if (length == 0) return;
            srcPos = 0;
        }
        do {
            // srcPos stays fixed, so each pass doubles the chunk. With distance 0 the passes copy
            // 1, 2, then 4 bytes, repeating the pattern while no single arraycopy overlaps itself.
            int n = Math.min(length, this.pos - srcPos);
            System.arraycopy(this.buffer, srcPos, this.buffer, this.pos, n);
            this.pos += n;
            length -= n;
        } while (length > 0);
        if (this.totalPos < this.pos) this.totalPos = this.pos;
    }
}
