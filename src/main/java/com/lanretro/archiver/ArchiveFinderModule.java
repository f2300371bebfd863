/*
 * Answers archive query messages: each incoming message is handed to a thread pool, decoded into a
 * query and dispatched by its numeric id to event lookup, paged search, counting, grouping,
 * distinct values, time histograms, archive listing or expression compilation. Each handler builds
 * an EventFinder over the archives named by the 'from' or 'log_name' parameter under the
 * configured home directory, works out the time window, and puts a reply carrying the request
 * metadata plus a status code. Failures become replies instead of propagating: bad input gives
 * 400, an empty archive or the end of a stream gives 204, an oversized limit gives 413, and read
 * failures give a server error.
 */
package com.lanretro.archiver;

import com.lanretro.archive.Event;
import com.lanretro.archive.EventFilter;
import com.lanretro.archive.EventFinder;
import com.lanretro.archive.EventGuid;
import com.lanretro.archive.EventInput;
import com.lanretro.archive.EventInputImpl;
import com.lanretro.archive.FieldSample;
import com.lanretro.archive.Group;
import com.lanretro.archive.GroupingConsumer;
import com.lanretro.archive.Histogram;
import com.lanretro.archive.InvalidArchive;
import com.lanretro.archive.InvalidExpressionException;
import com.lanretro.archive.TimeSpan;
import com.lanretro.archive.concurrent.TimeHistogram;
import com.lanretro.archive.utils.Node;
import com.lanretro.archive.utils.Parser;
import com.lanretro.archive.utils.TimeUtils;
import com.lanretro.archiver.simplesearch.SimpleExpressionException;
import com.lanretro.archiver.simplesearch.SimpleSearch;
import com.lanretro.archiver.simplesearch.TransformParseTree;
import com.lanretro.lib.app.DaemonThreadPoolExecutor;
import com.lanretro.lib.app.TransformerModule;
import com.lanretro.lib.msg.JsonMessage;
import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.QueryMessage;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.msg.SimpleMessage;
import com.lanretro.lib.msg.SimpleQuery;
import com.lanretro.lib.queue.Sink;
import com.lanretro.lib.queue.Source;
import com.lanretro.lib.util.Json;
import com.lanretro.lib.util.Lists;
import com.lanretro.lib.util.Maps;
import com.lanretro.lib.util.Strings;
import com.lanretro.util.json.Schema;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ArchiveFinderModule extends TransformerModule<Message, Message> {

    private static final Logger logger = LoggerFactory.getLogger(ArchiveFinderModule.class);
    /**
     * Shared immutable empty result that toList returns when no samples come back, so empty
     * groupings allocate nothing.
     */
    private final List<Map<String, Object>> EmptyGroup = Collections.emptyList();

    private final DaemonThreadPoolExecutor pool;
    private static final String DefaultArchive = "default";
    private static final String SystemArchive = "system";

    private final Path home;
    private static final String SchemaDir = "event_schema/data";
    private final Schema schema;
    /**
     * Upper bound on a search page size, read from 'max_limit' with a default of 1000;
     * validateLimit answers 413 above it.
     */
    private final int maxLimit;

    /**
     * Reply body that also carries the start and end of the time span the query covered; callers
     * use it for every version other than 1.
     */
    private static final class Response extends SimpleQuery.Response {
        public Response(TimeSpan span, Object data) {
            super(span.getStart(), span.getEnd(), data);
        }
    }

    /**
     * The schema path and the home directory are resolved first, so a missing 'home' setting
     * (NullPointerException) or schema directory (IllegalArgumentException) stops construction
     * before the pool is created.
     */
    public ArchiveFinderModule(Settings config, Source<Message> source, Sink<Message> sink) {
        super(config, source, sink);
        schema = new Schema(schemaPath(config.getString("schema_dir")));
        home = directory(config.getString("home"));
        pool = new DaemonThreadPoolExecutor(config);
        maxLimit = config.get("max_limit", 1000);

        if (logger.isInfoEnabled()) {
            logger.info("Using archive directory: {}]", home.toString());
        }
    }

    private static Path directory(String path) {
        Objects.requireNonNull(path, "home must not be null");
        return Paths.get(path).toAbsolutePath().normalize();
    }

    @Override
    public void shutdown() {
        // Pool threads are stopped with shutdownNow, which interrupts running queries; their
        // InterruptedException is caught in consume and ends the task quietly.
        pool.shutdownNow();
        super.shutdown();
    }

    @Override
    protected void consume(Message msg) {
        // Each message is handled on a pool thread so a slow archive scan does not hold up the
        // source. Input errors (IOException, ClassCastException from wrong parameter types,
        // IllegalArgumentException from from or sanitize) answer 400 through offer. Interruption
        // ends the task without a reply. Any other exception gets a server error reply, which is
        // sent with put and so may itself be interrupted.
        pool.submit(() -> {
                    Map<String, Object> meta = msg.metadata();
                    try {
                        execute(msg.decode(), meta);
                    } catch (IOException | ClassCastException | IllegalArgumentException e) {
                        String errorMsg = e.toString();
                        logger.warn("Invalid request: {}\n{}", errorMsg, msg);
                        offer(badRequestMessage("Invalid request: " + errorMsg, meta));
                    } catch (InterruptedException ex) {
                        logger.info("Interrupted, terminating ...");
                    } catch (Exception e) {
                        String error = String.format("Unable to handle request: %s. Error: %s", msg, getErrorMsg(e));
                        logger.warn(error, e);
                        try {
                            serverError(error, meta);
                        } catch (InterruptedException ex) {
                            // Restore interrupted state...
                            Thread.currentThread().interrupt();
                        }
                    }
                }
        );
    }

    private final void execute(Object data, Map<String, Object> meta)
            throws InterruptedException {
        QueryMessage query = SimpleQuery.withMeta(data, meta);
        if (logger.isInfoEnabled()) {
            logger.info("Execute query: {}", query);
        }
        try {
            // A missing 'id' defaults to -1, which is the archive statistics request. A
            // non-integer id raises ClassCastException, which consume turns into a 400.
            switch ((Integer) query.get("id", -1)) {
                case -1:
                    stats(query, meta);
                    break;
                case 0: {
                    String uuid = query.uuid();
                    if (Strings.isEmpty(uuid)) {
                        missingRequiredParameters(meta, "uuid");
                    } else {
                        getEvent(uuid, query, meta);
                    }
                }
                break;
                case 1:
                    search(query, meta);
                    break;
                case 2:
                    count(query, meta);
                    break;
                case 3:
                    // Grouping rejects a negative limit here, before any archive is opened; a
                    // limit of zero is passed on.
                    if (query.limit() >= 0) {
                        // A single 'field' takes priority when both 'field' and 'fields' are
                        // present; the same rule applies to the distinct and count cases below.
                        if (query.contains("field")) {
                            groupByField(query, meta);
                        } else if (query.contains("fields")) {
                            multiGroup(query, meta);
                        } else {
                            missingRequiredParameters(meta, "field", "fields");
                        }
                    } else {
                        badRequest("Illegal limit value: " + query.limit(), meta);
                    }
                    break;
                case 4:
                    if (query.contains("field")) {
                        distinct(query, meta);
                    } else if (query.contains("fields")) {
                        multiDistinct(query, meta);
                    } else {
                        missingRequiredParameters(meta, "field", "fields");
                    }
                    break;
                case 5:
                    if (query.contains("field")) {
                        countDistinctValues(query, meta);
                    } else if (query.contains("fields")) {
                        countMultiDistinctValues(query, meta);
                    } else {
                        missingRequiredParameters(meta, "field", "fields");
                    }
                    break;
                case 6:
                    if (query.contains("field")) {
                        countGroups(query, meta);
                    } else if (query.contains("fields")) {
                        countMultiGroups(query, meta);
                    } else {
                        missingRequiredParameters(meta, "field", "fields");
                    }
                    break;
                case 7:
                    histogram(query, meta);
                    break;
                case 10:
                    indexedFields(query, meta);
                    break;
                case 11:
                    compileSearchExp(query, meta);
                    break;
                case 12:
                    archiveList(query, meta);
                    break;
                case 30:
                    simpleSearch(query, meta);
                    break;
                default:
                    badRequest("Illegal search request: " + query.get("id"), meta);
            }
        } catch (InvalidArchive e) {
            logger.warn("Invalid archive: " + query, e);
            put(badRequestMessage("Invalid archive: " + e.getMessage(), meta));
        } catch (EmptyArchive e) {
            if (logger.isInfoEnabled()) {
                logger.info("No data found: {}. Archive: {}", query, e.getMessage());
            }
            notFound(meta);
        } catch (IOException e) {
            archiveReadError(e, meta);
        }
    }

    private void compileSearchExp(QueryMessage msg, Map<String, Object> meta) throws InterruptedException {
        // The expression may arrive as 'where' or as 'filter'; 'where' wins when both are set.
        // SimpleQuery.transform turns it into an expression string; an empty result answers 204
        // and a non-empty one answers 200 with that string as the body.
        String s = (String) msg.get("where", msg.get("filter")); // support both 'where' and 'filter'
        try {
            String exp = SimpleQuery.transform(s);
            if (Strings.isEmpty(exp)) {
                put(message(null, meta, 204));
            } else {
                put(message(exp, meta, 200));
            }
        } catch (IllegalArgumentException e) {
            if (logger.isDebugEnabled()) {
                logger.debug(" Invalid expression: {}. Cause: {}", e, e.getCause());
            }
            // The reply text uses the message of the exception's cause, so the 400 body names the
            // parse failure rather than the wrapper.
            offer(message(Maps.create("message", String.format("Invalid expression: %s. Reason: %s", s, e.getCause().getMessage())), meta, 400));
        }
    }



    private void indexedFields(QueryMessage query, Map<String, Object> meta)
            throws InterruptedException {
        try {
            EventFinder finder = finder(query);
            // Replies with the indexed field list of the selected archives. An IOException here is
            // reported as 404-style not found instead of the server error execute would produce.
            put(finder.getIndexedFields(), metadata(meta, 200));
        } catch (IOException e) {
            logger.warn("Invalid archive path: " + query, e);
            put(notFoundMessage("Invalid archive path: " + e.getMessage(), meta));
        }
    }

    private void archiveList(QueryMessage query, Map<String, Object> meta)
            throws InterruptedException {
        try {
            // With no 'from', every archive under home is listed; otherwise each named path is
            // resolved under home and expanded. In both cases the paths are made relative to home
            // before describing them.
            Collection<String> from = from(query);
            List<Map<String, Object>> list;
            if (Lists.isEmpty(from)) {
                list = EventFinder.archives(home, new ArrayList<>()).stream().map(home::relativize).map(ArchiveFinderModule::archiveDesc).collect(Collectors.toList());
            } else {
                List<Path> archives = new ArrayList<>();
                for (String name : from) {
                    EventFinder.archives(home.resolve(name), archives);
                }
                list = archives.stream().map(home::relativize).map(ArchiveFinderModule::archiveDesc).collect(Collectors.toList());
            }
            put(list, metadata(meta, 200));
        } catch (IOException e) {
            logger.warn("Invalid archive path: " + query, e);
            put(notFoundMessage("Invalid archive path: " + e.getMessage(), meta));
        }
    }

    /**
     * Builds the list entry for one relative archive path. 'system' and 'default' get fixed
     * display names. Any other path gets a 'uuid' taken from its last element, e.g. "tenant/abc"
     * gives uuid "abc". A path with no file name gets "Unknown Archive".
     */
    private static Map<String, Object> archiveDesc(Path path) {
        Map<String, Object> map = new HashMap<>(2);
        map.put("path", path.toString());
        String s = path.toString();
        if (SystemArchive.equals(s)) {
            map.put("name", "System Archive");
        } else if (DefaultArchive.equals(s)) {
            map.put("name", "Default Archive");
        } else {
            Path fileName = path.getFileName();
            if (fileName == null) {
                map.put("name", "Unknown Archive");
            } else {
                map.put("uuid", fileName.toString());
            }
        }
        return map;
    }

    private void getEvent(String uuid, QueryMessage query, Map<String, Object> meta)
            throws InterruptedException, IOException {
        // When specific fields are requested, "uuid" is appended to the list from the query so the
        // projected event still carries its identifier.
        List<String> fields = query.fields();
        EventGuid guid = new EventGuid(uuid);
        EventFinder finder = finder(query);
        Event event = finder.readEvent(guid);
        // A missing event answers 204 with no body rather than an error.
        if (event == null) {
            if (logger.isDebugEnabled()) {
                logger.debug("Event {} not found.", uuid);
            }
            notFound(meta);
        } else {
            Map<String, Object> data;
            if (Lists.isEmpty(fields)) {
                data = ArchiveReader.eventToMap(home, event);
            } else {
                fields.add("uuid");
                data = Maps.project(ArchiveReader.eventToMap(home, event), fields);
            }
            put(translate(query, data), metadata(meta, 200));
        }
    }

    private void search(QueryMessage query, Map<String, Object> meta)
            throws InterruptedException, IOException {
        // A limit the validator rejects has already been answered, so the search is skipped; for a
        // limit of zero doSearch streams every match.
        int limit = validateLimit(query, meta);
        if (limit >= 0) {
            // The input is closed by try-with-resources even when paging stops early. The 'next'
            // parameter holds the uuid of the last event of the previous page.
            try (EventInput in = search(query)) {
                String offset = query.getString("next");
                doSearch(query, meta, offset, limit, in);
            } catch (InvalidExpressionException e) {
                invalidWhereClause(query, meta);
            }
        }
    }

    // See SimpleSearch for more info
    private void simpleSearch(QueryMessage query, Map<String, Object> meta)
            throws InterruptedException, IOException {
        // Only the simple 'filter' syntax is accepted here; a 'where' predicate is refused with
        // 400 before the archive is touched.
        if (query.predicate() != null) {
            badRequest(String.format("Parameter not supported: %s", "where"), meta);
            return;
        }
        try {

            // The finder and time window are resolved before the limit is checked, so an empty
            // archive answers 204 even when the limit is invalid.
            EventFinder finder = finder(query);
            TimeSpan span = timeSpan(finder, query);

            // The filter text is parsed into a tree and rewritten with SimpleSearch's transform
            // map, and the tree is then evaluated per event by SearchEventFilter instead of going
            // through the finder's predicate path.
            Node filter = TransformParseTree.transform(SimpleSearch.getTransformMap(), Parser.parse(query.filter()));

            if (logger.isDebugEnabled()) {
                logger.debug("simpleSearch - original filter: {}", query.filter());
                logger.debug("simpleSearch - transformed filter: {}", filter.toString());
            }

            int limit = validateLimit(query, meta);
            if (limit >= 0) {
                try (EventInput in = finder.search(span, null, new SearchEventFilter(home, filter))) {
                    String offset = query.getString("next");
                    doSearch(query, meta, offset, limit, in);
                }
            }

        } catch (InvalidExpressionException e) {
            badRequest(String.format("Invalid parameter: %s: %s", "filter", query.filter()), meta);
        } catch (SimpleExpressionException e) {
            if (logger.isDebugEnabled()) {
                logger.debug("simpleSearch - Caught SimpleExpressionException", e);
            }
            badRequest(String.format("Problem with %s parameter: %s", "filter", e.getMessage()), meta);
        }
    }


    /**
     * Returns the usable limit, or -1 after a reply has been sent. Above maxLimit the reply is
     * 413. A limit of zero or below is refused with 400 only for requests whose metadata has
     * 'x-rest-uri'; other requests get the limit back unchanged, and zero then means stream
     * everything.
     */
    private int validateLimit(QueryMessage query, Map<String, Object> meta)
            throws InterruptedException {
        int limit = query.limit();
        if (limit > maxLimit) {
            searchRequestToLarge(String.format("Illegal limit value: %,d. Max query limit is %,d.", query.limit(), maxLimit), query);
            return -1;
        } else if (limit <= 0 && meta.containsKey("x-rest-uri")) {
            badRequest(String.format("Illegal limit value: %,d. Query limit must be greater than zero.", query.limit()), meta);
            return -1;
        }
        return limit;
    }

    private void doSearch(QueryMessage query, Map<String, Object> meta, String offset, int limit, EventInput in)
            throws InterruptedException, IOException {
        // With a positive limit, one page is sent as a single message holding 'result' and
        // possibly 'next'; an empty page becomes 204. With a limit of zero, each event goes out as
        // its own message, followed by a 204 end marker.
        Map<String, Object> metadata = metadata(meta, 200);
        List<String> fields = query.fields();
        if (limit > 0) {
            Map<String, Object> data;
            if (Lists.isEmpty(fields)) {
                data = result(read(query, in, offset, limit), limit);
            } else {
                // The uuid is forced into the projection because result() reads it from the last
                // row to build the 'next' cursor.
                fields.add("uuid");
                data = result(read(query, in, offset, limit, fields), limit);
            }
            if (data == null) {
                eos(metadata);
            } else {
                put(data, metadata);
            }
        } else {
            Event event = findFirst(in, offset);
            if (Lists.isEmpty(fields)) {
                while (event != null) {
                    put(translate(query, event.getMap()), metadata);
                    event = in.read();
                }
            } else {
                fields.add("uuid");
                while (event != null) {
                    put(project(query, event, fields), metadata);
                    event = in.read();
                }
            }
            eos(meta);
        }
    }

    private void stats(QueryMessage query, Map<String, Object> meta)
            throws InterruptedException, IOException {
        EventFinder finder = finder(query);
        TimeSpan span = finder.getArchiveTimeSpan();
        // A span of zero or fewer seconds means the archive holds no events; EmptyArchive makes
        // execute answer 204.
        if (span.seconds() <= 0) {
            throw new EmptyArchive(finder.toString());
        }
        // The query limit is passed through as the histogram parameter; encoding to text happens
        // only when the StatsMessage is encoded.
        put(new StatsMessage(
                meta,
                finder.getTimeHistogram(span, query.limit())));
    }

    private void count(QueryMessage query, Map<String, Object> meta)
            throws InterruptedException, IOException {
        EventFinder finder = finder(query);
        TimeSpan span = timeSpan(finder, query);
        int version = query.version();
        try {
            // Every matching event is read once just to count it, so the cost grows with the
            // number of matches in the span.
            try (EventInput in = finder.search(span, query.predicate(), query.filter())) {
                long count = count(in);
                Map<String, Object> metadata = metadata(meta, 200);
                // Version 1 clients get the bare number; later versions get it wrapped with the
                // span start and end.
                if (version == 1) {
                    put(count, metadata);
                } else {
                    put(new Response(span, count).asMessage(metadata));
                }
            }
        } catch (InvalidExpressionException e) {
            invalidWhereClause(query, meta);
        }
    }

    private void groupByField(QueryMessage query, Map<String, Object> meta)
            throws InterruptedException, IOException {
        int version = query.version();
        Map<String, Object> metadata = metadata(meta, 200);
        try {
            if (version == 1) {
                // Version 1 gets the bare list of group maps; later versions also get the time
                // span from groupByField2.
                put(groupByField(query.getString("field"), query), metadata);
            } else {
                put(groupByField2(query.getString("field"), query).asMessage(metadata));
            }
        } catch (InvalidExpressionException e) {
            invalidWhereClause(query, meta);
        }
    }

    private void countGroups(QueryMessage query, Map<String, Object> meta)
            throws InterruptedException, IOException {
        int version = query.version();
        Map<String, Object> metadata = metadata(meta, 200);
        try {
            if (version == 1) {
                // Counts how many groups were produced, which is at most the limit, not how many
                // events matched.
                put(count(groupByField(query.getString("field"), query)), metadata);
            } else {
                SimpleQuery.Response group = groupByField2(query.getString("field"), query);
                put(new SimpleQuery.Response(group.start, group.end, count((List) group.data())).asMessage(metadata));
            }
        } catch (InvalidExpressionException e) {
            invalidWhereClause(query, meta);
        }
    }

    private void distinct(QueryMessage query, Map<String, Object> meta)
            throws InterruptedException, IOException {
        int version = query.version();
        Map<String, Object> metadata = metadata(meta, 200);
        try {
            // Both versions run the same lookup; version 1 just strips the span wrapper.
            SimpleQuery.Response response = distinct(query.getString("field"), query);
            if (version == 1) {
                put(response.data, metadata);
            } else {
                put(response.asMessage(metadata));
            }
        } catch (InvalidExpressionException e) {
            invalidWhereClause(query, meta);
        }
    }

    private void countDistinctValues(QueryMessage query, Map<String, Object> meta)
            throws InterruptedException, IOException {
        int version = query.version();
        Map<String, Object> metadata = metadata(meta, 200);
        try {
            SimpleQuery.Response response = distinct(query.getString("field"), query);
            // The count is the size of the distinct value list, so it is also capped by the query
            // limit.
            Object count = count((List<?>) response.data());
            if (version == 1) {
                put(count, metadata);
            } else {
                put(new SimpleQuery.Response(response.start, response.end, count).asMessage(metadata));
            }
        } catch (InvalidExpressionException e) {
            invalidWhereClause(query, meta);
        }
    }

    private void multiGroup(QueryMessage query, Map<String, Object> meta)
            throws InterruptedException, IOException {
        int version = query.version();
        Map<String, Object> metadata = metadata(meta, 200);
        try {
            SimpleQuery.Response resp = group(query);
            // The grouping consumer's result is cast to FieldSample[] and each sample is turned
            // into a map.
            List<Map<String, Object>> data = toList((FieldSample[]) resp.data());
            if (version == 1) {
                put(data, metadata);
            } else {
                put(new SimpleQuery.Response(resp.start, resp.end, data).asMessage(metadata));
            }
        } catch (InvalidExpressionException e) {
            invalidWhereClause(query, meta);
        }
    }

    private void countMultiGroups(QueryMessage query, Map<String, Object> meta)
            throws InterruptedException, IOException {
        int version = query.version();
        Map<String, Object> metadata = metadata(meta, 200);
        try {
            SimpleQuery.Response resp = group(query);
            // Counts the multi-field groups returned, again bounded by the signed limit passed to
            // the consumer.
            Integer count = ((FieldSample[]) resp.data()).length;
            if (version == 1) {
                put(count, metadata);
            } else {
                put(new SimpleQuery.Response(resp.start, resp.end, count).asMessage(metadata));
            }
        } catch (InvalidExpressionException e) {
            invalidWhereClause(query, meta);
        }
    }

    private void multiDistinct(QueryMessage query, Map<String, Object> meta) {
        notSupported(query, meta);
    }

    private void countMultiDistinctValues(QueryMessage query, Map<String, Object> meta) {
        notSupported(query, meta);
    }

    /**
     * Predicate and filter are parsed up front by validate, so syntax errors surface as
     * InvalidExpressionException and a 400 before the histogram runs. The signed limit carries the
     * sort order, as in group().
     */
    void histogram(QueryMessage query, Map<String, Object> meta) throws InterruptedException, IOException {
        try {
            EventFinder finder = finder(query);
            TimeHistogram histogram = new TimeHistogram(finder);
            Collection<Group> res = histogram.execute(
                    timeSpan(finder, query),
                    getGroupFields(query),
                    query.getString("time_interval"),
                    validate(query.predicate()),
                    validate(query.filter()),
                    limit(query));
            put(JsonMessage.withMeta(
                    com.lanretro.archive.utils.Strings.toString(res),
                    metadata(meta, 200)));
        } catch (InvalidExpressionException e) {
            invalidWhereClause(query, meta);
        } catch (EmptyArchive e) {
            if (getGroupFields(query) == null) {
                Collection<Group> res = emptyTimeHistogram(query);
                if (res != null) {
                    put(JsonMessage.withMeta(
                            com.lanretro.archive.utils.Strings.toString(res),
                            metadata(meta, 200)));
                    return;
                }
            }
            throw e;
        }
    }

    /**
     * Builds zero-count buckets for a window taken from an explicit start and end, or else from
     * 'timespan' seconds ending now. Example: a 3600-second span with a 300-second step gives 12
     * buckets at start, start+300, and so on up to start+3300. A step larger than the span gives
     * an empty collection. A null result means there was no window or no interval.
     */
    static Collection<Group> emptyTimeHistogram(QueryMessage query) {
        long from = startTime(query);
        long to = query.endTime();
        TimeSpan span;
        if (from > 0 && to > from) {
            span = new TimeSpan(from, to);
        } else {
            Integer timespan = (Integer) query.get("timespan");
            if (timespan != null) {
                int now = TimeUtils.seconds(System.currentTimeMillis());
                span = new TimeSpan(now - timespan, now);
            } else {
                span = null;
            }
        }
        if (span != null) {
            String interval = query.getString("time_interval");
            if (!Strings.isEmpty(interval)) {
                int step = TimeUtils.interval(interval);
                int range = span.seconds() / step;
                Collection<Group> col  = new ArrayList<>(range);
                // Bucket times advance in seconds from the span start and are stored in
                // milliseconds through TimeUtils.milliseconds.
                for (int i = 0, time = span.start(); i < range; i++, time += step) {
                    col.add(new Group(TimeUtils.milliseconds(time), 0L));
                }
                return col;
            }
        }
        return null;
    }

    private SimpleQuery.Response group(QueryMessage query)
            throws IOException, InvalidExpressionException {
        EventFinder finder = finder(query);
        TimeSpan span = timeSpan(finder, query);
        // The consumer groups over the list in 'fields', and the finder feeds it every event that
        // matches the predicate and filter within the span.
        GroupingConsumer consumer = GroupingConsumer.create((List) query.get("fields"));
        finder.search(span, query.predicate(), query.filter(), consumer);
        return new Response(span, consumer.result(limit(query)));
    }

    private static int limit(QueryMessage query) {
        // The sign of the returned limit carries the sort order for consumer.result. Descending,
        // which is also the default, keeps it positive; ascending negates it, so limit 10 with
        // ascending order becomes -10.
        return (query.order(QueryMessage.Order.desc) == QueryMessage.Order.desc) ? query.limit() : -query.limit();
    }

    private static List<String> getGroupFields(QueryMessage query) {
        String field = (String) query.get("field");
        // A single 'field' parameter wins over the 'fields' list. When neither is set the result
        // is whatever query.fields() returns, and the histogram's empty-archive fallback checks
        // that for null.
        return field != null ? Collections.singletonList(field) : query.fields();
    }

    private static Object count(List<?> list) {
        return list.size();
    }

    private SimpleQuery.Response distinct(String field, QueryMessage query)
            throws IOException, InvalidExpressionException, InterruptedException {
        EventFinder finder = finder(query);
        TimeSpan span = timeSpan(finder, query);
        String q = query.predicate();
        String f = query.filter();
        // With no predicate or filter, the top values come from getTopNByField with the raw limit.
        // Otherwise the matching events are grouped, and the signed limit applies the requested
        // order.
        if (Strings.isEmpty(q) && Strings.isEmpty(f)) {
            return new Response(span, distinct(finder.getTopNByField(span, field, query.limit())));
        } else {
            GroupingConsumer consumer = GroupingConsumer.create(field);
            finder.search(span, q, f, consumer);
            return new Response(span, distinct(consumer.result(limit(query))));
        }
    }

    // Skips events up to and including the paging offset.
    private static Event findFirst(EventInput in, String offset) throws IOException {
        // The cursor is the uuid of the last event already sent. Events are skipped while both
        // their id and their time are at or below the cursor's. Example: with cursor id 40 at time
        // T, an event with id 38 at T is skipped, and the first event with id 41 or a later time
        // is returned. If the input runs out, the result is null.
        if (offset != null) {
            EventGuid guid = new EventGuid(offset);
            int uid = guid.getEventId();
            long time = guid.getTime();
            Event event = in.read();
            while (event != null) {
                if (event.id() <= uid && event.getTime() <= time) {
                    event = in.read();
                } else {
                    return event;
                }
            }
            return null;
        }
        return in.read();
    }

    private EventInput search(QueryMessage query)
            throws IOException, InvalidExpressionException {
        EventFinder finder = finder(query);
        TimeSpan span = timeSpan(finder, query);
        String filter = query.filter();
        // Without a filter the plain predicate search is wrapped in EventInputEx. With a filter,
        // SearchEventFilter evaluates it on the converted event maps.
        return Strings.isEmpty(filter) ?
                new EventInputEx(home, finder.search(span, query.predicate())) :
                finder.search(span, query.predicate(), new SearchEventFilter(home, filter));
    }

    private static TimeSpan timeSpan(EventFinder finder, QueryMessage query)
            throws IOException {
        TimeSpan span = finder.getArchiveTimeSpan();
        // Every time-bounded handler goes through here, so an empty archive always turns into
        // EmptyArchive and a 204.
        if (span.seconds() <= 0) {
            throw new EmptyArchive(finder.toString());
        }
        Integer timespan = (Integer) query.get("timespan");
        if (timespan == null) {
            long from = startTime(query);
            long to = query.endTime();
            // A start or end of zero or below falls back to the archive's own bounds. A 'next'
            // cursor overrides 'start_time' through startTime.
            return new TimeSpan(from > 0 ? from : span.getStart(), to > 0 ? to : span.getEnd());
        } else {
            // For 'timespan', the first event read from an input over the negated archive span
            // supplies the reference time. The window ends one second after that event, so an
            // event at second 1000 with timespan 60 gives the window 941 to 1001. With no event
            // the whole range is used.
            try (EventInput in = finder.createEventInput(span.negate())) {
                Event event = in.read();
                if (event != null) {
                    int time = event.getTimeInSec() + 1;
                    return new TimeSpan(time - timespan, time);
                }
            }
            return TimeSpan.All;
        }
    }

    private static long startTime(QueryMessage query) {
        String offset = query.getString("next");
        // When paging, the cursor's event time becomes the new start, so the next page scans only
        // from that point on.
        return (offset != null ?
                new EventGuid(offset).getTime() :
                query.startTime());
    }


    private List<Map<String, Object>> groupByField(String field, QueryMessage query)
            throws IOException, InterruptedException, InvalidExpressionException {
        return (List) groupByField2(field, query).data();
    }

    private SimpleQuery.Response groupByField2(String field, QueryMessage query)
            throws IOException, InterruptedException, InvalidExpressionException {
        EventFinder finder = finder(query);
        TimeSpan span = timeSpan(finder, query);
        String q = query.predicate();
        String f = query.filter();
        List<Map<String, Object>> list;
        // This is the same split as distinct(): the direct top-N lookup when unfiltered, consumer
        // grouping otherwise. Enum names are added after the list is built.
        if (Strings.isEmpty(q) && Strings.isEmpty(f)) {
            list = toList(finder.getTopNByField(span, field, query.limit()));
        } else {
            GroupingConsumer consumer = GroupingConsumer.create(field);
            finder.search(span, q, f, consumer);
            list = toList(consumer.result(limit(query)));
        }
        return new Response(span, translateEnums(field, list));
    }


    /**
     * Numeric fields whose group values get a readable 'name' added through the schema at
     * translation level 1.
     */
    private static final Set<String> TranslatableEnums = new HashSet<>(
            Arrays.asList("category_id", "type_id", "severity_id"));

    private List<Map<String, Object>> translateEnums(String field, List<Map<String, Object>> list) {
        // For event_id, each group's integer value is looked up with schema.translateEventId and
        // stored as 'name'; this assumes the values are Integers.
        if ("event_id".equals(field)) {
            for (Map<String, Object> m : list) {
                Integer id = (Integer) m.get("value");
                Maps.put(m, "name", schema.translateEventId(id));
            }
        } else if (TranslatableEnums.contains(field)) {
            // One single-entry map is reused per row, and it is replaced by the schema's
            // translated copy each time; the translated value under the field key becomes that
            // row's 'name'.
            Map<String, Object> item = new HashMap<>(1);
            for (Map<String, Object> m : list) {
                item.put(field, m.get("value"));
                item = schema.translate(item, 1);
                m.put("name", item.get(field));
            }
        }
        return list;
    }


    private List<Map<String, Object>> toList(FieldSample[] samples) {
        if (samples.length > 0) {
            return Stream.of(samples).map(FieldSample::toMap).collect(Collectors.toList());
        }
        return EmptyGroup;
    }

    private static List<Object> distinct(FieldSample[] samples) {
        if (samples.length > 0) {
            return Stream.of(samples).map(FieldSample::value).collect(Collectors.toList());
        } else {
            return Collections.emptyList();
        }
    }

    private void put(Object data, Map<String, Object> meta) throws InterruptedException {
        put(SimpleMessage.message(data, meta));
    }

    private List<Map<String, Object>> read(QueryMessage query, EventInput in, String offset, int limit)
            throws IOException {
        // Skips past the cursor with findFirst, then collects at most limit translated events.
        // Fewer are returned when the input ends first.
        List<Map<String, Object>> res = new ArrayList<>(limit);
        Event event = findFirst(in, offset);
        for (int count = 0; count < limit && event != null; event = in.read(), count += 1) {
            res.add(translate(query, event.getMap()));
        }
        return res;
    }

    private List<Map<String, Object>> read(QueryMessage query, EventInput in, String offset, int limit, List<String> fields)
            throws IOException {
        List<Map<String, Object>> res = new ArrayList<>(limit);
        Event event = findFirst(in, offset);
        for (int count = 0; count < limit && event != null; event = in.read(), count+=1) {
            res.add(project(query, event, fields));
        }
        return res;
    }

    /**
     * Returns null for an empty page so doSearch can send 204. 'next' is set only when the page is
     * full: with limit 50, 50 rows add the last row's uuid as 'next', while 30 rows add none,
     * which tells the client that paging is finished.
     */
    private static Map<String, Object> result(List<Map<String, Object>> list, int limit) {
        if (!Lists.isEmpty(list)) {
            int size = list.size();
            Map<String, Object> last = list.get(size - 1);
            Map<String, Object> data = new LinkedHashMap<>(2);
            data.put("result", list);
            if (size == limit) {
                data.put("next", last.get("uuid"));
            }
            return data;
        }
        return null;
    }

    /**
     * Reads the input to the end; the caller owns closing it.
     */
    private static long count(EventInput in) throws IOException {
        long count = 0;
        Event event = in.read();
        while (event != null) {
            count++;
            event = in.read();
        }
        return count;
    }

    private EventFinder finder(QueryMessage query) throws IOException {
        List<String> list = from(query);
        // No 'from' means a finder over every archive under home; otherwise each sanitized name is
        // resolved against home and expanded into its archive paths.
        if (Lists.isEmpty(list)) {
            return EventFinder.create(home);
        } else {
            List<Path> archives = new ArrayList<>();
            for (String name : list) {
                EventFinder.archives(home.resolve(name), archives);
            }
            return EventFinder.createFromPaths(archives);
        }
    }

    private static List<String> from(QueryMessage query) {
        // 'from' takes priority over 'log_name'. Returns null when neither is given, and throws
        // IllegalArgumentException for blank, empty or non-string-or-collection values, which
        // consume answers with 400.
        Object arg = query.get("from");
        if (arg == null) {
            arg = query.get("log_name");
        }
        if (arg == null) {
            return null;
        } else if (arg instanceof String) {
            String from = ((String) arg).trim();
            if (from.isEmpty()) {
                throw new IllegalArgumentException("Archive path cannot be an empty string");
            }
            // The string is split on commas with surrounding spaces removed, so "a , b" gives [a,
            // b]. A value of only commas such as "," splits into an empty array, which the next
            // check rejects.
            List<String> list = Arrays.asList(from.split("\\s*,\\s*"));
            if (list.isEmpty()) {
                throw new IllegalArgumentException("Archive path cannot be an empty list");
            }
            return sanitize(list);
        } else if (arg instanceof Collection) {
            Collection<String> list = (Collection<String>) Message.cast(arg);
            if (list.isEmpty()) {
                throw new IllegalArgumentException("Archive path cannot be an empty list");
            }
            return sanitize(list);
        } else {
            throw new IllegalArgumentException("Archive path is invalid: " + arg);
        }
    }

    private static List<String> sanitize(Collection<String> paths) {
        List<String> list = new ArrayList<>(paths.size());
        paths.forEach(path -> list.add(sanitize(path)));
        return list;
    }

    /**
     * Keeps names inside home by refusing any "..", a leading "./" and a leading "/". For example
     * "logs/app" is returned trimmed, while "logs/../x" and "/var/x" are refused.
     */
    private static String sanitize(String arg) {
        if (arg == null) {
            throw new IllegalArgumentException("Archive path cannot be null");
        }
        String path = arg.trim();
        if (path.isEmpty()) {
            throw new IllegalArgumentException("Archive path cannot be empty");
        }
        if (path.contains("..") || path.startsWith("./")) {
            throw new IllegalArgumentException("Archive path cannot contain redundant name elements: " + path);
        }
        if (path.startsWith("/")) {
            throw new IllegalArgumentException("Archive path cannot be an absolute path: " + path);
        }
        return path;
    }

    /**
     * Parses the expression only to check its syntax and returns it unchanged; an empty expression
     * becomes null so the histogram runs without it.
     */
    private static String validate(String predicate)
            throws InvalidExpressionException {
        if (Strings.isEmpty(predicate)) {
            return null;
        } else {
            Parser.parse(predicate);
            return predicate;
        }
    }


    private Map<String, Object> project(QueryMessage query, Event event, List<String> fields) {
        return translate(query, Maps.project(event.getMap(), fields));
    }


    /**
     * A non-string 'orig_data' is serialized to JSON text first. A 'translate' level of 1 to 3
     * goes through the schema, and higher levels flatten the map. Without 'translate', 'flatten'
     * true flattens it; otherwise the map is returned as is. This may modify the map passed in.
     */
    private Map<String, Object> translate(QueryMessage query, Map<String, Object> data) {
        Object raw = data.get("orig_data");
        if (raw != null && !(raw instanceof String)) {
            data.put("orig_data", Json.toString(raw));
        }
        Integer translate = (Integer) query.get("translate");
        if (translate != null && translate > 0) {
            if (translate <= 3) {
                return schema.translate(data, translate);
            } else {
                return Maps.flatten(data);
            }
        } else {
            Boolean flatten = (Boolean) query.get("flatten");
            if (Boolean.TRUE.equals(flatten)) {
                return Maps.flatten(data);
            } else {
                return data;
            }
        }
    }

    private void invalidWhereClause(QueryMessage query, Map<String, Object> meta) {
        invalidParameterValue(meta, query.predicate());
    }

    private void archiveReadError(Exception e, Map<String, Object> meta)
            throws InterruptedException {
        String error = "Archive file read error: " + getErrorMsg(e);
        logger.warn(error, e);
        serverError(error, meta);
    }

    private static String getErrorMsg(Throwable e) {
        // Prefers the cause's message, since the top-level exception often just wraps it;
        // getMessage falls back to toString when there is no message.
        Throwable cause = e.getCause();
        return getMessage(cause != null ? cause : e);
    }

    private static String getMessage(Throwable e) {
        String msg = e.getMessage();
        return msg != null ? msg : e.toString();
    }


    private final void missingRequiredParameters(Map<String, Object> meta, String... attr) {
        badRequest("Missing required parameter(s): " + Strings.arrayToString(attr), meta);
    }

    private final void invalidParameterValue(Map<String, Object> meta, Object value) {
        badRequest(String.format("Invalid parameter: %s: '%s'", "where", value), meta);
    }

    private final void badRequest(String text, Map<String, Object> meta) {
        logger.warn(text);
        offer(badRequestMessage(text, meta));
    }

    /**
     * Sent with offer, unlike eos, which uses put and declares InterruptedException; both reply
     * 204 with no body.
     */
    private final void notFound(Map<String, Object> meta) {
        offer(message(null, meta, 204));
    }

    private final void notSupported(QueryMessage query, Map<String, Object> meta) {
        logger.warn("Not Implemented: {}", query);
        offer(message(Maps.create("message", "The server does not support the functionality required to fulfill the request."), meta, 501));
    }

    private final void serverError(String text, Map<String, Object> meta) throws InterruptedException {
        put(serverErrorMessage(text, meta));
    }

    private final void eos(Map<String, Object> meta) throws InterruptedException {
        put(message(null, meta, 204));
    }

    private final void searchRequestToLarge(String text, Message msg) throws InterruptedException {
        put(message(Maps.create("message", text), msg.metadata(), 413));
    }

    /**
     * Message wrapper that keeps the histogram as its decoded value and turns it into UTF-8 text
     * only when encode is called. Its metadata is the request metadata with status 200.
     */
    private static class StatsMessage implements Message {

        final Map<String, Object> metadata;
        private final Histogram histogram;

        public StatsMessage(Map<String, Object> meta, Histogram histogram) {
            this.histogram = histogram;
            this.metadata = ArchiveFinderModule.metadata(meta, 200);
        }

        @Override
        public boolean isEmpty() {
            return false;
        }

        @Override
        public byte[] encode() {
            return com.lanretro.archive.utils.Strings.toString(histogram).getBytes(StandardCharsets.UTF_8);
        }

        @Override
        public Object decode() {
            return histogram;
        }

        @Override
        public Map<String, Object> metadata() {
            return metadata;
        }

        @Override
        public <T> T metadata(String name) {
            return (T) metadata.get(name);
        }

    }

    /**
     * Filter that evaluates expressions against the map form ArchiveReader builds for each event
     * with the archive home. It is built either from a parsed tree (simple search) or from
     * expression text (regular search).
     */
    private static class SearchEventFilter extends EventFilter {

        private final Path home;

        SearchEventFilter(Path home, Node filter) {
            super(filter);
            this.home = home;
        }

        SearchEventFilter(Path home, String filter) throws InvalidExpressionException {
            super(filter);
            this.home = home;
        }

        @Override
        protected Map<String, Object> eventToMap(Event event) {
            return ArchiveReader.eventToMap(home, event);
        }
    }

    /**
     * Wraps another input so each event read is first passed through ArchiveReader.eventToMap with
     * the archive home, the same conversion SearchEventFilter applies. available and close go
     * straight to the wrapped input.
     */
    private static class EventInputEx extends EventInputImpl {

        private final Path home;
        private final EventInput in;

        EventInputEx(Path home, EventInput in) {
            this.home = home;
            this.in = in;
        }

        @Override
        public Event read() throws IOException {
            Event event = in.read();
            if (event != null) {
                ArchiveReader.eventToMap(home, event);
            }
            return event;
        }

        @Override
        public int available() {
            return in.available();
        }

        @Override
        public void close() throws IOException {
            in.close();
        }
    }

    /**
     * An explicit schema directory wins. Otherwise the schema subdirectory under the home given by
     * an environment variable is used, and with neither, construction fails with
     * IllegalArgumentException.
     */
    private static Path schemaPath(String dir) {
        if (Strings.isEmpty(dir)) {
            String home = System.getenv("SYMC_HOME");
            if (!Strings.isEmpty(home)) {
                return Paths.get(home, SchemaDir);
            }
            throw new IllegalArgumentException("Missing ICDx schema directory path");
        }
        return Paths.get(dir);
    }


}
