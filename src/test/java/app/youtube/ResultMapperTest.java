/*
 * Drives ResultMapper through each numeric kind, one new instance per call, and checks what each
 * kind turns its input into. Inputs are nanojson objects, jsoup elements, java.time values,
 * locales and strings. Outputs are streams, media records, nested JSON nodes or plain values. In
 * the first test the kinds chain: kind 12 yields SourceEntry objects, and kinds 10 and 11 then
 * turn those into video and audio streams. ResultContainer and ResultFilter get one check each at
 * the end.
 */
package app.youtube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.grack.nanojson.JsonArray;
import com.grack.nanojson.JsonObject;
import com.grack.nanojson.JsonParser;

import extractors.ElementExtractor;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.AbstractMap;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import localization.DateWrapper;
import localization.Localization;

import media.Image;
import media.MediaFormat;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.junit.Test;

import sources.SourceEntry;

import streams.AudioStream;
import streams.VideoStream;

public class ResultMapperTest {
    /**
     * A fresh ResultMapper per call means no state carries from one mapping to the next. The kind
     * picks the conversion, and the cast at each call site states the output type that kind is
     * expected to give.
     */
    private static Object map(int kind, Object value) {
        return new ResultMapper(kind).apply(value);
    }

    /**
     * Parses strict JSON text; malformed text fails the test through the thrown exception.
     */
    private static JsonObject json(String text) throws Exception {
        return JsonParser.object().from(text);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void streamsFromJson() throws Exception {
        // The height is the string "auto" and "note" is a plain string, so this item covers a
        // non-numeric size and a URL entry that is not an object.
        JsonObject item = json("{\"videoSize\":[1280,\"auto\"],\"urls\":{"
                + "\"mp4\":{\"url\":\"https://v/a.mp4\",\"tech\":\"progressive\"},"
                + "\"hls\":{\"url\":\"https://v/a.m3u8\"},\"note\":\"text\"}}");
        // Kind 12 yields one SourceEntry per object under "urls": mp4 and hls give two, and the
        // "note" string gives none. Entries are then picked by format, so their order is never
        // assumed.
        List<SourceEntry> entries = ((java.util.stream.Stream<SourceEntry>) map(12, item)).collect(Collectors.toList());
        assertEquals(2, entries.size());
        SourceEntry mp4 = entries.stream().filter(e -> e.format.equals("mp4")).findFirst().get();
        SourceEntry hls = entries.stream().filter(e -> e.format.equals("hls")).findFirst().get();

        VideoStream video = (VideoStream) map(10, mp4);
        assertEquals("progressive", video.id);
        assertEquals("https://v/a.mp4", video.content);
        // Width 1280 with the non-numeric height "auto" gives "1280x0".
        assertEquals("1280x0", video.resolution);
        // A progressive mp4 source gets delivery method 1 and MPEG_4. The hls source below gets 3,
        // no format, and a single space as id because it has no "tech".
        assertEquals(1, video.deliveryMethod);
        assertSame(MediaFormat.MPEG_4, video.mediaFormat);
        VideoStream hlsVideo = (VideoStream) map(10, hls);
        assertEquals(" ", hlsVideo.id);
        assertEquals(3, hlsVideo.deliveryMethod);
        assertNull(hlsVideo.mediaFormat);

        // Kind 11 maps the same entries to audio. No bitrate in the source leaves -1, and the
        // delivery methods match the video mapping.
        AudioStream audio = (AudioStream) map(11, mp4);
        assertEquals(-1, audio.averageBitrate);
        assertEquals(1, audio.deliveryMethod);
        assertSame(MediaFormat.MPEG_4, audio.mediaFormat);
        assertEquals(3, ((AudioStream) map(11, hls)).deliveryMethod);
        // Kind 9 returns the item's own "urls" object, the very same instance.
        assertSame(item.getObject("urls"), map(9, item));

        // Kind 13 builds a stream from "playlistUrl" alone, with delivery 3 and MPEG_4. The id is
        // "-1" without an "id" key, a numeric id becomes its string, and content is empty when the
        // URL is missing.
        VideoStream playlist = (VideoStream) map(13, json("{\"playlistUrl\":\"https://v/p.m3u8\"}"));
        assertEquals("https://v/p.m3u8", playlist.content);
        assertEquals(3, playlist.deliveryMethod);
        assertSame(MediaFormat.MPEG_4, playlist.mediaFormat);
        assertEquals("-1", playlist.id);
        assertEquals("42", ((VideoStream) map(13, json("{\"id\":42,\"playlistUrl\":\"https://h/p.m3u8\"}"))).id);
        assertEquals("", ((VideoStream) map(13, json("{}"))).content);
    }

    @Test
    public void imagesAndTheirLevels() throws Exception {
        // Kind 16 prefixes a scheme-relative "//" URL with "https:". The level follows the height:
        // 720 gives 1, 480 gives 2, 90 gives 3. A missing height gives level 4, with width -1 and
        // a null URL.
        Image big = (Image) map(16, json("{\"url\":\"//i/x.jpg\",\"width\":1280,\"height\":720}"));
        assertEquals("https://i/x.jpg", big.url);
        assertEquals(1280, big.width);
        assertEquals(1, big.level);
        assertEquals(2, ((Image) map(16, json("{\"height\":480}"))).level);
        assertEquals(3, ((Image) map(16, json("{\"height\":90}"))).level);
        Image unknown = (Image) map(16, json("{}"));
        assertEquals(4, unknown.level);
        assertEquals(-1, unknown.width);
        assertNull(unknown.url);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void renderersTextsAndValues() throws Exception {
        // One object holds every renderer key the kinds look for, so each kind below reads its own
        // branch; the leaf values a to g show which nested object came back.
        JsonObject page = json("{"
                + "\"singleActionEmergencySupportRenderer\":{\"a\":1},"
                + "\"playlistPanelVideoRenderer\":{\"b\":2},"
                + "\"playlistSidebarSecondaryInfoRenderer\":{\"videoOwner\":{\"videoOwnerRenderer\":{\"c\":3}}},"
                + "\"playlistSidebarPrimaryInfoRenderer\":{\"d\":4},"
                + "\"segmentedLikeDislikeButtonViewModel\":{\"likeButtonViewModel\":{\"likeButtonViewModel\":{\"toggleButtonViewModel\":"
                + "{\"toggleButtonViewModel\":{\"defaultButtonViewModel\":{\"buttonViewModel\":{\"e\":5}}}}}}},"
                + "\"segmentedLikeDislikeButtonRenderer\":{\"likeButton\":{\"toggleButtonRenderer\":{\"f\":6}}},"
                + "\"engagementPanelSectionListRenderer\":{\"content\":{\"macroMarkersListRenderer\":{\"contents\":[1,2]}}},"
                + "\"macroMarkersListItemRenderer\":{\"g\":7},"
                + "\"metadataRowRenderer\":{\"contents\":[{\"text\":\"x\"},\"skip\",{\"text\":\"y\"}]},"
                + "\"runs\":[{\"text\":\"r1\"},3],"
                + "\"params\":[\"p1\",\"p2\"],"
                + "\"value\":\"v\",\"text\":\"t\"}");
        assertEquals(1, ((JsonObject) map(15, page)).getInt("a"));
        assertEquals(2, ((JsonObject) map(19, page)).getInt("b"));
        assertEquals(3, ((JsonObject) map(20, page)).getInt("c"));
        assertEquals(4, ((JsonObject) map(21, page)).getInt("d"));
        // Kind 22 walks the whole chain of nested view-model wrappers down to buttonViewModel.
        assertEquals(5, ((JsonObject) map(22, page)).getInt("e"));
        assertEquals(6, ((JsonObject) map(23, page)).getInt("f"));
        // Kind 25 returns the markers' "contents" array itself, with its two items.
        assertEquals(2, ((JsonArray) map(25, page)).size());
        assertEquals(7, ((JsonObject) map(26, page)).getInt("g"));
        // Kind 27 streams only the object entries of the row's contents: "skip" is dropped, so "y"
        // sits at index 1.
        List<JsonObject> rows = ((java.util.stream.Stream<JsonObject>) map(27, page)).collect(Collectors.toList());
        assertEquals("y", rows.get(1).getString("text"));
        // Kind 28 likewise keeps only the object in "runs" and drops the number 3, while kind 17
        // streams both "params" strings.
        assertEquals(1, ((java.util.stream.Stream<Object>) map(28, page)).count());
        assertEquals(2, ((java.util.stream.Stream<Object>) map(17, page)).count());
        // Kind 18 reads "value" and gives null when it is absent; kind 99 reads "text"; kind 29
        // gives an empty string for an empty object.
        assertEquals("v", map(18, page));
        assertNull(map(18, json("{}")));
        assertEquals("t", map(99, page));
        assertEquals("", map(29, json("{}")));
        // Kinds 1 and 8 hand the input straight back. Kind 8 also passes null through, but throws
        // ClassCastException for anything that is not a JSON object.
        assertSame(page, map(1, page));
        assertSame(page, map(8, page));
        assertNull(map(8, null));
        try {
            map(8, "not json");
            throw new AssertionError("only JSON objects pass");
        } catch (ClassCastException expected) {
            // cast refused
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void htmlDatesLocalesAndPatterns() {
        // Both the div and the inner span carry class "tag", and only the img has a src.
        Element root = Jsoup.parse("<div class=\"tag\"><img src=\"/a.png\"><span class=\"tag\">x</span></div>").selectFirst("div");
        Element img = root.selectFirst("img");
        // Kinds 4 and 5 both give the raw src value; kind 4 gives an empty string for an element
        // without one.
        assertEquals("/a.png", map(4, img));
        assertEquals("/a.png", map(5, img));
        assertEquals("", map(4, root));
        // Kind 6 yields two elements for this tree, and kind 7 wraps the element in an
        // ElementExtractor holding that same instance.
        assertEquals(2, ((java.util.stream.Stream<Element>) map(6, root)).count());
        assertSame(root, ((ElementExtractor) map(7, root)).element);

        // Kind 24 turns a date, a leap day here, into midnight of that day and marks it as an
        // approximation.
        DateWrapper day = (DateWrapper) map(24, LocalDate.of(2024, 2, 29));
        assertEquals("2024-02-29T00:00", day.date.toString());
        assertTrue(day.isApproximation);
        // Kind 3 returns the entry's key, and kind 2 splits a locale into its language and country
        // codes.
        assertSame(ChronoUnit.DAYS, map(3, new AbstractMap.SimpleEntry<>(ChronoUnit.DAYS, 3)));
        Localization locale = (Localization) map(2, Locale.CANADA_FRENCH);
        assertEquals("fr", locale.languageCode);
        assertEquals("CA", locale.countryCode);

        // Kind 14 pulls the v parameter up to the next "&", and returns text without one
        // unchanged.
        assertEquals("dQw4w9WgXcQ", map(14, "https://www.youtube.com/watch?v=dQw4w9WgXcQ&t=1"));
        assertEquals("no id here", map(14, "no id here"));
        // Kind 0 creates a new ResultContainer on every call, so two calls never share one.
        Object first = map(0, 1);
        assertTrue(first instanceof ResultContainer);
        assertNotSame(first, map(0, 1));
        // A ResultFilter built with 1 rejects a plain string.
        assertFalse(new ResultFilter(1).test("x"));
    }
}
