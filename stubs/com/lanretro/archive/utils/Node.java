// Stand-in for the archive engine's parse tree: a comparison is (op, field leaf, value leaf).
package com.lanretro.archive.utils;

public class Node {
    public static final Node Empty = new Node(null, (Node) null, (Node) null);

    public final Token op;
    public final Node left, right;

    public Node(final Token op, final Node left, final Node right) {
        this.op = op;
        this.left = left;
        this.right = right;
    }

    public Node(final Token op, final Token left, final Node right) {
        this(op, leaf(left), right);
    }

    public Node(final Token op, final Token left, final Token right) {
        this(op, leaf(left), leaf(right));
    }

    private static Node leaf(final Token token) {
        return token == null ? null : new Node(token, (Node) null, (Node) null);
    }

    private boolean isAndOr() {
        return op == Token.And || op == Token.Or;
    }

    // And/or are always parenthesized, so the text parses back to the same tree.
    @Override
    public String toString() {
        if (op == null) return "";
        if (isAndOr()) return "(" + left + " " + op + " " + right + ")";
        if (op == Token.Not) return "not " + (right.isAndOr() ? right.toString() : "(" + right + ")");
        if (left == null) return op.toString();
        if (op == Token.IsNull || op == Token.IsNotNull) return left + " " + op;
        return left + " " + op + " " + right;
    }
}
