/*
 * Thin FilterInputStream over a BufferedInputStream. Single-byte and ranged reads go straight to
 * the wrapped stream, and read(byte[]) routes through the ranged read with the whole array.
 */
package app.youtube;

import java.io.BufferedInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Passes reads straight to the buffered stream; transferTo reads through them.
 */
public final class BufferedInputStreamWrapper extends FilterInputStream {
   public BufferedInputStreamWrapper(StreamSource outer, BufferedInputStream in) {
      super(in);
   }

   @Override
   public final int read() throws IOException {
      return in.read();
   }

   @Override
   public long transferTo(OutputStream out) throws IOException {
      return super.transferTo(out);
   }

   @Override
   public final int read(byte[] b) throws IOException {
      // This relies on the ranged read below, so the zero-length rule applies to empty arrays as
      // well.
      return read(b, 0, b.length);
   }

   @Override
   public final int read(byte[] b, int offset, int len) throws IOException {
      // A zero length returns 0 without calling the wrapped stream, so an empty request never
      // blocks.
      return len == 0 ? 0 : in.read(b, offset, len);
   }
}
