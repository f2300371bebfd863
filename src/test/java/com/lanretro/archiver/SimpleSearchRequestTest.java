/*
 * Tests request id 30 against a running finder. start writes the events into home/f and starts the
 * finder; ask puts one request on source and waits up to five seconds for its reply on sink; stop
 * shuts the finder down after each test. Each test must call start before its first ask, and stop
 * needs it to have run.
 */
package com.lanretro.archiver;

import com.lanretro.lib.msg.Message;
import com.lanretro.lib.queue.Queue;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

class SimpleSearchRequestTest {
    @TempDir
    Path dir;
    private final Queue<Message> source = new Queue<>();
    private final Queue<Message> sink = new Queue<>();
    private ArchiveFinderModule module;

    /** Request 30 searches src's aliases, pages with limit and next; a miss answers 204. */
    @Test
    void searchesAliasesAndPages() throws Exception {
        // The value "a" sits under connection.src_ip, file.src_name and device_name, and "b" under
        // device_ip. src = 'a' therefore matches n 1, 3 and 4, and pages of 2 give 1 and 3, then
        // 4.
        start(List.of(Map.of("n", 1, "connection", Map.of("src_ip", "a")), Map.of("n", 2, "device_ip", "b"),
                Map.of("n", 3, "file", Map.of("src_name", "a")), Map.of("n", 4, "device_name", "a")));
        final Map<?, ?> first = (Map<?, ?>) ask(Map.of("id", 30, "filter", "src = 'a'", "limit", 2)).decode();
        assertEquals(List.of(1, 3), ns(first));
        final Map<?, ?> second = (Map<?, ?>) ask(Map.of("id", 30, "filter", "src = 'a'", "limit", 2,
                "next", first.get("next"))).decode();
        assertEquals(List.of(4), ns(second));
        assertEquals(204, ask(Map.of("id", 30, "filter", "src = 'c'", "limit", 2)).metadata().get("status"));
    }

    /** An unknown field, a where and an unparsable filter answer 400 with the code's message. */
    @Test
    void refusesBadRequests() throws Exception {
        start(List.of(Map.of("n", 1)));
        // The three cases are an unknown field, a filter ending in "and", and a where sent
        // alongside a filter.
        final Map<Map<String, Object>, String> cases = Map.of(
                Map.of("id", 30, "filter", "bogus = 1"), "Problem with filter parameter: Unknown field name: bogus",
                Map.of("id", 30, "filter", "src = 'a' and"), "Invalid parameter: filter: src = 'a' and",
                Map.of("id", 30, "filter", "src = 'a'", "where", "n = 1"), "Parameter not supported: where");
        for (Map.Entry<Map<String, Object>, String> c : cases.entrySet()) {
            final Message reply = ask(c.getKey());
            assertEquals(400, reply.metadata().get("status"));
            assertEquals(Map.of("message", c.getValue()), reply.decode());
        }
    }

    private void start(List<Map<String, Object>> events) throws Exception {
        Harness.write(dir.resolve("home"), "f", events);
        module = new ArchiveFinderModule(Harness.finderSettings(dir, dir.resolve("home")), source, sink);
        module.init();
        module.start();
    }

    @AfterEach
    void stop() throws Exception {
        module.shutdown();
        module.join();
    }

    private Message ask(Map<String, Object> request) throws Exception {
        source.put(Harness.message(request, Map.of()));
        // Replies are taken in order, one per request, so a request that gets no reply fails at
        // the assertion below.
        final Message reply = sink.poll(5, TimeUnit.SECONDS);
        assertNotNull(reply, "no reply");
        return reply;
    }

    private static List<?> ns(Map<?, ?> page) {
        return ((List<?>) page.get("result")).stream().map(e -> ((Map<?, ?>) e).get("n")).toList();
    }
}
