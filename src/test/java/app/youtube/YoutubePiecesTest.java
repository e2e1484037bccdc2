/*
 * Checks which option types MethodOption accepts for each HTTP method, and how its equals and
 * hashCode behave. Also checks that BufferedInputStreamWrapper reads like the stream it wraps,
 * covering single bytes, arrays, zero-length reads, transferTo and end of data.
 */
package app.youtube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Map;

import org.junit.Test;

public class YoutubePiecesTest {
    @Test
    public void methodOptionTypes() {
        assertEquals("body", new MethodOption(MethodType.POST, "body").option);
        // GET accepts a map and HEAD accepts null; neither constructor call throws.
        new MethodOption(MethodType.GET, Map.of("q", "1"));
        new MethodOption(MethodType.HEAD, null);
        // A string option on HEAD throws, and the message names the option's runtime class.
        try {
            new MethodOption(MethodType.HEAD, "x");
            throw new AssertionError("HEAD takes no options");
        } catch (IllegalArgumentException e) {
            assertEquals("The HEAD method doesn't support options of type class java.lang.String", e.getMessage());
        }

        MethodOption a = new MethodOption(MethodType.POST, "x");
        assertEquals(a, new MethodOption(MethodType.POST, "x"));
        assertNotEquals(a, new MethodOption(MethodType.POST, "y"));
        assertNotEquals(a, new MethodOption(MethodType.GET, null));
        assertNotEquals(a, "x");
        // The hash ignores the option value: POST "x" and POST "y" are unequal but hash alike,
        // which still keeps equals and hashCode consistent.
        assertEquals(a.hashCode(), new MethodOption(MethodType.POST, "y").hashCode());
    }

    @Test
    public void bufferedWrapperReads() throws Exception {
        BufferedInputStreamWrapper in = new BufferedInputStreamWrapper(new StreamSource(),
                new BufferedInputStream(new ByteArrayInputStream("abcdef".getBytes())));
        assertEquals('a', in.read());
        byte[] two = new byte[2];
        assertEquals(2, in.read(two));
        assertEquals("bc", new String(two));
        // A zero-length read returns 0 whatever the stream holds. Once the data is drained, a real
        // read gives -1 but an empty read still gives 0.
        assertEquals(0, in.read(new byte[0]));
        assertEquals(0, in.read(two, 1, 0));
        ByteArrayOutputStream rest = new ByteArrayOutputStream();
        // transferTo copies the three remaining bytes and reports that count.
        assertEquals(3, in.transferTo(rest));
        assertEquals("def", rest.toString());
        assertEquals(-1, in.read(two));
        assertTrue(in.read(new byte[0]) == 0);
    }
}
