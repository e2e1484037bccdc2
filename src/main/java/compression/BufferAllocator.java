/*
 * Each call returns a new zero-filled array of the given size; a negative size throws
 * NegativeArraySizeException.
 */
package compression;

/** Hands out the byte buffers that the decompressor's windows work in. */
public class BufferAllocator {
    public byte[] allocate(int size) {
        return new byte[size];
    }
}
