// Stand-in for the pipeline framework: a query message over a JSON object, expression normalizing, and the reply shape.
package com.lanretro.lib.msg;

import com.lanretro.archive.InvalidExpressionException;
import com.lanretro.archive.utils.Parser;
import com.lanretro.lib.util.Json;

import java.util.LinkedHashMap;
import java.util.Map;

public final class SimpleQuery extends SimpleMessage implements QueryMessage {
    private final Map<String, Object> data;

    private SimpleQuery(Map<String, Object> data, Map<String, Object> meta) {
        super(data, meta);
        this.data = data;
    }

    /** The data must be a JSON object, else IllegalArgumentException. */
    public static QueryMessage withMeta(Object data, Map<String, Object> meta) {
        if (!(data instanceof Map)) throw new IllegalArgumentException("A query must be a JSON object: " + data);
        return new SimpleQuery(Message.cast(data), meta);
    }

    /** The normalized text of a where/filter expression; "" for none. */
    public static String transform(String expression) {
        if (expression == null || expression.isBlank()) return "";
        try {
            return Parser.parse(expression).toString();
        } catch (InvalidExpressionException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    @Override
    public Object get(String name) {
        return data.get(name);
    }

    @Override
    public <T> T get(String name, T defaultValue) {
        final Object value = data.get(name);
        return value != null ? Message.cast(value) : defaultValue;
    }

    @Override
    public String getString(String name) {
        return (String) data.get(name);
    }

    @Override
    public boolean contains(String name) {
        return data.get(name) != null;
    }

    @Override
    public String toString() {
        return Json.toString(data);
    }

    /** A reply over a time span: {"start", "end", "data"}. */
    public static class Response {
        public final long start;
        public final long end;
        public final Object data;

        public Response(long start, long end, Object data) {
            this.start = start;
            this.end = end;
            this.data = data;
        }

        public Object data() {
            return data;
        }

        public Message asMessage(Map<String, Object> meta) {
            final Map<String, Object> map = new LinkedHashMap<>();
            map.put("start", start);
            map.put("end", end);
            map.put("data", data);
            return SimpleMessage.message(map, meta);
        }
    }
}
