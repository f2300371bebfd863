// Stand-in for the framework's expression parser: the archive parser with an unchecked error.
package com.lanretro.lib.parser;

import com.lanretro.archive.InvalidExpressionException;
import com.lanretro.archive.utils.Node;

public final class Parser {
    private Parser() {}

    public static Node parse(final String expression) {
        try {
            return com.lanretro.archive.utils.Parser.parse(expression);
        } catch (InvalidExpressionException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }
}
