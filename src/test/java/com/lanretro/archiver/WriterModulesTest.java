/*
 * Runs the archive writer modules on messages put into Queues, then reads the stored events back
 * with ArchiveReaderModule over the same home folder. Every writer gets its settings from
 * settings(), which always holds home=dir/home and uuid "u", so each expected log_name starts with
 * the folder and then "u". A test either drives a module by hand (init, start, awaitIdle,
 * shutdown, join) or through Harness.run. It then checks module.failure(), the forwarded messages
 * and what read() finds on disk.
 */
package com.lanretro.archiver;

import com.lanretro.lib.flex.BadValueException;
import com.lanretro.lib.msg.Message;
import com.lanretro.lib.queue.Queue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class WriterModulesTest {
    @TempDir
    Path dir;

    /**
     * Header under which msg() puts the forwarder; the log-time writer tests expect its value as
     * the forwarder element of log_name, as in lt/u/f1/c1.
     */
    private static final String ForwarderId = "x-epmp-forwarder-id";

    /** Events read back from disk with the project's reader (run_once, fresh checkpoint). */
    private List<Map<String, Object>> read() throws Exception {
        // The reader's output queue; Harness.run is given it and returns the messages it collects.
        final Queue<Message> sink = new Queue<>();
        // home is the same folder the writers get, so the reader finds their archives.
        final Map<String, Object> map = Map.of("home", dir.resolve("home").toString(), "run_once", true);
        // Each call passes a new temporary directory under dir to Harness.settings, while the
        // writers are given dir itself.
        return Harness.run(new ArchiveReaderModule(Harness.settings(Files.createTempDirectory(dir, "r"), map), sink), sink)
                .stream().map(Message::toMap).collect(Collectors.toList());
    }

    /**
     * more is read as key/value pairs put after home and uuid, so a later key such as "home"
     * replaces the default; settings("folder", "lt") gives {home, uuid=u, folder=lt}. An odd count
     * of arguments throws at more[i + 1], and a key that is not a String throws at the cast.
     */
    private Map<String, Object> settings(Object... more) {
        final Map<String, Object> map = new HashMap<>(Map.of("home", dir.resolve("home").toString(), "uuid", "u"));
        for (int i = 0; i < more.length; i += 2) map.put((String) more[i], more[i + 1]);
        return map;
    }

    private static Message msg(Map<String, Object> data, String forwarder) {
        // A null forwarder leaves the header out, which the split test expects to be stored under
        // "default".
        return Harness.message(data, forwarder == null ? Map.of() : Map.of(ForwarderId, forwarder));
    }

    /** One archive at home/folder/uuid: headers, flatten, orig_data as JSON, forwarding, idle flush. */
    @Test
    void writerStoresFlushesOnIdleAndForwards() throws Exception {
        final Queue<Message> source = new Queue<>();
        final Queue<Message> sink = new Queue<>();
        // headers copies message header x-host into event field src.host; the assertions expect
        // the stored event to hold it nested as src={host=h1} and the forwarded one to hold flat
        // keys such as "src.host" and "n.a".
        final ArchiverWriterModule module = new ArchiverWriterModule(Harness.settings(dir, settings("folder", "ev/main",
                "headers", Map.of("src.host", "x-host"), "flatten", true)), source, sink);
        module.init();
        module.start();
        // orig_data is given as a map; both the stored and the forwarded event must hold it as the
        // JSON text {"k":1}.
        source.put(Harness.message(Map.of("msg", "a", "orig_data", Map.of("k", 1), "n", Map.of("a", 2)),
                Map.of("x-host", "h1")));
        module.awaitIdle();
        // read() runs after awaitIdle and before shutdown, so it checks the flush made on idle.
        final List<Map<String, Object>> stored = read();
        module.shutdown();
        module.join();
        assertNull(module.failure());
        assertEquals(1, stored.size());
        // The one message forwarded to the sink.
        final Map<String, Object> out = Harness.drain(sink).get(0).toMap();
        assertAll(
                () -> assertEquals("ev/main/u", stored.get(0).get("log_name")),
                () -> assertEquals(Map.of("host", "h1"), stored.get(0).get("src")),
                () -> assertEquals("{\"k\":1}", stored.get(0).get("orig_data")),
                () -> assertEquals(2, out.get("n.a")),
                () -> assertEquals("h1", out.get("src.host")),
                () -> assertEquals("{\"k\":1}", out.get("orig_data")),
                () -> assertEquals("ev/main/u", out.get("log_name")),
                () -> assertEquals(stored.get(0).get("log_time"), out.get("log_time")));
    }

    /** A folder that is absolute, has a leading/trailing period or a space by a separator is refused. */
    @Test
    void badFolderIsRefused() throws Exception {
        // Each expected message is one of these prefixes followed by the folder exactly as given.
        final String slash = "The event archive directory cannot start with a slash: ";
        final String period = "Leading and trailing periods are not allowed in the event archive directory path"
                + " elements to prevent issues: ";
        // Gives "Leading and trailing spaces are not allowed ..." with the same ending as period.
        final String space = period.replace("periods", "spaces");
        // Both / and \ count as separators here, and ".." counts as an element with a leading
        // period.
        final Map<String, String> cases = Map.ofEntries(Map.entry("/a", slash), Map.entry("\\a", slash),
                Map.entry(".a", period), Map.entry("a.", period), Map.entry("a/..", period),
                Map.entry("a/.b", period), Map.entry("a\\.b", period), Map.entry("a./b", period),
                Map.entry("a.\\b", period), Map.entry("a/ b", space), Map.entry("a \\b", space),
                Map.entry("a\\ b", space), Map.entry("a /b", space));
        for (Map.Entry<String, String> c : cases.entrySet()) {
            final BadValueException e = assertThrows(BadValueException.class, () -> new ArchiverWriterModule(
                    Harness.settings(dir, settings("folder", c.getKey())), new Queue<>()), c.getKey());
            assertEquals(c.getValue() + c.getKey(), e.getMessage());
        }
        // Periods and spaces inside an element ("a.b", "c d") are allowed.
        assertDoesNotThrow(() -> new ArchiverWriterModule(Harness.settings(dir, settings("folder", "a.b/c d")), new Queue<>()));
    }

    /** One archive per forwarder and collector (last log_name element), `default` for a missing part. */
    @Test
    void logTimeWriterSplitsByForwarderAndCollector() throws Exception {
        final Queue<Message> source = new Queue<>();
        final LogTimeArchiverWriterModule module = new LogTimeArchiverWriterModule(
                Harness.settings(dir, settings("folder", "lt")), source);
        // Harness.run gets null for the sink, since this module is built without one.
        Harness.run(module, source, null,
                msg(Map.of("msg", "a", "log_name", "/var/log/c1"), "f1"),
                msg(Map.of("msg", "b", "log_name", "c2"), "f2"),
                msg(Map.of("msg", "c", "log_name", "other/c1"), "f1"),
                msg(Map.of("msg", "d", "log_name", "c1"), null),
                msg(Map.of("msg", "e"), "f2"));
        assertNull(module.failure());
        // Keys are the msg values, which are all different, so Collectors.toMap does not throw on
        // a duplicate.
        final Map<Object, Object> where = read().stream().collect(Collectors.toMap(m -> m.get("msg"), m -> m.get("log_name")));
        assertEquals(Map.of("a", "lt/u/f1/c1", "b", "lt/u/f2/c2", "c", "lt/u/f1/c1",
                "d", "lt/u/default/c1", "e", "lt/u/f2/default"), where);
    }

    /** log_time is a Long (ms) or ISO-8601 text; bad text, another type or none take the clock. */
    @Test
    void logTimeFromEventOrClock() throws Exception {
        final Queue<Message> source = new Queue<>();
        final Queue<Message> sink = new Queue<>();
        // before and after bracket the run, so any log_time taken from the clock must fall between
        // them.
        final long before = System.currentTimeMillis();
        final List<Message> out = Harness.run(new LogTimeArchiverWriterModule(Harness.settings(dir, settings()), source, sink),
                source, sink, msg(Map.of("log_time", 1_600_000_000_000L), null),
                msg(Map.of("log_time", "2020-09-13T14:26:40.5+02:00"), null),
                msg(Map.of("log_time", "yesterday"), null), msg(Map.of("log_time", 7), null), msg(Map.of(), null));
        final long after = System.currentTimeMillis();
        // The cast requires each forwarded log_time to be a Long.
        final List<Long> times = out.stream().map(m -> (Long) m.toMap().get("log_time")).collect(Collectors.toList());
        assertEquals(5, times.size());
        assertEquals(List.of(1_600_000_000_000L, 1_600_000_000_500L), times.subList(0, 2));
        for (long t : times.subList(2, 5)) assertTrue(t >= before && t <= after, "clock time " + t);
        // The times in stored order must equal the forwarded times sorted; the two given times
        // come first and the three clock times after them.
        assertEquals(times.stream().sorted().collect(Collectors.toList()),
                read().stream().map(m -> m.get("log_time")).collect(Collectors.toList()));
    }

    /** A forwarder or collector of `..` that leaves home/folder/uuid stops the module with an Error. */
    @Test
    void escapingNameStopsModule() throws Exception {
        // No event is stored in this test, so home is made here for the final read() to scan.
        Files.createDirectories(dir.resolve("home"));
        // Each row is forwarder, log_name and the collector expected in the message; "x/.." shows
        // the collector is the last element "..", not the whole log_name.
        for (String[] c : new String[][]{{"..", "c", "c"}, {"f", "x/..", ".."}}) {
            final Queue<Message> source = new Queue<>();
            final LogTimeArchiverWriterModule module = new LogTimeArchiverWriterModule(
                    Harness.settings(dir, settings("folder", "lt")), source);
            // A second, valid message follows the one that fails.
            Harness.run(module, source, null, msg(Map.of("log_name", c[1]), c[0]), msg(Map.of("msg", "later"), "f"));
            final Throwable failure = module.failure();
            assertInstanceOf(Error.class, failure);
            assertEquals("Failed to create archive for forwarder \"" + c[0] + "\" and collector \"" + c[2] + "\"",
                    failure.getMessage());
            // poll with no wait still finds "later" in the source, so the module stopped at the
            // failure without taking the next message.
            assertNotNull(source.poll(0, TimeUnit.SECONDS), "module stopped before the next message");
        }
        // For the first row, lt/u/../c resolves to lt/c, so its absence shows the escaping archive
        // was not created.
        assertFalse(Files.exists(dir.resolve("home/lt/c")));
        assertTrue(read().isEmpty());
    }
}
