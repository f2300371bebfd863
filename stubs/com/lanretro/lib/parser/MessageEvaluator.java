// Stand-in for the framework's expression evaluator: tests a parse tree against an event map.
package com.lanretro.lib.parser;

import com.lanretro.archive.utils.Node;
import com.lanretro.lib.util.Maps;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

public final class MessageEvaluator {
    // Compiled like ("L" + pattern) and match ("M" + regex) patterns.
    private static final Map<String, Pattern> patterns = new ConcurrentHashMap<>();

    private MessageEvaluator() {}

    public static boolean evaluate(final Node node, final Map<String, Object> map) {
        if (node == null || node == Node.Empty) return true;
        final int op = node.op.token;
        switch (op) {
            case 20: return evaluate(node.left, map) && evaluate(node.right, map);
            case 21: return evaluate(node.left, map) || evaluate(node.right, map);
            case 22: return !evaluate(node.right, map);
            default: break;
        }
        final Object v = Maps.get(map, node.left.op.fieldName());
        final Object r = node.right == null ? null : node.right.op.value;
        switch (op) {
            case 0: case 3: case 9: case 11: case 13: return !test(op == 0 ? 1 : op - 1, v, r);
            default: return test(op, v, r);
        }
    }

    private static boolean test(final int op, final Object v, final Object r) {
        switch (op) {
            case 1: return equal(v, r);
            case 2: return v != null && r != null && pattern("L", r.toString()).matcher(v.toString()).matches();
            case 4: case 5: case 6: case 7: {
                final Integer c = compare(v, r);
                return c != null && (op == 4 ? c < 0 : op == 5 ? c <= 0 : op == 6 ? c > 0 : c >= 0);
            }
            case 8: return v != null && r != null && pattern("M", r.toString()).matcher(v.toString()).find();
            case 10: return r instanceof Collection && holds((Collection<?>) r, v);
            case 12: return v == null;
            case 14: return v instanceof Collection ? holds((Collection<?>) v, r)
                    : v instanceof String && r != null && ((String) v).contains(r.toString());
            default: throw new IllegalArgumentException("Not an operator code: " + op);
        }
    }

    private static boolean holds(final Collection<?> items, final Object value) {
        for (final Object item : items) if (equal(item, value)) return true;
        return false;
    }

    private static boolean equal(final Object a, final Object b) {
        if (a instanceof Number && b instanceof Number) return compare(a, b) == 0;
        return a == null ? b == null : a.equals(b);
    }

    // Two numbers by value, or two strings; null when they have no order.
    private static Integer compare(final Object a, final Object b) {
        if (a instanceof Number && b instanceof Number) {
            final Number x = (Number) a, y = (Number) b;
            return isDecimal(x) || isDecimal(y) ? Double.compare(x.doubleValue(), y.doubleValue())
                    : Long.compare(x.longValue(), y.longValue());
        }
        if (a instanceof String && b instanceof String) return ((String) a).compareTo((String) b);
        return null;
    }

    private static boolean isDecimal(final Number n) {
        return n instanceof Double || n instanceof Float;
    }

    // like: % any run, _ one character, the whole value; match: a regex found anywhere.
    private static Pattern pattern(final String kind, final String text) {
        if (patterns.size() > 1000) patterns.clear();
        return patterns.computeIfAbsent(kind + text, k -> {
            if (kind.equals("M")) return Pattern.compile(text);
            final StringBuilder b = new StringBuilder();
            for (final char c : text.toCharArray()) {
                b.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
            }
            return Pattern.compile(b.toString(), Pattern.DOTALL);
        });
    }
}
