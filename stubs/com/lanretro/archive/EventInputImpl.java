// Stand-in for the archive engine: base of the event inputs (nothing to release by default).
package com.lanretro.archive;

import java.io.IOException;

public abstract class EventInputImpl implements EventInput {
    @Override
    public void close() throws IOException {
    }
}
