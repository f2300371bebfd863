/*
 * Tests the finder's request API end to end. setUp writes twelve events into archive t1/u1 and an
 * empty archive empty/u1, sends every request in one finder run, and files the replies by their
 * "request" metadata. Each test looks up replies by name through one, ok and data. one asserts
 * exactly one reply, ok also asserts status 200, and data parses the encoded reply back from JSON.
 * The get and paging tests start fresh runs through ask, using uuids and next tokens taken from
 * setUp's replies, so they need setUp to have run first.
 */
package com.lanretro.archiver;

import com.lanretro.lib.msg.Message;
import com.lanretro.lib.queue.Queue;
import com.lanretro.lib.util.Json;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Requests to ArchiveFinderModule over a dozen events written by ArchiverWriterModule; one finder run answers them all. */
class ArchiveFinderModuleTest {
    /**
     * Severity of each event by index: six 1s, four 2s and two 5s, which the group test expects as
     * counts 6, 4 and 2.
     */
    private static final int[] Severity = {1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 5, 5};
    /**
     * Each character is one event's src. Indexes 0..11 give a a b a c a a b a a b a, so a appears
     * 8 times, b 3 times (indexes 2, 7 and 10) and c once (index 4). The where, distinct, group
     * and histogram expectations follow from these counts.
     */
    private static final String Src = "aabacaabaaba";
    /**
     * setUp sends a version 2 copy of each request named here, and the version 2 test compares
     * each copy with its original.
     */
    private static final List<String> Aggregates = List.of("count", "group", "groups", "distinct", "distinct-count",
            "group-count", "groups-count");

    @TempDir
    static Path dir;
    /**
     * Filled once by setUp and only read by the tests.
     */
    private static Map<String, List<Message>> replies;

    @BeforeAll
    static void setUp() throws Exception {
        // Each event gets msg "e<i>", its severity, its one-letter src and a nested n.k equal to
        // i, copied into a HashMap so the map is mutable.
        final List<Map<String, Object>> events = new ArrayList<>();
        for (int i = 0; i < Severity.length; i++) {
            events.add(new HashMap<>(Map.of("msg", "e" + i, "severity_id", Severity[i], "src", Src.substring(i, i + 1),
                    "n", Map.of("k", i))));
        }
        // Harness.write always uses uuid u1, so these events land in archive t1/u1, which is the
        // path the list test expects.
        Harness.write(dir.resolve("home"), "t1", events);
        // An archive with no events still appears as empty/u1 in the list reply, and the *-empty
        // requests read it.
        Harness.write(dir.resolve("home"), "empty", List.of());
        // The first argument of q is the request id, and the names and tests show what each id
        // does: 0 get, 1 search, 2 count, 3 group, 4 distinct, 5 distinct-count, 6 group-count, 7
        // histogram, 10 indexed fields, 11 expression check, 12 list. An unknown id such as 99 is
        // refused. rest-limit is built directly because it also needs the x-rest-uri metadata, and
        // with that metadata a limit of 0 is refused, while the same query without it (stream)
        // streams events.
        final List<Message> requests = new ArrayList<>(List.of(
                req("stats", Map.of()),
                req("stream", q(1, "limit", 0)),
                req("page1", q(1, "limit", 6)),
                req("where", q(1, "where", "src = 'b'", "limit", 100)),
                req("translate", q(1, "where", "src = 'c'", "limit", 1, "translate", 2)),
                req("translate-flat", q(1, "where", "src = 'c'", "limit", 1, "translate", 4)),
                req("flatten", q(1, "where", "src = 'c'", "limit", 1, "flatten", true)),
                req("before", q(1, "end_time", 1000, "limit", 10)),
                req("after", q(2, "start_time", "2100-01-01T00:00:00Z")),
                req("timespan", q(2, "timespan", 3600)),
                req("count", q(2, "where", "severity_id = 1")),
                req("group", q(3, "field", "severity_id")),
                req("group-asc", q(3, "field", "src", "where", "severity_id < 5", "order", "asc", "limit", 2)),
                req("groups", q(3, "fields", List.of("severity_id", "src"))),
                req("distinct", q(4, "field", "src")),
                req("distinct-count", q(5, "field", "src")),
                req("group-count", q(6, "field", "src")),
                req("groups-count", q(6, "fields", List.of("severity_id", "src"))),
                req("histogram", q(7, "time_interval", "1d", "field", "src")),
                req("indexed", q(10)),
                req("expr", q(11, "where", "severity_id=1 and src='a'")),
                req("expr-filter", q(11, "filter", "not src = 'a'")),
                req("list", q(12)),
                req("list-from", q(12, "from", "t1")),
                req("list-log_name", q(12, "log_name", "empty/u1")),
                req("no-uuid", q(0)),
                req("bad-where", q(1, "where", "severity_id =")),
                Harness.message(q(1, "limit", 0), Map.of("request", "rest-limit", "x-rest-uri", "/search")),
                req("neg-limit", q(3, "field", "src", "limit", -1)),
                req("unknown-id", q(99)),
                req("bad-expr", q(11, "where", "src = ")),
                req("not-object", "hello"),
                req("from-dots", q(2, "from", "t1/../t1")),
                req("from-abs", q(2, "from", "/t1")),
                req("from-dot", q(2, "from", "./t1")),
                req("from-blank", q(2, "from", " ")),
                req("from-none", q(2, "from", List.of())),
                req("from-number", q(2, "from", 5)),
                req("too-large", q(1, "limit", 1001)),
                req("multi-distinct", q(4, "fields", List.of("src"))),
                req("multi-distinct-count", q(5, "fields", List.of("src"))),
                req("stats-empty", q(-1, "from", "empty/u1")),
                req("count-empty", q(2, "from", "empty")),
                req("get-unknown", q(0, "uuid", UUID.randomUUID().toString())),
                req("expr-empty", q(11, "where", " ")),
                req("histogram-empty", q(7, "from", "empty", "timespan", 3600, "time_interval", "10m")),
                req("list-missing", q(12, "from", "nope")),
                req("indexed-missing", q(10, "from", "nope"))));
        // Ids 3 to 6 sent with neither field nor fields, each expected to answer 400 naming both
        // parameters.
        for (int id = 3; id <= 6; id++) requests.add(req("no-field-" + id, q(id)));
        // Iterates over a copy because the loop appends to requests, and appending to a list while
        // iterating it would throw ConcurrentModificationException.
        for (Message request : new ArrayList<>(requests)) {
            final String name = request.metadata("request");
            if (Aggregates.contains(name)) {
                // Copies the request's data and adds version 2; the copy is named with "-v2"
                // appended to the original name.
                final Map<String, Object> data = new HashMap<>(request.toMap());
                data.put("version", 2);
                requests.add(req(name + "-v2", data));
            }
        }
        // The replies of every request come from this single run.
        replies = ask(requests.toArray(new Message[0]));
    }

    /**
     * Builds request data as id followed by the given key-value pairs, in insertion order; for
     * example q(1, "limit", 6) gives {id=1, limit=6}. Keys must be Strings, and an odd number of
     * arguments throws ArrayIndexOutOfBoundsException.
     */
    private static Map<String, Object> q(int id, Object... keyValues) {
        final Map<String, Object> map = new LinkedHashMap<>(Map.of("id", id));
        for (int i = 0; i < keyValues.length; i += 2) map.put((String) keyValues[i], keyValues[i + 1]);
        return map;
    }

    /**
     * Tags the message with its name under "request"; ask groups replies by that same metadata
     * key, so tests find a reply by its request's name.
     */
    private static Message req(String name, Object data) {
        return Harness.message(data, Map.of("request", name));
    }

    /** One finder run with config/finder.json's settings over dir/home; the replies of each request, in order. */
    private static Map<String, List<Message>> ask(Message... requests) throws Exception {
        final Queue<Message> source = new Queue<>();
        final Queue<Message> sink = new Queue<>();
        // Settings come from a fresh config under dir/finder, and the finder reads archives under
        // dir/home; it takes requests from source and puts replies on sink.
        final ArchiveFinderModule finder = new ArchiveFinderModule(Harness.finderSettings(dir.resolve("finder"), dir.resolve("home")),
                source, sink);
        // Replies keep their arrival order within each name, so a streaming request's list holds
        // its events in order.
        final Map<String, List<Message>> map = new HashMap<>();
        for (Message reply : Harness.run(finder, source, sink, requests)) {
            map.computeIfAbsent(reply.metadata("request"), k -> new ArrayList<>()).add(reply);
        }
        return map;
    }

    private static Message one(Map<String, List<Message>> map, String name) {
        final List<Message> list = map.get(name);
        // A missing name counts as zero replies, so the assertion fails with a message before
        // list.get is reached.
        assertEquals(1, list == null ? 0 : list.size(), name + ": " + list);
        return list.get(0);
    }

    private static int status(Message reply) {
        return reply.<Integer>metadata("status");
    }

    /** The reply as the Runner prints it, parsed back. */
    @SuppressWarnings("unchecked")
    private static <T> T data(Message reply) throws Exception {
        // Encodes the reply and parses the bytes back; the empty-archive tests expect a 204 reply
        // to parse to null.
        return (T) Json.parse(new String(reply.encode(), StandardCharsets.UTF_8));
    }

    private static <T> T ok(String name) throws Exception {
        final Message reply = one(replies, name);
        assertEquals(200, status(reply), name + ": " + reply);
        return data(reply);
    }

    private static Object message(Message reply) throws Exception {
        return ((Map<?, ?>) data(reply)).get("message");
    }

    @Test
    void statsGiveTheHistogramOfAllEvents() throws Exception {
        // All twelve events of t1; the empty archive adds none.
        assertEquals(12, ((Map<?, ?>) ok("stats")).get("count"));
    }

    @Test
    void getGivesTheEventOfUuidAndFieldsKeepOnlyThose() throws Exception {
        // stream replies carry one event each, in order, so index 2 is e2; its uuid and log_time
        // are checked against get's reply.
        final Map<String, Object> third = data(replies.get("stream").get(2));
        final String uuid = (String) third.get("uuid");
        // A second run is needed because the uuid is only known from setUp's run.
        final Map<String, List<Message>> got = ask(req("get", q(0, "uuid", uuid)),
                req("get-fields", q(0, "uuid", uuid, "fields", List.of("msg"))));
        final Map<String, Object> event = data(one(got, "get"));
        assertAll(() -> assertEquals(200, status(one(got, "get"))),
                () -> assertEquals(List.of(uuid, "t1/u1", "e2", third.get("log_time")),
                        List.of(event.get("uuid"), event.get("log_name"), event.get("msg"), event.get("log_time"))),
                () -> assertEquals(Map.of("msg", "e2", "uuid", uuid), data(one(got, "get-fields"))));
    }

    @Test
    void searchPagesWithNextStreamsWithLimitZeroAndFiltersWithWhere() throws Exception {
        // With limit 0, the twelve events come as twelve replies, followed by a 204 reply, for 13
        // in all.
        final List<Message> stream = replies.get("stream");
        final Map<String, Object> page1 = ok("page1");
        // uuid of e11, the last event; a page requested after it answers 204.
        final String last = (String) ((Map<?, ?>) data(stream.get(11))).get("uuid");
        // page2 starts after page1's next token at e6 and ends at e11, so its next equals e11's
        // uuid.
        final Map<String, List<Message>> more = ask(req("page2", q(1, "limit", 6, "next", page1.get("next"))),
                req("after-last", q(1, "limit", 6, "next", last)));
        final Map<String, Object> page2 = data(one(more, "page2"));
        final List<Map<String, Object>> where = (List<Map<String, Object>>) ((Map<?, ?>) ok("where")).get("result");
        // where returns all three b events under limit 100 and gives no next, as the last
        // assertion checks.
        assertAll(() -> assertEquals(13, stream.size()),
                () -> assertEquals(204, status(stream.get(12))),
                () -> assertEquals("e0", ((Map<?, ?>) data(stream.get(0))).get("msg")),
                () -> assertEquals(6, ((List<?>) page1.get("result")).size()),
                () -> assertEquals("e6", ((Map<?, ?>) ((List<?>) page2.get("result")).get(0)).get("msg")),
                () -> assertEquals(last, page2.get("next")),
                () -> assertEquals(204, status(one(more, "after-last"))),
                () -> assertEquals(List.of("e2", "e7", "e10"), where.stream().map(e -> e.get("msg")).toList()),
                () -> assertFalse(((Map<?, ?>) ok("where")).containsKey("next")));
    }

    @Test
    void searchShapesEventsWithTranslateOrFlattenAndBoundsTheSpan() throws Exception {
        final List<String> shapes = new ArrayList<>();
        // Collects severity_id, n and n.k of the first src 'b' or src 'c' event. translate 2 turns
        // severity 1 into "Information" and keeps n nested, while translate 4 and flatten give a
        // flat n.k of 4.
        for (String name : List.of("where", "translate", "translate-flat", "flatten")) {
            final Map<?, ?> event = (Map<?, ?>) ((List<?>) ((Map<?, ?>) ok(name)).get("result")).get(0);
            shapes.add(event.get("severity_id") + " " + event.get("n") + " " + event.get("n.k"));
        }
        // end_time 1000 lies before every event, so before answers 204. A start_time in 2100
        // counts 0, and a timespan of 3600 covers all twelve events written moments before.
        assertAll(() -> assertEquals(List.of("1 {k=2} null", "Information {k=4} null", "1 null 4", "1 null 4"), shapes),
                () -> assertEquals(204, status(one(replies, "before"))),
                () -> assertEquals(0, (int) ok("after")),
                () -> assertEquals(12, (int) ok("timespan")));
    }

    @Test
    void countCountsMatchingEvents() throws Exception {
        // severity_id 1 holds indexes 0 to 5, so the count is 6.
        assertEquals(6, (int) ok("count"));
    }

    @Test
    void groupByFieldNamesEnumsAndHonoursOrderAndLimitAndGroupByFields() throws Exception {
        // group-asc drops indexes 10 and 11 with severity < 5, which leaves a 7, b 2 and c 1;
        // ascending order with limit 2 then gives c 1 and b 2. The first (severity_id, src) group
        // is (1, a), with a at indexes 0, 1, 3 and 5, so its count is 4.
        assertAll(() -> assertEquals(List.of(Map.of("value", 1, "count", 6, "name", "Information"),
                        Map.of("value", 2, "count", 4, "name", "Warning"), Map.of("value", 5, "count", 2, "name", "Critical")),
                        ok("group")),
                () -> assertEquals(List.of(Map.of("value", "c", "count", 1), Map.of("value", "b", "count", 2)), ok("group-asc")),
                () -> assertEquals(Map.of("value", List.of(1, "a"), "count", 4), ((List<?>) ok("groups")).get(0)));
    }

    @Test
    void distinctGivesTheValues() throws Exception {
        assertEquals(List.of("a", "b", "c"), ok("distinct"));
    }

    @Test
    void distinctCountCountsTheValues() throws Exception {
        assertEquals(3, (int) ok("distinct-count"));
    }

    @Test
    void groupCountCountsTheGroupsOfFieldOrFields() throws Exception {
        // The combinations are severity 1 with a, b and c, severity 2 with a and b, and severity 5
        // with a and b: 3 + 2 + 2 = 7.
        assertAll(() -> assertEquals(3, (int) ok("group-count")), () -> assertEquals(7, (int) ok("groups-count")));
    }

    @Test
    void version2WrapsEachAggregateInStartEndDataWithStatus200() throws Exception {
        // Each version 2 reply has exactly the keys start, end and data, and data equals the
        // version 1 reply.
        for (String name : Aggregates) {
            final Map<String, Object> wrapped = ok(name + "-v2");
            final Object bare = ok(name);
            assertAll(name, () -> assertEquals(Set.of("start", "end", "data"), wrapped.keySet()),
                    () -> assertTrue((Long) wrapped.get("start") < (Long) wrapped.get("end")),
                    () -> assertEquals(bare, wrapped.get("data")));
        }
    }

    @Test
    void histogramCountsEventsPerIntervalSplitByField() throws Exception {
        // A one-day interval puts all twelve events into one bucket, split a 8, b 3 and c 1; the
        // mapping keeps only count and groups before comparing.
        assertEquals(List.of(Map.of("count", 12, "groups", List.of(Map.of("value", "a", "count", 8),
                Map.of("value", "b", "count", 3), Map.of("value", "c", "count", 1)))),
                ((List<Map<String, Object>>) ok("histogram")).stream().map(m -> Map.of("count", m.get("count"),
                        "groups", m.get("groups"))).toList());
    }

    @Test
    void indexedFieldsListTheEventFields() throws Exception {
        // Checks only that these three fields are present; other fields may be listed too.
        assertTrue(((List<?>) ok("indexed")).containsAll(List.of("msg", "severity_id", "src")));
    }

    @Test
    void expressionCheckGivesTheNormalizedTextOfWhereElseFilter() throws Exception {
        // The normalized text wraps an and-expression in parentheses and spaces out =; with no
        // where given, the filter text is checked.
        assertAll(() -> assertEquals("(severity_id = 1 and src = 'a')", ok("expr")),
                () -> assertEquals("not (src = 'a')", ok("expr-filter")));
    }

    @Test
    void archiveListGivesAllArchivesOrThoseUnderFromOrLogName() throws Exception {
        // The full list orders empty/u1 before t1/u1. from t1 and log_name empty/u1 each narrow
        // the list to one archive.
        assertAll(() -> assertEquals(List.of(Map.of("path", "empty/u1", "uuid", "u1"), Map.of("path", "t1/u1", "uuid", "u1")),
                        ok("list")),
                () -> assertEquals(List.of(Map.of("path", "t1/u1", "uuid", "u1")), ok("list-from")),
                () -> assertEquals(List.of(Map.of("path", "empty/u1", "uuid", "u1")), ok("list-log_name")));
    }

    @Test
    void badRequestsAnswer400WithTheReason() throws Exception {
        // A null expected value means that only the archive-path message prefix is checked for
        // that request.
        final Map<String, String> expected = new LinkedHashMap<>(Map.of(
                "no-uuid", "Missing required parameter(s): uuid",
                "bad-where", "Invalid parameter: where: 'severity_id ='",
                "rest-limit", "Illegal limit value: 0. Query limit must be greater than zero.",
                "neg-limit", "Illegal limit value: -1",
                "unknown-id", "Illegal search request: 99",
                "bad-expr", "Invalid expression: src = . Reason: Expected a value at position 7: end of expression",
                "not-object", "Invalid request: java.lang.IllegalArgumentException: A query must be a JSON object: hello"));
        for (int id = 3; id <= 6; id++) expected.put("no-field-" + id, "Missing required parameter(s): field, fields");
        // A from value with .., a leading /, ./, blank text, an empty list or a number is refused
        // with an IllegalArgumentException about the archive path.
        for (String from : List.of("dots", "abs", "dot", "blank", "none", "number")) expected.put("from-" + from, null);
        for (Map.Entry<String, String> e : expected.entrySet()) {
            final Message reply = one(replies, e.getKey());
            assertEquals(400, status(reply), e.getKey());
            final String text = (String) message(reply);
            assertTrue(e.getValue() == null ? text.startsWith("Invalid request: java.lang.IllegalArgumentException: Archive path")
                    : e.getValue().equals(text), e.getKey() + ": " + text);
        }
    }

    @Test
    void overMaxLimitAnswers413AndFieldsForDistinctAnswer501() throws Exception {
        final Message tooLarge = one(replies, "too-large");
        // Harness.finderSettings sets max_limit to 1000, so 1001 answers 413, and the message
        // prints both numbers with grouping commas. Distinct and distinct-count given fields
        // answer 501.
        assertAll(() -> assertEquals(413, status(tooLarge)),
                () -> assertEquals("Illegal limit value: 1,001. Max query limit is 1,000.", message(tooLarge)),
                () -> assertEquals(501, status(one(replies, "multi-distinct"))),
                () -> assertEquals(501, status(one(replies, "multi-distinct-count"))));
    }

    @Test
    void emptyArchivesAndUnknownUuidsAnswer204ButHistogramWithTimespanZeroBuckets() throws Exception {
        // An empty archive, an unknown uuid and a blank expression each answer 204 with no body.
        for (String name : List.of("stats-empty", "count-empty", "get-unknown", "expr-empty")) {
            final Message reply = one(replies, name);
            assertEquals(204, status(reply), name);
            assertNull(data(reply), name);
        }
        // A timespan of 3600 with 10m intervals gives 3600 / 600 = 6 buckets, all with count 0.
        final List<Map<String, Object>> buckets = ok("histogram-empty");
        assertEquals(6, buckets.size());
        assertTrue(buckets.stream().allMatch(b -> b.get("count").equals(0)), buckets::toString);
    }

    @Test
    void missingArchivePathAnswers404() throws Exception {
        // Listing or indexing under from "nope", a folder that does not exist, answers 404.
        for (String name : List.of("list-missing", "indexed-missing")) {
            final Message reply = one(replies, name);
            assertEquals(404, status(reply), name);
            assertTrue(((String) message(reply)).startsWith("Invalid archive path: "), name);
        }
    }
}
