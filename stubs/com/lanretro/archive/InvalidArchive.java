// Stand-in for the archive engine: an archive whose files cannot be read as events.
package com.lanretro.archive;

import java.io.IOException;

public class InvalidArchive extends IOException {
    private static final long serialVersionUID = 1L;

    public InvalidArchive(String message) {
        super(message);
    }
}
