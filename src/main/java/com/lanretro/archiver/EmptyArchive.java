/*
 * Checked I/O exception whose message is the archive string it is given.
 */
package com.lanretro.archiver;

import java.io.IOException;

final class EmptyArchive extends IOException {
    private static final long serialVersionUID = 1L;

    EmptyArchive(final String archive) {
        super(archive);
    }
}
