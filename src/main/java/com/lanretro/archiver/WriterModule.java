/*
 * Turns each incoming message into an archive record and, when a real downstream sink exists,
 * forwards the written event onward. consume takes the message's map and metadata and asks the
 * subclass for an ArchiveTrack. transform then copies the map, adds the configured headers, turns
 * a non-string orig_data into JSON text and optionally flattens the result. write marks the track
 * as recently written and dirty before the track's writer stores the record. The returned Event is
 * copied, tagged with the track location and event time, and put on the sink. Write I/O failures
 * become an Error, while other exceptions are logged and the message is dropped.
 */
package com.lanretro.archiver;

import com.lanretro.archive.Event;
import com.lanretro.lib.app.TransformerModule;
import com.lanretro.lib.event.Headers;
import com.lanretro.lib.flex.BadValueException;
import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.msg.SimpleMessage;
import com.lanretro.lib.queue.Sink;
import com.lanretro.lib.queue.Source;
import com.lanretro.lib.util.Json;
import com.lanretro.lib.util.Maps;

import java.io.IOException;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class WriterModule extends TransformerModule<Message, Message> {
  private static final Logger logger = LoggerFactory.getLogger(WriterModule.class);
  private static final String EventHeaders = "headers";
  private static final String ArchiveFolder = "folder";

  /**
   * Any non-string value, including a missing key, yields the default untrimmed; a string is
   * trimmed, so " logs " becomes "logs".
   */
  private static String getTrimmed(Settings config, String key, String defaultValue) {
    final Object value = config.get(key);
    return value instanceof String ? ((String) value).trim() : defaultValue;
  }

  /**
   * Rejects absolute paths and path elements that begin or end with a period or a space, then
   * returns the input unchanged; for example "logs/app" passes, while "/logs", "logs/.tmp" and
   * "logs /app" each throw BadValueException.
   */
  private static String validateArchiveFolder(final String archiveFolder) {
    if (archiveFolder.startsWith("/") || archiveFolder.startsWith("\\"))
      throw new BadValueException(
          "The event archive directory cannot start with a slash: " + archiveFolder);

    // These checks also reject "." and ".." elements and any period next to either kind of slash,
    // such as "a./b".
    if (archiveFolder.startsWith(".")
        || archiveFolder.endsWith(".")
        || archiveFolder.contains("/.")
        || archiveFolder.contains("\\.")
        || archiveFolder.contains("./")
        || archiveFolder.contains(".\\"))
      throw new BadValueException(
          "Leading and trailing periods are not allowed in the event archive directory path"
              + " elements to prevent issues: "
              + archiveFolder);

    if (archiveFolder.contains("/ ")
        || archiveFolder.contains("\\ ")
        || archiveFolder.contains(" /")
        || archiveFolder.contains(" \\"))
      throw new BadValueException(
          "Leading and trailing spaces are not allowed in the event archive directory path"
              + " elements to prevent issues: "
              + archiveFolder);

    return archiveFolder;
  }

  final String archiveHome;
  final String archiveFolder;
  final String archiveUUID;

  /**
   * Sink.NullSink counts as no sink, so consume then skips building and forwarding the result.
   */
  private final boolean hasSink;
  private final boolean flatten;
  /**
   * Stays null when the config has no headers entry, and is handed unchanged to Headers.add for
   * every event.
   */
  private final Map<String, String> headers;

  WriterModule(Settings config, Source<Message> source) {
    this(config, source, null);
  }

  WriterModule(Settings config, Source<Message> source, Sink<Message> sink) {
    super(config, source, sink);

    archiveHome = getTrimmed(config, "home", ".");
    archiveFolder = validateArchiveFolder(getTrimmed(config, ArchiveFolder, ""));
    archiveUUID = getTrimmed(config, "uuid", "");

    hasSink = sink != null && sink != Sink.NullSink;
    flatten = config.get("flatten", Boolean.FALSE);

    //noinspection unchecked
    headers = (Map<String, String>) config.get(EventHeaders);
  }

  /**
   * Works on a shallow copy so the message's own map is not modified; flattening runs last, after
   * orig_data has already become a single string.
   */
  private Map<String, Object> transform(Map<String, Object> event, Map<String, Object> meta) {
    final Map<String, Object> transformed = Headers.add(new HashMap<>(event), meta, headers);

    final Object rawData = transformed.get("orig_data");
    if (rawData != null && !(rawData instanceof String))
      transformed.put("orig_data", Json.toString(rawData));

    return flatten ? Maps.flatten(transformed) : transformed;
  }

  abstract ArchiveTrack getArchiveTrack(Map<String, Object> meta, Map<String, Object> event);

  /**
   * The default ignores the event and uses wall-clock milliseconds; the method is not final, so
   * subclasses can take the time from the event instead.
   */
  long getLogTime(Map<String, Object> event) {
    return System.currentTimeMillis();
  }

  private Event write(final ArchiveTrack archiveTrack, final Map<String, Object> transformed)
      throws IOException {
    // Log time is read from the transformed map and is in milliseconds, while lastLogTime below is
    // kept in epoch seconds.
    final long logTime = getLogTime(transformed);

    if (logger.isTraceEnabled())
      logger.trace(
          "{} - Writing event with log_time {}; archive: {}", name, logTime, archiveTrack);

    // Mark the track as recently written and dirty before handing the event to the writer.
    archiveTrack.lastLogTime = Instant.now().getEpochSecond();
    archiveTrack.isDirty = true;
    return archiveTrack.writer.write(logTime, transformed);
  }

  @Override
  protected final void consume(Message msg) throws InterruptedException {
    final Map<String, Object> eventMap = msg.toMap();
    // Chosen outside the try, so an exception from getArchiveTrack propagates to the caller
    // instead of being logged.
    final ArchiveTrack archiveTrack = getArchiveTrack(msg.metadata(), eventMap);

    try {
      final Event event = write(archiveTrack, transform(eventMap, msg.metadata()));

      if (hasSink) {
        // Copied so that the tags added below do not alter the Event's own map.
        final Map<String, Object> map = new HashMap<>(event.getMap());

        // Set the archive location and event time on the forwarded event
        Maps.put(map, "log_name", archiveTrack.location);
        map.put("log_time", event.getTime());

        // Refresh the archive time after the write
        archiveTrack.lastLogTime = Instant.now().getEpochSecond();

        put(SimpleMessage.withMeta(map, msg.metadata()));
      }
    } catch (IOException e) {
      // An Error is unchecked, so it passes through the catch clauses below and out of consume.
      throw new Error("Archive '" + name + "' failure writing to archive: " + archiveTrack, e);
    } catch (InterruptedException ex) {
      // Rethrown so that an interrupt during put is not swallowed by the generic catch below.
      throw ex;
    } catch (Exception e) {
      // Any other exception is logged and the message is dropped: nothing is forwarded and consume
      // returns normally.
      logger.warn("{} - write - Caught exception", name, e);

      if (logger.isDebugEnabled()) {
        logger.debug(
            "{} - write - Unable to write to {} - event:\n{}",
            name,
            archiveTrack.location,
            Json.format(eventMap));
      }
    }
  }
}
