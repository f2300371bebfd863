// Stand-in for the archive engine's expression parser: or < and < not < comparison, with parentheses.
package com.lanretro.archive.utils;

import com.lanretro.archive.InvalidExpressionException;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public final class Parser {
    private static final Set<String> Keywords = Set.of("and", "or", "not", "like", "match", "in", "is", "null", "contains");
    private static final List<Token> Symbols = List.of(Token.Ne, Token.Le, Token.Ge, Token.Lt, Token.Gt, Token.Eq);
    private static final Pattern Number = Pattern.compile("-?(\\d+(\\.\\d*)?|\\.\\d+)([eE][+-]?\\d+)?");

    private final String s;
    private int pos;

    private Parser(final String s) {
        this.s = s;
    }

    public static Node parse(final String text) throws InvalidExpressionException {
        if (text == null || text.isBlank()) return Node.Empty;
        final Parser p = new Parser(text);
        final Node node = p.or();
        if (p.skip() < text.length()) throw p.error("Expected 'and', 'or' or the end");
        return node;
    }

    private Node or() throws InvalidExpressionException {
        Node node = and();
        while (keyword("or")) node = new Node(Token.Or, node, and());
        return node;
    }

    private Node and() throws InvalidExpressionException {
        Node node = not();
        while (keyword("and")) node = new Node(Token.And, node, not());
        return node;
    }

    private Node not() throws InvalidExpressionException {
        if (keyword("not")) return new Node(Token.Not, (Node) null, not());
        if (symbol("(")) {
            final Node node = or();
            if (!symbol(")")) throw error("Expected ')'");
            return node;
        }
        return comparison();
    }

    private Node comparison() throws InvalidExpressionException {
        final int start = skip();
        final String name = word();
        if (name.isEmpty() || !(Character.isLetter(name.charAt(0)) || name.charAt(0) == '_')
                || Keywords.contains(name.toLowerCase())) {
            pos = start;
            throw error("Expected a field name");
        }
        final Token op = operator();
        if (op == Token.IsNull || op == Token.IsNotNull) return new Node(op, Token.field(name), Token.Null);
        if (op == Token.In || op == Token.NotIn) return new Node(op, Token.field(name), set());
        final int at = skip();
        final Token value = value();
        if ((op == Token.Match || op == Token.NotMatch) && value.value instanceof String) {
            try {
                Pattern.compile((String) value.value);
            } catch (PatternSyntaxException e) {
                pos = at;
                throw error("Invalid regular expression (" + e.getDescription() + ")");
            }
        }
        return new Node(op, Token.field(name), value);
    }

    private Token operator() throws InvalidExpressionException {
        for (final Token t : Symbols) if (symbol((String) t.value)) return t;
        if (keyword("like")) return Token.Like;
        if (keyword("match")) return Token.Match;
        if (keyword("in")) return Token.In;
        if (keyword("contains")) return Token.Contains;
        if (keyword("is")) {
            final boolean not = keyword("not");
            if (!keyword("null")) throw error("Expected 'null'");
            return not ? Token.IsNotNull : Token.IsNull;
        }
        if (keyword("not")) {
            if (keyword("like")) return Token.NotLike;
            if (keyword("match")) return Token.NotMatch;
            if (keyword("in")) return Token.NotIn;
            throw error("Expected 'like', 'match' or 'in'");
        }
        throw error("Expected an operator");
    }

    private Token set() throws InvalidExpressionException {
        if (!symbol("(")) throw error("Expected '('");
        final Set<Object> items = new LinkedHashSet<>();
        if (!symbol(")")) {
            do items.add(value().value); while (symbol(","));
            if (!symbol(")")) throw error("Expected ',' or ')'");
        }
        return new Token(36, items);
    }

    private Token value() throws InvalidExpressionException {
        final int start = skip();
        if (pos < s.length() && (s.charAt(pos) == '\'' || s.charAt(pos) == '"')) return new Token(33, string());
        final Matcher m = Number.matcher(s).region(pos, s.length());
        if (m.lookingAt()) {
            pos = m.end();
            if (word().isEmpty()) return new Token(32, number(m.group(), m.group(2) != null || m.group(3) != null));
            pos = start;
        } else if (keyword("null")) {
            return Token.Null;
        }
        throw error("Expected a value");
    }

    private static Object number(final String text, final boolean decimal) {
        if (!decimal) {
            try {
                final long l = Long.parseLong(text);
                return l == (int) l ? (Object) (int) l : (Object) l;
            } catch (NumberFormatException e) {
                // too big for a long: read as a double
            }
        }
        return Double.valueOf(text);
    }

    // A backslash escapes the quote or another backslash; any other backslash is kept.
    private String string() throws InvalidExpressionException {
        final int start = pos;
        final char quote = s.charAt(pos++);
        final StringBuilder b = new StringBuilder();
        while (pos < s.length()) {
            char c = s.charAt(pos++);
            if (c == quote) return b.toString();
            if (c == '\\' && pos < s.length() && (s.charAt(pos) == quote || s.charAt(pos) == '\\')) c = s.charAt(pos++);
            b.append(c);
        }
        pos = start;
        throw error("Unterminated string");
    }

    private int skip() {
        while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) pos++;
        return pos;
    }

    private static boolean isWordChar(final char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.';
    }

    private String word() {
        final int start = pos;
        while (pos < s.length() && isWordChar(s.charAt(pos))) pos++;
        return s.substring(start, pos);
    }

    private boolean keyword(final String keyword) {
        final int start = skip();
        if (word().equalsIgnoreCase(keyword)) return true;
        pos = start;
        return false;
    }

    private boolean symbol(final String symbol) {
        if (!s.startsWith(symbol, skip())) return false;
        pos += symbol.length();
        return true;
    }

    private InvalidExpressionException error(final String expected) {
        skip();
        final String found = pos == s.length() ? "end of expression" : '"' + s.substring(pos, Math.min(s.length(), pos + 20)) + '"';
        return new InvalidExpressionException(String.format("%s at position %d: %s", expected, pos + 1, found));
    }
}
