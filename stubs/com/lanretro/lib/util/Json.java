// Stand-in for the framework's JSON helper, over Jackson.
package com.lanretro.lib.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Json {
    private static final ObjectMapper mapper = new ObjectMapper()
            .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);

    private Json() {
    }

    public static String toString(Object value) {
        try {
            return mapper.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static String format(Object value) {
        try {
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static Object parse(String text) throws IOException {
        return mapper.readValue(text, Object.class);
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> read(Path path) throws IOException {
        return mapper.readValue(Files.readString(path), LinkedHashMap.class);
    }

    public static void write(Path path, Object value) throws IOException {
        Files.writeString(path, format(value));
    }
}
