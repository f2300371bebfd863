// Stand-in for the archive engine's expression tokens: operators (singletons), fields and values.
package com.lanretro.archive.utils;

import java.util.Collection;
import java.util.stream.Collectors;

public class Token {
    // Operators keep their text in value.
    public static final Token Ne = new Token(0, "!="), Eq = new Token(1, "="), Like = new Token(2, "like"),
            NotLike = new Token(3, "not like"), Lt = new Token(4, "<"), Le = new Token(5, "<="),
            Gt = new Token(6, ">"), Ge = new Token(7, ">="), Match = new Token(8, "match"),
            NotMatch = new Token(9, "not match"), In = new Token(10, "in"), NotIn = new Token(11, "not in"),
            IsNull = new Token(12, "is null"), IsNotNull = new Token(13, "is not null"),
            Contains = new Token(14, "contains"), And = new Token(20, "and"), Or = new Token(21, "or"),
            Not = new Token(22, "not"), Null = new Token(31, null);

    public final int token;
    public final Object value;

    public Token(final int token, final Object value) {
        this.token = token;
        this.value = value;
    }

    public static Token field(final String name) {
        return new Token(30, name);
    }

    public boolean isRelOp() {
        return token <= 13;
    }

    public boolean isValue() {
        return token > 30;
    }

    public boolean isField() {
        return token == 30;
    }

    public String fieldName() {
        return (String) value;
    }

    @Override
    public String toString() {
        if (token == 36) {
            return ((Collection<?>) value).stream().map(Token::literal).collect(Collectors.joining(", ", "(", ")"));
        }
        return token > 30 ? literal(value) : String.valueOf(value);
    }

    private static String literal(final Object v) {
        if (v == null) return "null";
        if (v instanceof Number) return v.toString();
        // Escapes the quote, and each backslash the parser would otherwise read as an escape.
        final String s = v.toString();
        final StringBuilder b = new StringBuilder("'");
        for (int i = 0; i < s.length(); i++) {
            final char c = s.charAt(i);
            final char next = i + 1 < s.length() ? s.charAt(i + 1) : '\'';
            if (c == '\'' || c == '\\' && (next == '\'' || next == '\\')) b.append('\\');
            b.append(c);
        }
        return b.append('\'').toString();
    }
}
