/*
 * Function whose kind, fixed at construction, picks one of many small conversions used while
 * parsing page and JSON data. The conversions cover casts, nested field lookups in nanojson
 * objects, jsoup attribute reads, and builders for video, audio and image entries. Several kinds
 * return Streams that are filtered with ResultFilter and mapped with other ResultMapper kinds, as
 * metadataRowTexts and runTexts do with kind 8. Any kind outside 0 to 28 reads the text field.
 */
package app.youtube;

import com.github.catvod.bean.EntryMapper;

import extractors.ElementExtractor;

import com.grack.nanojson.JsonArray;
import com.grack.nanojson.JsonObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;

import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.stream.Stream;

import localization.DateWrapper;
import localization.Localization;

import media.Image;
import media.MediaFormat;

import org.jsoup.nodes.Element;

import parsing.TextPatterns;
import parsing.UrlHelper;

import sources.SourceEntry;

import streams.AudioStream;
import streams.AudioStreamBuilder;
import streams.VideoStream;
import streams.VideoStreamBuilder;

// One mapping function per kind.
public final class ResultMapper implements Function {
   public final int kind;

   public ResultMapper(int kind) { this.kind = kind; }

   @Override
   public final Object apply(Object value) {
      switch (kind) {
         case 0:
            // Each call returns a fresh ResultContainer.
            return newContainer((Integer)value);
         case 1:
            // Class.cast passes null through and throws ClassCastException for any value that is
            // not a JsonObject.
            return castJsonObject(value);
         case 2:
            return localizationOf((Locale)value);
         case 3:
            return unitOf((Map.Entry)value);
         case 4:
            return srcOf((Element)value);
         case 5:
            return sourceOf((Element)value);
         case 6:
            return tagsOf((Element)value);
         case 7:
            return new ElementExtractor((Element)value);
         case 8:
            return (JsonObject)toJsonObject(value);
         case 9:
            return urlsOf((JsonObject)value);
         case 10:
            return toVideoStream((SourceEntry)value);
         case 11:
            return toAudioStream((SourceEntry)value);
         case 12:
            return urlStreams((JsonObject)value);
         case 13:
            return playlistStream((JsonObject)value);
	case 14:
	   return firstGroup((String)value);
	case 15:
            return emergencySupportRenderer((JsonObject)value);
         case 16:
            return toImage((JsonObject)value);
         case 17:
            return paramsOf((JsonObject)value);
         case 18:
            // A missing value key yields null rather than an empty string.
            return ((JsonObject)value).getString("value", null);
         case 19:
            return playlistPanelVideoRenderer((JsonObject)value);
         case 20:
            return videoOwnerRenderer((JsonObject)value);
         case 21:
            return playlistPrimaryInfoRenderer((JsonObject)value);
         case 22:
            return likeButtonViewModel((JsonObject)value);
         case 23:
            return likeButtonRenderer((JsonObject)value);
         case 24:
            return startOfDay((LocalDate)value);
         case 25:
            return macroMarkersContents((JsonObject)value);
         case 26:
            return macroMarkersItemRenderer((JsonObject)value);
         case 27:
            return metadataRowTexts((JsonObject)value);
         case 28:
            return runTexts((JsonObject)value);
         default:
            return textOf((JsonObject)value);
      }
   }

   private ResultContainer newContainer(Integer i) {
      return new ResultContainer();
   }

   private JsonObject castJsonObject(Object value) {
      return JsonObject.class.cast(value);
   }

   private Localization localizationOf(Locale l) {
      // Only language and country are kept from the locale.
      return new Localization(l.getLanguage(), l.getCountry());
   }

   private ChronoUnit unitOf(Map.Entry entry) {
      // Only the entry's key is kept; a key that is not a ChronoUnit fails the cast.
      return (ChronoUnit)entry.getKey();
   }

   private String srcOf(Element e) {
      // Kinds 4 and 5 return the same thing: the src attribute, which jsoup gives as an empty
      // string when it is absent.
      return e.attr("src");
   }

   private String sourceOf(Element e) {
      return e.attr("src");
   }

   private Stream tagsOf(Element e) {
      // getElementsByClass searches the element and its descendants, so nested tags are included.
      return e.getElementsByClass("tag").stream();
   }

   private JsonObject urlsOf(JsonObject json) {
      return json.getObject("urls");
   }

   private VideoStream toVideoStream(SourceEntry entry) {
      JsonArray videoSize = entry.info.getArray("videoSize");
      VideoStreamBuilder builder = new VideoStreamBuilder();
      // The delivery method starts at 1 and becomes 3 only when the format is hls.
      builder.deliveryMethod = 1;
      JsonObject source = entry.source;
      // A missing tech gives a single-space id, and a missing url gives null content.
      builder.id = source.getString("tech", " ");
      builder.content = source.getString("url", null);
      builder.isUrl = true;
      builder.isVideoOnly = Boolean.FALSE;
      // Non-numeric width or height counts as 0. For example, videoSize [1280, null] gives the
      // resolution "1280x0".
      Object width = videoSize.get(0);
      int widthValue = width instanceof Number ? ((Number)width).intValue() : 0;
      Object height = videoSize.get(1);
      builder.resolution = widthValue + "x" + (height instanceof Number ? ((Number)height).intValue() : 0);
      String format = entry.format;
      VideoStream stream;
      // For hls the media format is left unset; any other format name goes through
      // MediaFormat.fromName.
      if ("hls".equals(format)) {
         builder.deliveryMethod = 3;
         stream = builder.build();
      } else {
         builder.mediaFormat = MediaFormat.fromName(format);
         stream = builder.build();
      }
      return stream;
   }

   private AudioStream toAudioStream(SourceEntry entry) {
      AudioStreamBuilder builder = new AudioStreamBuilder();
      builder.id = entry.source.getString("tech", " ");
      builder.content = entry.source.getString("url", null);
      builder.isUrl = true;
      // No bitrate is read from the entry, so averageBitrate is always -1 here.
      builder.averageBitrate = -1;
      String format = entry.format;
      AudioStream stream;
      if ("hls".equals(format)) {
         builder.deliveryMethod = 3;
         stream = builder.build();
      } else {
         builder.mediaFormat = MediaFormat.fromName(format);
         stream = builder.build();
      }
      return stream;
   }

   private Stream urlStreams(JsonObject json) {
      // Entries of the urls object must pass ResultFilter 5, and EntryMapper receives the full
      // object along with each entry.
      return json.getObject("urls").entrySet().stream()
         .filter(new ResultFilter(5))
         .map(new EntryMapper(json, 1));
   }

   private VideoStream playlistStream(JsonObject json) {
      // A missing id becomes "-1", and a missing playlistUrl becomes an empty string.
      String id = String.valueOf(json.getInt("id", -1));
      String content = json.getString("playlistUrl", "");
      if (id == null) {
         throw new IllegalStateException("The identifier of the video stream has been not set or is null. If you are not able to get an identifier, use the static constant ID_UNKNOWN of the Stream class.");
      }
      if (content == null) {
         throw new IllegalStateException("The content of the video stream has been not set or is null. Please specify a non-null one with setContent.");
      }
      MediaFormat format = MediaFormat.MPEG_4;
      // The stream is built directly with MPEG-4 and delivery method 3, and its id is assigned
      // after construction.
      VideoStream stream = new VideoStream(content, true, format, 3, "", false, null);
      stream.id = id;
      return stream;
   }

   private String firstGroup(String s) {
      // This returns capture group 1 of the first match of TextPatterns.pattern, or the input
      // unchanged when nothing matches.
      Matcher matcher = TextPatterns.pattern.matcher(s);
      return matcher.find() ? matcher.group(1) : s;
   }

   private JsonObject emergencySupportRenderer(JsonObject json) {
      return json.getObject("singleActionEmergencySupportRenderer");
   }

   private Image toImage(JsonObject json) {
      // A missing height or width reads as -1. For example, height 100 gives level 3, 360 falls in
      // 175 to 719 and gives 2, and 1080 gives 1.
      int h = json.getInt("height", -1);
      String url = UrlHelper.fixUrl(json.getString("url", null));
      int w = json.getInt("width", -1);
      // Level from height: 4 for none, then 3, 2, 1 as height grows
      return new Image(h, w, h <= 0 ? 4 : (h < 175 ? 3 : (h < 720 ? 2 : 1)), url);
   }

   private Stream paramsOf(JsonObject json) {
      // The params elements are streamed as they are, with no filtering or casting.
      return json.getArray("params").stream();
   }

   private JsonObject playlistPanelVideoRenderer(JsonObject json) {
      return json.getObject("playlistPanelVideoRenderer");
   }

   private JsonObject videoOwnerRenderer(JsonObject json) {
      // This reads three levels, playlistSidebarSecondaryInfoRenderer then videoOwner then
      // videoOwnerRenderer, from a single sidebar item.
      return json.getObject("playlistSidebarSecondaryInfoRenderer").getObject("videoOwner").getObject("videoOwnerRenderer");
   }

   private JsonObject playlistPrimaryInfoRenderer(JsonObject json) {
      return json.getObject("playlistSidebarPrimaryInfoRenderer");
   }

   private String textOf(JsonObject json) {
      // A missing text key gives an empty string, not null.
      return json.getString("text", "");
   }

   private DateWrapper startOfDay(LocalDate d) {
      // The time is midnight at the start of the given date, with no zone attached, and is wrapped
      // together with the flag true.
      LocalDateTime time = d.atStartOfDay();
      return new DateWrapper(time, true);
   }

   private JsonArray macroMarkersContents(JsonObject json) {
      // The path runs through the engagement panel's content and macroMarkersListRenderer down to
      // its contents array.
      return json.getObject("engagementPanelSectionListRenderer").getObject("content")
         .getObject("macroMarkersListRenderer").getArray("contents");
   }

   private JsonObject macroMarkersItemRenderer(JsonObject json) {
      return json.getObject("macroMarkersListItemRenderer");
   }

   private Stream metadataRowTexts(JsonObject json) {
      // Elements must pass ResultFilter 1 and are then cast to JsonObject by kind 8, so the stream
      // holds objects ready for field lookups.
      return json.getObject("metadataRowRenderer").getArray("contents").stream()
         .filter(new ResultFilter(1))
         .map(new ResultMapper(8));
   }

   private Stream runTexts(JsonObject json) {
      // This works like metadataRowTexts but starts from the runs array of the given object.
      return json.getArray("runs").stream()
         .filter(new ResultFilter(1))
         .map(new ResultMapper(8));
   }

   private JsonObject likeButtonViewModel(JsonObject json) {
      // likeButtonViewModel and toggleButtonViewModel each appear twice in a row in the path, so
      // each key is read twice before descending to buttonViewModel.
      return json.getObject("segmentedLikeDislikeButtonViewModel").getObject("likeButtonViewModel")
         .getObject("likeButtonViewModel").getObject("toggleButtonViewModel").getObject("toggleButtonViewModel")
         .getObject("defaultButtonViewModel").getObject("buttonViewModel");
   }

   private JsonObject likeButtonRenderer(JsonObject json) {
      // This returns the toggleButtonRenderer reached through segmentedLikeDislikeButtonRenderer
      // and likeButton.
      return json.getObject("segmentedLikeDislikeButtonRenderer").getObject("likeButton").getObject("toggleButtonRenderer");
   }

   private JsonObject toJsonObject(Object value) {
      // Like castJsonObject, this passes null through and rejects any value that is not a
      // JsonObject.
      return (JsonObject)JsonObject.class.cast(value);
   }

}
