/*
 * Tests the two archive readers: ArchiveReaderModule sends one message per event, and
 * BatchArchiveReaderModule sends MessageBatch messages. archives writes the shared archives once
 * under shared/home. Each run's settings live in tmp under the name passed to read, which is where
 * Harness puts the reader's checkpoint. Runs with the same name in one test therefore resume from
 * one another, while every test starts without a checkpoint. Most runs are run_once and go to
 * completion through Harness.run; started keeps a reader running instead to test repeated passes
 * and reloads.
 */
package com.lanretro.archiver;

import com.lanretro.lib.app.ProducerModule;
import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.MessageBatch;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.queue.Queue;
import com.lanretro.lib.queue.Sink;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.*;

class ReaderModulesTest {
    /**
     * Names the shape of the readers' constructors, (Settings, Sink) to ProducerModule, so a test
     * picks either reader as a value.
     */
    private interface Type extends BiFunction<Settings, Sink<Message>, ProducerModule> {
    }

    private static final Type Reader = ArchiveReaderModule::new;
    private static final Type Batch = BatchArchiveReaderModule::new;

    @TempDir
    static Path shared;
    private static Path home;
    /**
     * Per test, unlike shared, so checkpoints and private homes never carry over between tests.
     */
    @TempDir
    Path tmp;

    /** b/u1: v 0..99 (v 0 with more fields, v 50 with w=y); then a/u1: v 100..105. */
    @BeforeAll
    static void archives() throws Exception {
        // Folder b is written before a, so reading oldest first gives b's v 0..99 before a's v
        // 100..105, even though a sorts first by name.
        home = shared.resolve("home");
        final List<Map<String, Object>> b = new ArrayList<>();
        // Only event 0 carries the extras: a dotted key n.k that reads back as n = {k=1}, an
        // orig_data map that reads back as JSON text, type_id 5 (a's first event reads back as 1)
        // and w = x.
        b.add(Map.of("v", 0, "n.k", 1, "orig_data", Map.of("a", 1), "type_id", 5, "w", "x"));
        // v 50 alone gets w = y, so it is the only event matching the when filter.
        for (int v = 1; v < 100; v++) b.add(v == 50 ? Map.of("v", v, "w", "y") : Map.of("v", v));
        write(home, "b", b);
        final List<Map<String, Object>> a = new ArrayList<>(List.of(Map.of("v", 100, "m", Map.of("j", 2))));
        for (int v = 101; v < 106; v++) a.add(Map.of("v", v));
        write(home, "a", a);
    }

    /** Writes with the project's writer; waits so that later writes get later times. */
    private static void write(final Path dir, final String folder, final List<Map<String, Object>> events) throws Exception {
        Harness.write(Files.createDirectories(dir), folder, events);
        // The pause makes the next archive's log_time later, which the oldest-first checks rely
        // on.
        Thread.sleep(5);
    }

    private List<Message> read(final String name, final Type type, final Map<String, Object> extra) throws Exception {
        final Queue<Message> sink = new Queue<>();
        return Harness.run(type.apply(settings(name, extra), sink), sink);
    }

    private Settings settings(final String name, final Map<String, Object> extra) throws Exception {
        // Defaults to run_once against the shared home; extra overrides either of them.
        final Map<String, Object> map = new HashMap<>(Map.of("home", home.toString(), "run_once", true));
        map.putAll(extra);
        return Harness.settings(tmp.resolve(name), map);
    }

    private static List<Map<String, Object>> data(final List<Message> messages) throws Exception {
        final List<Map<String, Object>> list = new ArrayList<>();
        for (final Message m : messages) {
            // A batch decodes to its list of events; any other message gives its single event map.
            if (m instanceof MessageBatch) list.addAll(Message.cast(m.decode()));
            else list.add(m.toMap());
        }
        return list;
    }

    private static List<Object> values(final List<Map<String, Object>> events) {
        return events.stream().map(e -> e.get("v")).collect(Collectors.toList());
    }

    private static List<Object> range(final int from, final int to) {
        return IntStream.range(from, to).boxed().collect(Collectors.toList());
    }

    private static List<Integer> sizes(final List<Message> messages) {
        // Assumes every message is a MessageBatch, so it suits only the batch reader.
        return messages.stream().map(m -> ((List<?>) ((MessageBatch) m).decode()).size()).collect(Collectors.toList());
    }

    private static void await(final BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms, up to 500 times (about 5 s), then asserts once more so that a timeout
        // fails.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) Thread.sleep(10);
        assertTrue(condition.getAsBoolean());
    }

    /** Every archive, oldest first, with uuid, log_name, log_time, type_id; nested or flat; orig_data as text. */
    @Test
    void readsEveryArchiveOldestFirst() throws Exception {
        // Different names give each run its own checkpoint, so both read all 106 events.
        final List<Map<String, Object>> nested = data(read("r1", Reader, Map.of()));
        final List<Map<String, Object>> flat = data(read("r2", Reader, Map.of("flatten", true)));
        // b holds 100 events, so index 100 is a's first event.
        final Map<String, Object> b = nested.get(0), a = nested.get(100);
        assertAll(
                () -> assertEquals(range(0, 106), values(nested)),
                () -> assertEquals(List.of("b/u1", "a/u1"), List.of(b.get("log_name"), a.get("log_name"))),
                () -> assertTrue(((Number) b.get("log_time")).longValue() < ((Number) a.get("log_time")).longValue()),
                () -> assertNotEquals(b.get("uuid"), a.get("uuid")),
                () -> assertEquals(List.of(5, 1), List.of(b.get("type_id"), a.get("type_id"))),
                () -> assertEquals(Map.of("k", 1), b.get("n")),
                () -> assertEquals("{\"a\":1}", b.get("orig_data")),
                () -> assertEquals(2, flat.get(100).get("m.j")),
                () -> assertFalse(flat.get(100).containsKey("m")));
    }

    @Test
    void archivesListReadsOnlyThose() throws Exception {
        assertEquals(range(100, 106), values(data(read("r", Reader, Map.of("archives", List.of("a/u1"))))));
    }

    @Test
    void queryKeepsMatchingEvents() throws Exception {
        assertEquals(List.of(104, 105), values(data(read("r", Reader, Map.of("query", "v > 103")))));
    }

    @Test
    void badQueryAndNonFolderHomeRefused() throws Exception {
        // A plain file as home, a query that cannot be parsed, and a home that does not exist must
        // each fail in the constructor.
        final Path file = Files.writeString(tmp.resolve("file"), "x");
        for (final Map<String, Object> bad : List.<Map<String, Object>>of(Map.of("query", "v >"),
                Map.of("home", file.toString()), Map.of("home", tmp.resolve("none").toString()))) {
            assertThrows(IllegalArgumentException.class, () -> new ArchiveReaderModule(settings("r", bad), new Queue<>()));
        }
    }

    @Test
    void secondRunGivesOnlyNewEvents() throws Exception {
        // A private home keeps these writes out of the shared archives. Reusing the name "r" lets
        // the second run resume from the first run's checkpoint, so it sees only v 3.
        final Path own = tmp.resolve("home");
        write(own, "a", List.of(Map.of("v", 1), Map.of("v", 2)));
        assertEquals(List.of(1, 2), values(data(read("r", Reader, Map.of("home", own.toString())))));
        write(own, "a", List.of(Map.of("v", 3)));
        assertEquals(List.of(3), values(data(read("r", Reader, Map.of("home", own.toString())))));
    }

    private ArchiveReaderModule started(final Map<String, Object> extra, final Queue<Message> sink) throws Exception {
        final Map<String, Object> map = new HashMap<>(extra);
        // Applied after extra so that run_once false and the private home always win.
        map.putAll(Map.of("run_once", false, "home", Files.createDirectories(tmp.resolve("home")).toString()));
        final ArchiveReaderModule module = new ArchiveReaderModule(settings("r", map), sink);
        module.init();
        module.start();
        // Returns only once the checkpoint file exists under r, so the writes that follow come
        // after the reader has made its checkpoint.
        await(() -> Files.exists(tmp.resolve("r/checkpoint.json")));
        return module;
    }

    /** Without run_once it passes again after timeout and picks up new events. */
    @Test
    void passesAgainAfterTimeout() throws Exception {
        final Queue<Message> sink = new Queue<>();
        final ArchiveReaderModule module = started(Map.of("timeout", 1), sink);
        try {
            write(tmp.resolve("home"), "a", List.of(Map.of("v", 2)));
            // The private home was empty when the reader started, so the first message received
            // must be the newly written event.
            assertEquals(2, sink.poll(5, SECONDS).toMap().get("v"));
        } finally {
            module.shutdown();
            module.join();
        }
    }

    /** A new archive folder under home makes the directory monitor ask for a reload. */
    @Test
    void newArchiveFolderAsksForReload() throws Exception {
        final ArchiveReaderModule module = started(Map.of(), new Queue<>());
        try {
            // The test reads the module's reload field directly.
            assertFalse(module.reload);
            write(tmp.resolve("home"), "b", List.of(Map.of("v", 2)));
            await(() -> module.reload);
        } finally {
            module.shutdown();
            module.join();
        }
    }

    /** Batches of batch_size (default 100), the last one partial. */
    @Test
    void sendsBatchesLastOnePartial() throws Exception {
        final List<Message> out = read("r", Batch, Map.of());
        // 106 events in batches of the default 100 give one batch of 100 and one of 6.
        assertEquals(List.of(100, 6), sizes(out));
        assertEquals("b/u1", data(out).get(0).get("log_name"));
    }

    @Test
    void batchSizeOutOfBoundsRefused() {
        // Accepted sizes run from 10 to 1000 inclusive. Each size gets its own settings folder.
        for (final int size : new int[]{9, 1001}) {
            assertThrows(IllegalArgumentException.class,
                    () -> new BatchArchiveReaderModule(settings("r" + size, Map.of("batch_size", size)), new Queue<>()));
        }
        for (final int size : new int[]{10, 1000}) {
            assertDoesNotThrow(() -> new BatchArchiveReaderModule(settings("r" + size, Map.of("batch_size", size)), new Queue<>()));
        }
    }

    private List<Map<String, Object>> filtered(final String name, final String json) throws Exception {
        // With null no file is written, so filters names a missing file, and that run still gives
        // all 106 events.
        if (json != null) Files.writeString(Files.createDirectories(tmp.resolve(name + "/config")).resolve("f.json"), json);
        return data(read(name, Batch, Map.of("filters", "f.json")));
    }

    /** include (wins over exclude), exclude, when, and a missing filters file. */
    @Test
    void filtersFileShapesAndSelectsEvents() throws Exception {
        // include keeps only the listed fields, and v stays although exclude names it. Event 0
        // becomes {v=0, n={k=1}} and event 1 becomes {v=1}.
        final List<Map<String, Object>> included = filtered("i", "{\"include\": [\"v\", \"n.k\"], \"exclude\": [\"v\"]}");
        // Excluding n.k removes n entirely, since k was its only key; v and log_name stay.
        final Map<String, Object> excluded = filtered("e", "{\"exclude\": [\"w\", \"n.k\"]}").get(0);
        assertAll(
                () -> assertEquals(List.of(Map.of("v", 0, "n", Map.of("k", 1)), Map.of("v", 1)), included.subList(0, 2)),
                () -> assertEquals(List.of(0, "b/u1"), List.of(excluded.get("v"), excluded.get("log_name"))),
                () -> assertFalse(excluded.containsKey("w") || excluded.containsKey("n")),
                () -> assertEquals(List.of(50), values(filtered("c", "{\"when\": \"w = 'y'\"}"))),
                () -> assertEquals(106, filtered("m", null).size()));
    }

    /** The checkpoint is saved only on acknowledgement, at the position the acknowledged batch reached. */
    @Test
    void checkpointSavedOnlyOnAck() throws Exception {
        // Batches of 10 over 106 events give ten full batches and one of 6, for 11.
        final Map<String, Object> ten = Map.of("batch_size", 10);
        assertEquals(11, read("r", Batch, ten).size());
        // Nothing was acknowledged, so the second run reads everything again.
        final List<Message> again = read("r", Batch, ten);
        assertEquals(11, again.size());
        ((MessageBatch) again.get(0)).ack();
        // Acknowledging the first batch moved the checkpoint past v 9, so this run starts at v 10.
        final List<Message> rest = read("r", Batch, ten);
        assertEquals(range(10, 106), values(data(rest)));
        ((MessageBatch) rest.get(rest.size() - 1)).ackFn().ack();
        assertEquals(List.of(), read("r", Batch, ten));
    }

    /** With no token left a batch goes out early, and the output is slowed to the rate. */
    @Test
    void rateLimitSendsEarly() throws Exception {
        final long start = System.nanoTime();
        // a/u1 has six events; at rate_limit 4 they go out as batches of 5 and 1, and the run
        // lasts at least 400 ms.
        assertEquals(List.of(5, 1), sizes(read("r", Batch, Map.of("rate_limit", 4, "archives", List.of("a/u1")))));
        assertTrue(System.nanoTime() - start >= 400_000_000L);
    }
}
