// Stand-in for the archive engine: counts (and optionally groups) the matching events per time interval.
package com.lanretro.archive.concurrent;

import com.lanretro.archive.Event;
import com.lanretro.archive.EventFinder;
import com.lanretro.archive.EventInput;
import com.lanretro.archive.FieldSample;
import com.lanretro.archive.Group;
import com.lanretro.archive.GroupingConsumer;
import com.lanretro.archive.InvalidExpressionException;
import com.lanretro.archive.TimeSpan;
import com.lanretro.archive.utils.TimeUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** The stand-in runs sequentially. */
public class TimeHistogram {
    private final EventFinder finder;

    public TimeHistogram(EventFinder finder) {
        this.finder = finder;
    }

    /** Buckets of interval from span.start() to the span's end (the last may be partial). */
    public Collection<Group> execute(TimeSpan span, List<String> fields, String interval, String predicate,
                                     String filter, int limit) throws IOException, InterruptedException {
        final long step = TimeUtils.milliseconds(TimeUtils.interval(interval));
        final long start = TimeUtils.milliseconds(span.start());
        final int n = (int) Math.max(0, (span.getEnd() - start + step - 1) / step);
        if (n == 0) return List.of();
        final long[] counts = new long[n];
        final GroupingConsumer[] consumers = new GroupingConsumer[n];
        try (EventInput in = finder.search(span, predicate, filter)) {
            for (Event event; (event = in.read()) != null; ) {
                if (Thread.interrupted()) throw new InterruptedException();
                final int i = (int) ((event.getTime() - start) / step);
                counts[i]++;
                if (fields != null) {
                    if (consumers[i] == null) consumers[i] = group(fields);
                    consumers[i].accept(event);
                }
            }
        } catch (InvalidExpressionException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
        final List<Group> groups = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            final Group group = new Group(start + i * step, counts[i]);
            if (fields != null) {
                group.groups = consumers[i] == null ? new ArrayList<>() : Stream.of(consumers[i].result(limit))
                        .map(FieldSample::toMap).collect(Collectors.toList());
            }
            groups.add(group);
        }
        return groups;
    }

    /** One field groups by its value, several by the list of their values. */
    private static GroupingConsumer group(List<String> fields) {
        return fields.size() == 1 ? GroupingConsumer.create(fields.get(0)) : GroupingConsumer.create(fields);
    }
}
