// Stand-in for the archive engine: a where/filter expression that does not parse.
package com.lanretro.archive;

public class InvalidExpressionException extends Exception {
    public InvalidExpressionException(final String message) {
        super(message);
    }
}
