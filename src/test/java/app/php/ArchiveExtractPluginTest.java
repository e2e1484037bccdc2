/*
 * Robolectric tests of the 7z extraction channel. Archives are built with Commons Compress, and
 * extraction is driven through a DartExecutor taken from a fully set-up MainActivity. The tests
 * check the extracted files, their timestamps, the onExtractProgress calls sent back on the same
 * channel, and the error codes returned in replies.
 */
package app.php;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;

import com.example.peekpro.AppHarness;
import com.example.peekpro.MainActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ArchiveExtractPluginTest {
    private static final String CHANNEL = "com.peekpro/archive_extract";

    /**
     * Takes name and content pairs, where null content makes a directory entry. Every entry gets
     * the same fixed modification time so it can be compared after extraction.
     */
    private static File archive(Object... entries) throws Exception {
        File file = File.createTempFile("test", ".7z");
        try (SevenZOutputFile out = new SevenZOutputFile(file)) {
            for (int i = 0; i < entries.length; i += 2) {
                SevenZArchiveEntry entry = new SevenZArchiveEntry();
                entry.setName((String) entries[i]);
                entry.setDirectory(entries[i + 1] == null);
                entry.setLastModifiedDate(new Date(1_600_000_000_000L));
                out.putArchiveEntry(entry);
                if (entries[i + 1] != null) {
                    out.write((byte[]) entries[i + 1]);
                }
                out.closeArchiveEntry();
            }
        }
        return file;
    }

    private static DartExecutor.Reply extract(DartExecutor dart, String archive, String dest) {
        Map<String, Object> args = new HashMap<>();
        args.put("archivePath", archive);
        args.put("destinationDir", dest);
        args.put("requestId", "r1");
        // All three arguments are sent, with requestId "r1" so that progress events can be matched
        // to this request, and the helper waits for the reply.
        return AppHarness.await(dart.invokeMethod(CHANNEL, "extract7z", args));
    }

    private static DartExecutor dart() {
        return Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterEngine().getDartExecutor();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void extractsFilesAndFoldersWithTimesAndProgress() throws Exception {
        // Three MiB of seeded random bytes stay large after compression, which gives many reads
        // and many progress steps.
        byte[] big = new byte[3 * 1024 * 1024];
        new Random(1).nextBytes(big);
        // The entry name uses a backslash, yet the file must appear at docs/a.txt, so the
        // separator is normalised.
        File source = archive("docs", null, "docs\\a.txt", "hello".getBytes(), "big.bin", big);
        File dest = Files.createTempDirectory("out").toFile();
        DartExecutor dart = dart();

        assertEquals(true, extract(dart, source.getPath(), dest.getPath()).value);
        assertEquals("hello", Files.readString(new File(dest, "docs/a.txt").toPath()));
        assertArrayEquals(big, Files.readAllBytes(new File(dest, "big.bin").toPath()));
        // The entry's stored modification time is applied to the extracted file.
        assertEquals(1_600_000_000_000L, new File(dest, "docs/a.txt").lastModified());

        List<MethodCall> progress = dart.invocations(CHANNEL);
        // The total covers only file bytes: the big file plus the five bytes of "hello", with the
        // directory adding nothing.
        long total = big.length + 5;
        Map<String, Object> first = (Map<String, Object>) progress.get(0).arguments;
        Map<String, Object> last = (Map<String, Object>) progress.get(progress.size() - 1).arguments;
        assertEquals("r1", first.get("requestId"));
        // The first event reports 0 completed against the full total, before any data is written.
        assertEquals(0L, first.get("completed"));
        assertEquals(total, first.get("total"));
        assertEquals(total, last.get("completed"));
        // 8 KiB reads: only percent changes (or 512 KiB steps) are reported, not each read
        assertTrue(progress.size() > 2 && progress.size() <= 103);
        assertEquals("onExtractProgress", progress.get(1).method);
    }

    @Test
    public void errors() throws Exception {
        DartExecutor dart = dart();
        File dest = Files.createTempDirectory("out").toFile();
        // A blank archive path is rejected as invalid_args before any file is opened.
        assertEquals("invalid_args", dart.invokeMethod(CHANNEL, "extract7z", Map.of("archivePath", " ", "destinationDir", "x")).errorCode);
        assertEquals("extract_failed", extract(dart, "/no/such.7z", dest.getPath()).errorCode);

        // An entry that climbs out of the destination fails the whole extraction, its name appears
        // in the message, and no file is created beside the destination.
        DartExecutor.Reply climbing = extract(dart, archive("../evil.txt", "x".getBytes()).getPath(), dest.getPath());
        assertEquals("extract_failed", climbing.errorCode);
        assertTrue(climbing.errorMessage.contains("../evil.txt"));
        assertFalse(new File(dest.getParentFile(), "evil.txt").exists());

        // An entry named "//" is also refused.
        assertEquals("extract_failed", extract(dart, archive("//", "x".getBytes()).getPath(), dest.getPath()).errorCode);
        // Any method other than extract7z, here extractZip with null arguments, is answered as not
        // implemented.
        assertTrue(dart.invokeMethod(CHANNEL, "extractZip", null).notImplemented);
    }
}
