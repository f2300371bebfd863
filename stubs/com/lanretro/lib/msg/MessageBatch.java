// Stand-in for the pipeline framework: a batch of events that the host acknowledges once delivered.
package com.lanretro.lib.msg;

import com.lanretro.lib.util.Json;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class MessageBatch implements Message {
    @FunctionalInterface
    public interface AcknowledgementFunction {
        void ack();
    }

    private final List<Map<String, Object>> events;
    private final Map<String, Object> meta = new LinkedHashMap<>();

    public MessageBatch(List<Map<String, Object>> events) {
        this.events = events;
    }

    public abstract void ack();

    public abstract AcknowledgementFunction ackFn();

    @Override
    public boolean isEmpty() {
        return events.isEmpty();
    }

    @Override
    public byte[] encode() {
        return Json.toString(events).getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public Object decode() {
        return events;
    }

    @Override
    public Map<String, Object> metadata() {
        return meta;
    }

    @Override
    public <T> T metadata(String name) {
        return Message.cast(meta.get(name));
    }
}
