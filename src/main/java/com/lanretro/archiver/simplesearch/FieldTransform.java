/*
 * Rewrites one operator, field and operand comparison into a replacement parse-tree node.
 */
package com.lanretro.archiver.simplesearch;

import com.lanretro.archive.utils.Node;
import com.lanretro.archive.utils.Token;

@FunctionalInterface
public interface FieldTransform {
  Node apply(Token op, String fieldName, Node right);
}
