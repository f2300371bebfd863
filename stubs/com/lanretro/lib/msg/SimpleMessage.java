// Stand-in for the pipeline framework: a message holding its data as objects; encode() gives the JSON.
package com.lanretro.lib.msg;

import com.lanretro.lib.util.Json;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class SimpleMessage implements Message {
    private final Object data;
    private final Map<String, Object> meta;

    protected SimpleMessage(Object data, Map<String, Object> meta) {
        this.data = data;
        this.meta = meta != null ? meta : new LinkedHashMap<>();
    }

    public static Message message(Object data, Map<String, Object> meta) {
        return new SimpleMessage(data, meta);
    }

    public static Message withMeta(Object data, Map<String, Object> meta) {
        return message(data, meta);
    }

    @Override
    public boolean isEmpty() {
        return data == null;
    }

    @Override
    public byte[] encode() {
        return Json.toString(data).getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public Object decode() {
        return data;
    }

    @Override
    public Map<String, Object> metadata() {
        return meta;
    }

    @Override
    public String toString() {
        return "{metadata: " + Json.toString(meta) + ", data: " + Json.toString(data) + "}";
    }
}
