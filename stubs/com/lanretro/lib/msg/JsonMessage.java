// Stand-in for the pipeline framework: a message holding its data as JSON text; decode() parses it.
package com.lanretro.lib.msg;

import com.lanretro.lib.util.Json;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public final class JsonMessage implements Message {
    private final String json;
    private final Map<String, Object> meta;

    private JsonMessage(String json, Map<String, Object> meta) {
        this.json = json;
        this.meta = meta != null ? meta : new LinkedHashMap<>();
    }

    public static Message withMeta(String json, Map<String, Object> meta) {
        return new JsonMessage(json, meta);
    }

    @Override
    public boolean isEmpty() {
        return json == null || json.isBlank();
    }

    @Override
    public byte[] encode() {
        return json.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public Object decode() throws IOException {
        return Json.parse(json);
    }

    @Override
    public Map<String, Object> metadata() {
        return meta;
    }

    @Override
    public String toString() {
        return "{metadata: " + Json.toString(meta) + ", data: " + json + "}";
    }
}
