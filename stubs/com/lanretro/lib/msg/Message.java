// Stand-in for the pipeline framework: a message, its data plus a metadata map.
package com.lanretro.lib.msg;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;

public interface Message {
    boolean isEmpty();

    byte[] encode();

    Object decode() throws IOException;

    Map<String, Object> metadata();

    default <T> T metadata(String name) {
        return cast(metadata().get(name));
    }

    /** The decoded data as a map (other data throws ClassCastException). */
    default Map<String, Object> toMap() {
        try {
            return cast(decode());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @SuppressWarnings("unchecked")
    static <T> T cast(Object value) {
        return (T) value;
    }
}
