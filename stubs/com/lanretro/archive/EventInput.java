// Stand-in for the archive engine: a stream of events, null at the end.
package com.lanretro.archive;

import java.io.Closeable;
import java.io.IOException;

public interface EventInput extends Closeable {
    Event read() throws IOException;

    int available();

    @Override
    void close() throws IOException;
}
