/*
 * Rewrites a parse tree by replacing each comparison on a known pseudo field with the sub-tree
 * that the field's FieldTransform builds. Strict mode rejects unknown fields, while lenient mode
 * leaves them in place.
 */
package com.lanretro.archiver.simplesearch;

import com.lanretro.archive.utils.Node;
import com.lanretro.archive.utils.Token;

import java.util.Map;
import java.util.Objects;

public final class TransformParseTree {
  private final Map<String, FieldTransform> transformMap;
  private final boolean isStrict;

  public static Node transform(
      final Map<String, FieldTransform> transformMap, final Node node) {
    return new TransformParseTree(transformMap, true).transform(node);
  }

  public static Node transformLenient(
      final Map<String, FieldTransform> transformMap, final Node node) {
    return new TransformParseTree(transformMap, false).transform(node);
  }
  public TransformParseTree(final Map<String, FieldTransform> transformMap, final boolean isStrict) {
    this.transformMap = Objects.requireNonNull(transformMap, "transformMap");
    this.isStrict = isStrict;
  }

  /**
   * Returns null for null and the shared Node.Empty as is; otherwise it builds new nodes bottom-up
   * rather than editing the input.
   */
  public Node transform(final Node node) {
    if (node == null) return null;
    if (node == Node.Empty) return Node.Empty;

    assert node.op != null : "Non-null node has an op";

    // Contains is handled like the relational operators, and the left child must be a field token.
    if (node.op.isRelOp() || node.op == Token.Contains) {
      assert node.left != null : "node.left != null";
      assert node.left.op != null : "node.left.op != null";
      assert node.left.op.isField() : "node.left.op is a field";

      final String fieldName = node.left.op.fieldName();

      final FieldTransform fieldTransform = transformMap.get(fieldName);
      if (fieldTransform == null) {
        if(isStrict) {
          throw new SimpleExpressionException("Unknown field name: " + fieldName);
        }
        // Lenient mode rebuilds the comparison with its children transformed.
        return new Node(node.op, transform(node.left), transform(node.right));
      }

      // The right side is transformed first and the result is passed to the transform, which drops
      // the original left field node.
      return fieldTransform.apply(node.op, fieldName, transform(node.right));
    }

    return new Node(node.op, transform(node.left), transform(node.right));
  }
}
