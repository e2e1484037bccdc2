/*
 * Tests LzOutWindow.copyMatch, which copies bytes that start distance plus one positions behind
 * the write position. The window helper puts bytes straight into the buffer and sets pos, totalPos
 * and limit by hand, without any real decoding.
 */
package app.compress;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import compression.BufferAllocator;
import compression.CorruptedDataException;

import java.util.Arrays;

import org.junit.Test;

public class LzOutWindowTest {
    private static LzOutWindow window(int size, String written) {
        LzOutWindow window = new LzOutWindow(size, new BufferAllocator());
        byte[] bytes = written.getBytes();
        System.arraycopy(bytes, 0, window.buffer, 0, bytes.length);
        window.pos = bytes.length;
        window.totalPos = bytes.length;
        window.limit = size;
        return window;
    }

    @Test
    public void copyMatchPlainOverlappingWrappingAndPending() throws Exception {
        LzOutWindow plain = window(16, "abcd");
        // From pos 4, distance 3 starts at index 0, so the two bytes "ab" are appended and
        // lastDist records 3.
        plain.copyMatch(3, 2);
        assertEquals("abcdab", new String(plain.buffer, 0, plain.pos));
        assertEquals(6, plain.totalPos);
        assertEquals(3, plain.lastDist);

        LzOutWindow overlap = window(16, "xy");
        // Distance 0 repeats the byte just written, and because source and target overlap, one y
        // grows into four.
        overlap.copyMatch(0, 4);
        assertEquals("xyyyyy", new String(overlap.buffer, 0, overlap.pos));

        LzOutWindow pending = window(16, "abcd");
        pending.limit = 7;
        // The copy starts at index 2 and repeats "cd", but limit 7 stops it after three of the ten
        // bytes, so the remaining 7 are recorded in pendingLen.
        pending.copyMatch(1, 10);
        assertEquals("abcdcdc", new String(pending.buffer, 0, pending.pos));
        assertEquals(7, pending.pendingLen);
        pending.limit = 16;
        // Once the limit allows room again, a further call leaves nothing pending.
        pending.copyMatch(0, 2);
        assertEquals(0, pending.pendingLen);

        // A full window whose write position came back to 2: the match starts at index 5.
        LzOutWindow wrapping = window(8, "ABCDEFGH");
        wrapping.buffer[0] = 'i';
        wrapping.buffer[1] = 'j';
        wrapping.pos = 2;
        wrapping.totalPos = 10;
        // The start works out as 2 - 4 - 1 = -3, and adding the size 8 brings it into range. It
        // then copies F, G and H and wraps to the front for i and j.
        wrapping.copyMatch(4, 5);
        assertArrayEquals("ijFGHij".getBytes(), Arrays.copyOf(wrapping.buffer, 7));
        assertEquals(7, wrapping.pos);
    }

    @Test(expected = CorruptedDataException.class)
    public void distanceBeyondTheWrittenDataIsCorrupt() throws Exception {
        // Only three bytes exist, but distance 3 needs a fourth behind pos, which is past
        // totalPos.
        window(16, "abc").copyMatch(3, 1);
    }

    @Test(expected = CorruptedDataException.class)
    public void negativeDistanceIsCorrupt() throws Exception {
        window(16, "abc").copyMatch(-1, 1);
    }
}
