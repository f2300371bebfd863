/*
 * Reads archived events like its parent but sends them in batches. It keeps only events that pass
 * an optional when condition and reshapes them with optional include or exclude field lists from a
 * filters file. Checkpoints are not saved every thousand events: each batch carries a position
 * taken when it was built, saved when the batch is acknowledged. A nonzero rate_limit lets a token
 * bucket cut batches short.
 */
package com.lanretro.archiver;

import com.lanretro.archive.Event;
import com.lanretro.archive.EventInput;
import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.MessageBatch;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.parser.MessageEvaluator;
import com.lanretro.lib.parser.Parser;
import com.lanretro.lib.queue.Sink;
import com.lanretro.lib.util.F;
import com.lanretro.lib.util.Lists;
import com.lanretro.lib.util.Maps;
import com.lanretro.lib.util.Predicate;
import com.lanretro.lib.util.Predicates;
import com.lanretro.lib.util.Strings;
import com.lanretro.lib.util.TokenBucket;

import java.io.IOException;
import java.nio.file.NoSuchFileException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BatchArchiveReaderModule extends ArchiveReaderModule {
    private static final Logger logger = LoggerFactory.getLogger(BatchArchiveReaderModule.class);

    private static final String Filters = "filters";
    private static final int defaultBatchSize = 100;

    private final int batchSize;
    /**
     * Zero, the default, selects the loop in forEach that ignores the bucket.
     */
    private final int rateLimit;
    private final TokenBucket bucket;
    private final F<Map<String, Object>, Map<String, Object>> fields;
    private final Predicate<Map<String, Object>> cond;

    public BatchArchiveReaderModule(final Settings settings, final Sink<Message> sink) {
        super(settings, sink);
        batchSize = getBatchSize(settings);
        rateLimit = settings.get("rate_limit", 0);
        bucket = new TokenBucket(rateLimit);
        final String filename = settings.getString(Filters);
        Settings filters = null;
        // A missing file means no filters; any other read error stops construction with an Error.
        if (!Strings.isEmpty(filename)) try {
            filters = settings.loadFile(filename);
        } catch (final NoSuchFileException ignore) {
            logger.debug("no filters");
        } catch (final IOException e) {
            Error error = new Error("Unable to load the filters file: " + filename, e);
            logger.error("Configuration error", error);
            throw error;
        }
        // With no filters these are the identity function and an always-true condition.
        fields = compileFieldFilter(filters);
        cond = compileCondition(filters);
    }

    @Override
    protected void forEach(final EventInput in) throws IOException, InterruptedException {
        List<Map<String, Object>> events = new ArrayList<>(batchSize);
        // Each matching event takes one token; when takeOne returns false the batch built so far
        // is sent at once, whatever its size, otherwise only a full batch is sent.
        if (rateLimit > 0) for (Event event = in.read(); event != null; event = in.read()) {
            final Map<String, Object> data = eventToMap(event);
            if (cond.apply(data)) {
                events.add(flatten(fields.apply(data)));
                if (!bucket.takeOne() || events.size() >= batchSize) {
                    put(makeEventBatch(events));
                    // A return happens only right after a put, so no collected event is left
                    // unsent when a reload cuts the pass short.
                    if (reload) return;
                    events = new ArrayList<>(batchSize);
                }
            }
        } else for (Event event = in.read(); event != null; event = in.read()) {
            final Map<String, Object> data = eventToMap(event);
            if (cond.apply(data)) {
                events.add(flatten(fields.apply(data)));
                if (events.size() >= batchSize) {
                    put(makeEventBatch(events));
                    if (reload) return;
                    events = new ArrayList<>(batchSize);
                }
            }
        }
        // Sends the last partial batch: without a rate limit, 250 matching events with batch size
        // 100 go out as 100, 100 and 50.
        if (!events.isEmpty()) put(makeEventBatch(events));
    }

    /**
     * Empty, so run and stopped save nothing; positions are saved only through batch
     * acknowledgements.
     */
    @Override
    protected void saveCheckpoint() {
    }

    private Message makeEventBatch(List<Map<String, Object>> events) {
        // The position is captured when the batch is built, after its last event was read, so
        // acknowledging saves the position reached when this batch was complete.
        final Map<String, Object> map = checkpoint.create();
        return new MessageBatch(events) {
            public void ack() {
                checkpoint.save(map);
            }

            public MessageBatch.AcknowledgementFunction ackFn() {
                return () -> checkpoint.save(map);
            }
        };
    }

    /**
     * Accepts 10 to 1000 inclusive; 5 or 2000 throw, and the default is 100.
     */
    private static int getBatchSize(final Settings settings) {
        final int size = settings.get("batch_size", defaultBatchSize);
        if (size < 10) throw new IllegalArgumentException("The batch_size is too small: " + size);
        if (size > 1000) throw new IllegalArgumentException("The batch_size is too big: " + size);
        return size;
    }

    /**
     * An include list wins and keeps only those keys. Otherwise an exclude list is split once here
     * and each name is reduced out of the map in place. Without either list, data passes
     * unchanged.
     */
    private static F<Map<String, Object>, Map<String, Object>> compileFieldFilter(final Settings filters) {
        if (filters != null) {
            final Collection<String> include = filters.get("include");
            if (!Lists.isEmpty(include)) return data -> Maps.project(data, include);

            final Collection<String> exclude = filters.get("exclude");
            if (!Lists.isEmpty(exclude)) {
                final Map<String, String[]> names = Strings.split(exclude);
                return data -> {
                    exclude.forEach(name -> Maps.reduce(data, name, names.get(name)));
                    return data;
                };
            }
        }
        return data -> data;
    }

    private static Predicate<Map<String, Object>> compileCondition(final Settings filters) {
        if (filters != null) {
            final String exp = filters.get("when");
            // The expression is parsed again on every call of the condition.
            if (!Strings.isEmpty(exp)) return data -> MessageEvaluator.evaluate(Parser.parse(exp), data);
        }
        return Predicates.alwaysTrue();
    }
}
