// Stand-in for the archive engine: loads the events of some archives into memory and searches them.
package com.lanretro.archive;

import com.lanretro.lib.util.Maps;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.Predicate;

public class EventFinder {
    private static final Comparator<Event> Order = Comparator.comparingLong(Event::getTime)
            .thenComparing(Event::archive).thenComparingInt(Event::id);

    private final Path home;
    private final List<Path> archives = new ArrayList<>();
    private final Map<String, Integer> positions;
    private List<Event> events = List.of();

    /**
     * home: a folder whose archives are found again on each scan (null for a fixed list).
     * positions: archive path to last id read, moved as events are read (null when not checkpointed).
     */
    EventFinder(Path home, List<Path> archives, Map<String, Integer> positions) throws IOException {
        this.home = home == null ? null : Archive.absolute(home);
        archives.forEach(path -> this.archives.add(Archive.absolute(path)));
        this.positions = positions;
        scanArchive();
    }

    public static EventFinder create(Path home) throws IOException {
        return new EventFinder(home, List.of(), null);
    }

    public static EventFinder createFromPaths(List<Path> archives) throws IOException {
        return new EventFinder(null, archives, null);
    }

    /** dir itself when it is an archive, else every archive below it, sorted; added to out. */
    public static List<Path> archives(Path dir, List<Path> out) throws IOException {
        if (!Files.isDirectory(dir)) throw new NoSuchFileException(dir.toString());
        final List<Path> found = new ArrayList<>();
        Files.walkFileTree(dir, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult preVisitDirectory(Path path, BasicFileAttributes attrs) {
                if (!Archive.IsArchive.test(path)) return FileVisitResult.CONTINUE;
                found.add(path);
                return FileVisitResult.SKIP_SUBTREE;
            }
        });
        Collections.sort(found);
        out.addAll(found);
        return out;
    }

    /** Reads the archives again (for a finder over a folder, finding new ones too). */
    public void scanArchive() throws IOException {
        if (home != null) {
            archives.clear();
            archives(home, new ArrayList<>()).forEach(path -> archives.add(Archive.absolute(path)));
        }
        final List<Event> list = new ArrayList<>();
        for (Path archive : archives) {
            load(archive, list);
        }
        list.sort(Order);
        events = list;
    }

    private void load(Path archive, List<Event> out) throws IOException {
        final Path file = archive.resolve(Archive.Events);
        if (!Files.exists(file)) return;
        final int from = positions == null ? 0 : positions.getOrDefault(archive.toString(), 0);
        try (BufferedReader in = Files.newBufferedReader(file)) {
            int lineNo = 0;
            for (String line; (line = in.readLine()) != null; ) {
                lineNo++;
                if (line.isBlank()) continue;
                final Event event = Event.parse(archive, line, lineNo);
                if (event.id() > from) out.add(event);
            }
        }
    }

    public TimeSpan getArchiveTimeSpan() {
        if (events.isEmpty()) return new TimeSpan(0, 0);
        return new TimeSpan(events.get(0).getTimeInSec(), events.get(events.size() - 1).getTimeInSec() + 1);
    }

    public EventInput createEventInput(TimeSpan span) {
        return select(span, null, null);
    }

    public EventInput search(TimeSpan span, String predicate) throws IOException, InvalidExpressionException {
        return select(span, filter(predicate), null);
    }

    public EventInput search(TimeSpan span, String predicate, String filter)
            throws IOException, InvalidExpressionException {
        return select(span, filter(predicate), filter(filter));
    }

    public EventInput search(TimeSpan span, String predicate, EventFilter filter) throws IOException {
        try {
            return select(span, filter(predicate), filter);
        } catch (InvalidExpressionException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    public void search(TimeSpan span, String predicate, String filter, GroupingConsumer consumer)
            throws IOException, InvalidExpressionException {
        try (EventInput in = search(span, predicate, filter)) {
            for (Event event; (event = in.read()) != null; ) {
                consumer.accept(event);
            }
        }
    }

    private static EventFilter filter(String text) throws InvalidExpressionException {
        return text == null ? null : new EventFilter(text);
    }

    private EventInput select(TimeSpan span, EventFilter where, EventFilter filter) {
        final List<Event> list = new ArrayList<>();
        for (Event event : events) {
            if (span.contains(event.getTime())) list.add(event);
        }
        if (span.isNegated()) Collections.reverse(list);
        return new Input(list, event -> (where == null || where.test(event)) && (filter == null || filter.test(event)));
    }

    public Event readEvent(EventGuid guid) {
        for (Event event : events) {
            if (event.id() == guid.getEventId() && event.getTime() == guid.getTime()
                    && EventGuid.hash(event.archive()) == guid.archiveHash()) return event;
        }
        return null;
    }

    public Collection<String> getIndexedFields() {
        final TreeSet<String> fields = new TreeSet<>();
        events.forEach(event -> fields.addAll(Maps.flatten(event.getMap()).keySet()));
        return fields;
    }

    /** The span cut into limit (24 when limit <= 0) equal buckets with the count of events in each. */
    public Histogram getTimeHistogram(TimeSpan span, int limit) {
        final int n = limit > 0 ? limit : 24;
        final long width = Math.max(1, (span.getEnd() - span.getStart() + n - 1) / n);
        final long[] counts = new long[n];
        long count = 0;
        for (Event event : events) {
            if (span.contains(event.getTime())) {
                counts[(int) ((event.getTime() - span.getStart()) / width)]++;
                count++;
            }
        }
        final List<Group> buckets = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            buckets.add(new Group(span.getStart() + i * width, counts[i]));
        }
        return new Histogram(span.getStart(), span.getEnd(), count, buckets);
    }

    /** Each value of field with its count, most frequent first, the first limit (all when limit <= 0). */
    public FieldSample[] getTopNByField(TimeSpan span, String field, int limit) {
        final GroupingConsumer consumer = GroupingConsumer.create(field);
        for (Event event : events) {
            if (span.contains(event.getTime())) consumer.accept(event);
        }
        return consumer.result(Math.max(limit, 0));
    }

    @Override
    public String toString() {
        return archives.toString();
    }

    /** Reads a snapshot; each event read moves its archive's checkpoint position. */
    private final class Input extends EventInputImpl {
        private final List<Event> list;
        private final Predicate<Event> test;
        private int next;

        Input(List<Event> list, Predicate<Event> test) {
            this.list = list;
            this.test = test;
        }

        @Override
        public Event read() {
            while (next < list.size()) {
                final Event event = list.get(next++);
                if (positions != null) positions.merge(event.archive().toString(), event.id(), Math::max);
                if (test.test(event)) return event;
            }
            return null;
        }

        @Override
        public int available() {
            return list.size() - next;
        }
    }
}
