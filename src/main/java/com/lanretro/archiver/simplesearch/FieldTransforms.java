/*
 * Builds FieldTransform callbacks that rewrite one query comparison on a pseudo field into a
 * sub-tree over the real stored fields. The multi-field transforms fan the comparison out to
 * several fields and join the results with right-nested Or nodes. A negated operator is turned
 * into its positive form and the whole disjunction is wrapped in a single Not, so a not-equal
 * means no listed field equals the value. url also parses string values as URIs and adds And
 * groups over scheme, host, port, path and query, with alternatives for default ports. The email
 * transforms accept only Eq and Ne, and sourceType maps icdx-prefixed values onto product_name.
 */
package com.lanretro.archiver.simplesearch;

import com.lanretro.archive.utils.Node;
import com.lanretro.archive.utils.Token;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FieldTransforms {
  private static final Logger logger = LoggerFactory.getLogger(FieldTransform.class);
  private FieldTransforms() {}

  /**
   * Consumes the whole queue into a right-nested chain: [a, b, c] gives Or(a, Or(b, c)), and a
   * single element is returned as is. An empty queue breaks the assertion, or makes remove throw
   * when assertions are off.
   */
  private static Node or(final Queue<Node> queue) {
    assert queue != null : "queue is not null";
    assert !queue.isEmpty() : "queue is not empty";

    final Node n = queue.remove();
    if (queue.isEmpty()) return n;

    return new Node(Token.Or, n, or(queue));
  }

  /**
   * Same shape as or, but with And nodes; the queue is emptied as a side effect.
   */
  private static Node and(final Queue<Node> queue) {
    assert queue != null : "queue is not null";
    assert !queue.isEmpty() : "queue is not empty";

    final Node n = queue.remove();
    if (queue.isEmpty()) return n;

    return new Node(Token.And, n, and(queue));
  }

  /**
   * Not is unary here: the left child is null and the operand sits on the right.
   */
  private static Node not(final Node node) {
    return new Node(Token.Not, (Node) null, node);
  }

  // Token codes of the negated relational operators
  private static boolean isNegativeOp(final Token op) {
    switch (op.token) {
      case 0:
      case 3:
      case 9:
      case 11:
      case 13:
        return true;
      default:
        return false;
    }
  }

  /**
   * Must list the same codes as isNegativeOp, because callers negate exactly when isNegativeOp is
   * true; any other operator is returned unchanged, so a positive one passes straight through.
   */
  private static Token positiveOp(final Token op) {
    switch (op.token) {
      case 0:
        return Token.Eq;
      case 3:
        return Token.Like;
      case 9:
        return Token.Match;
      case 11:
        return Token.In;
      case 13:
        return Token.IsNull;
      default:
        return op;
    }
  }

  /**
   * Generic replace transform. Basically the " x or y or z" transform except negative relational
   * operators are translated to positive operators with a not.
   *
   * @param aliases name of fields to replace the query field with
   * @return transform that builds the replacement parse tree sub-tree
   */
  public static FieldTransform replace(final List<String> aliases) {
    // With one alias the operator is kept, including a negated one, and no Not wrapper is added,
    // so a not-equal on dst_ip becomes a not-equal on connection.dst_ip.
    if (aliases.size() == 1) {
      return (op, field, right) -> new Node(op, Token.field(aliases.get(0)), right);
    }

    // With several aliases, a not-equal becomes Not(Or(Eq(alias1, v), Or(...))) over all aliases.
    // This means none of them equals v, not that one of them differs.
    return (op, field, right) -> {
      final Token newOp = positiveOp(op);

      final Queue<Node> nodes = new LinkedList<>();
      // Every generated comparison shares the same right node object.
      for (final String name : aliases) nodes.add(new Node(newOp, Token.field(name), right));

      return isNegativeOp(op) ? not(or(nodes)) : or(nodes);
    };
  }

  /**
   * A null or empty component compares the field against Token.Null instead of against a token
   * with code 33.
   */
  private static Node stringRelOp(final Token op, final String field, final String val) {
    return val != null && !val.isEmpty()
        ? new Node(op, Token.field(field), new Token(33, val))
        : new Node(op, Token.field(field), Token.Null);
  }

  private static Node numberRelOp(final Token op, final String field, final int val) {
    return new Node(op, Token.field(field), new Token(32, val));
  }

  private static Node nullRelOp(final Token op, final String field) {
    return new Node(op, Token.field(field), Token.Null);
  }

  /**
   * Returns -1 for a null or unrecognised scheme, which is the same value URI.getPort reports when
   * no port is given.
   */
  private static int defaultPort(final String scheme) {
    if (scheme != null)
      switch (scheme) {
        case "ftp":
          return 21;
        case "http":
          return 80;
        case "https":
          return 443;
      }

    return -1;
  }

  /**
   * Generates a parse tree for every valid URL and "smart parses" the URL into component parts for
   * parts that are present in the URL and that expect a valid value. (e.g. scheme, host, port,
   * path, query). Additional alternate interpretations are based on the presence, or lack, of
   * valid URL fields and default port numbers based on the scheme.<br>
   *
   * <ul>
   *   <li><code>https://news.google.com:443/topics?h=en&gl=US&ceid=US:en</code>
   *   <li><code>https://news.google.com/topics?h=en&amp;gl=US&amp;ceid=US:en</code>
   *   <li><code>https://news.google.com:443/topics</code>
   *   <li><code>https://news.google.com/topics</code>
   *   <li>scheme = <code>https</code>
   *   <li>host = <code>news.google.com</code>
   *   <li>port = <code>443</code> or [<code>null</code>] if the port value is <code>443</code>
   *   <li>path = <code>/topics</code>
   *   <li>query = <code>h=en&amp;gl=US&amp;ceid=US:en</code>
   * </ul>
   *
   * @param objects top level objects that contain URL fields
   * @return composite transform that generates the parse tree
   */
  public static FieldTransform url(final List<String> objects) {
    return (op, field, right) -> {
      final Token newOp = positiveOp(op);
      final Queue<Node> nodes = new LinkedList<>();
      for (String obj : objects) {
        // The text comparison is added for every object first, so it remains even when the value
        // is not a string or fails to parse.
        nodes.add(new Node(newOp, Token.field(obj + ".text"), right));

        // Decomposition is attempted only for relational operators whose right side is a string
        // value.
        if (op.isRelOp() && right.op.isValue() && right.op.value instanceof String) {
          final String value = (String) right.op.value;
          try {
            // A bare word also parses: "example" is a relative URI with no scheme, host or port,
            // so it reaches the last branch and adds an And group with null scheme, host and port
            // and the path "example".
            final URI uri = new URI(value);
            if (uri.getPort() >= 0) {
              final Queue<Node> set = new LinkedList<Node>();
              set.add(stringRelOp(newOp, obj + ".scheme", uri.getScheme()));
              set.add(stringRelOp(newOp, obj + ".host", uri.getHost()));
              set.add(numberRelOp(newOp, obj + ".port", uri.getPort()));
              set.add(stringRelOp(newOp, obj + ".path", uri.getPath()));
              set.add(stringRelOp(newOp, obj + ".query", uri.getQuery()));
              nodes.add(and(set));

              final int defaultPort = defaultPort(uri.getScheme());
              if (uri.getPort() == defaultPort) {
                final URI uri2 =
                    new URI(
                        uri.getScheme(),
                        null /*userInfo*/,
                        uri.getHost(),
                        -1 /*port*/,
                        uri.getPath(),
                        uri.getQuery(),
                        null /*fragment*/);
                nodes.add(stringRelOp(newOp, obj + ".text", uri2.toString()));

                final Queue<Node> set2 = new LinkedList<Node>();
                set2.add(stringRelOp(newOp, obj + ".scheme", uri.getScheme()));
                set2.add(stringRelOp(newOp, obj + ".host", uri.getHost()));
                set2.add(nullRelOp(newOp, obj + ".port"));
                set2.add(stringRelOp(newOp, obj + ".path", uri.getPath()));
                set2.add(stringRelOp(newOp, obj + ".query", uri.getQuery()));
                nodes.add(and(set2));
              }
            } else {
              final int port = defaultPort(uri.getScheme());
              if (port >= 0) {
                final URI uri2 =
                    new URI(
                        uri.getScheme(),
                        null /*userInfo*/,
                        uri.getHost(),
                        port,
                        uri.getPath(),
                        uri.getQuery(),
                        null /*fragment*/);
                nodes.add(stringRelOp(newOp, obj + ".text", uri2.toString()));

                final Queue<Node> set1 = new LinkedList<Node>();
                set1.add(stringRelOp(newOp, obj + ".scheme", uri.getScheme()));
                set1.add(stringRelOp(newOp, obj + ".host", uri.getHost()));
                set1.add(numberRelOp(newOp, obj + ".port", port));
                set1.add(stringRelOp(newOp, obj + ".path", uri.getPath()));
                set1.add(stringRelOp(newOp, obj + ".query", uri.getQuery()));
                nodes.add(and(set1));

                final Queue<Node> set2 = new LinkedList<Node>();
                set2.add(stringRelOp(newOp, obj + ".scheme", uri.getScheme()));
                set2.add(stringRelOp(newOp, obj + ".host", uri.getHost()));
                set2.add(nullRelOp(newOp, obj + ".port"));
                set2.add(stringRelOp(newOp, obj + ".path", uri.getPath()));
                set2.add(stringRelOp(newOp, obj + ".query", uri.getQuery()));
                nodes.add(and(set2));
              } else {
                // An unknown or missing scheme with no port gets only the parts form with a null
                // port.
                final Queue<Node> set = new LinkedList<Node>();
                set.add(stringRelOp(newOp, obj + ".scheme", uri.getScheme()));
                set.add(stringRelOp(newOp, obj + ".host", uri.getHost()));
                set.add(nullRelOp(newOp, obj + ".port"));
                set.add(stringRelOp(newOp, obj + ".path", uri.getPath()));
                set.add(stringRelOp(newOp, obj + ".query", uri.getQuery()));
                nodes.add(and(set));
              }
            }
          } catch (URISyntaxException e) {
            if (logger.isDebugEnabled()) {
              logger.debug("Failed to parse URL value: " + value, e);
            }
          }
        }
      }

      // A single Not covers the whole disjunction across all objects and forms.
      return isNegativeOp(op) ? not(or(nodes)) : or(nodes);
    };
  }

  /**
   * Always compares with Eq or Contains, even for Ne, because negation comes only from the Not
   * wrapper. The _to fields use Contains, while the from and reply-to fields use exact equality.
   */
  private static Node emailMatchTrans(Token op, Node right, List<String> emailObjects) {
    final Queue<Node> nodes = new LinkedList<>();
    for (String obj : emailObjects) {
      nodes.add(new Node(Token.Eq, Token.field(obj + ".header_from"), right));
      nodes.add(new Node(Token.Eq, Token.field(obj + ".header_reply_to"), right));
      nodes.add(new Node(Token.Contains, Token.field(obj + ".header_to"), right));
      nodes.add(new Node(Token.Eq, Token.field(obj + ".smtp_from"), right));
      nodes.add(new Node(Token.Contains, Token.field(obj + ".smtp_to"), right));
    }

    return isNegativeOp(op) ? not(or(nodes)) : or(nodes);
  }

  /**
   * Any operator other than Eq or Ne, such as Like, throws SimpleExpressionException naming the
   * field, operator and operand.
   */
  public static FieldTransform emailAddress(List<String> emailObjects) {
    return (lOp, field, rOp) -> {
      if (lOp == Token.Eq || lOp == Token.Ne) {
        return emailMatchTrans(lOp, rOp, emailObjects);
      }

      throw new SimpleExpressionException(
          String.format(
              "Unsupported operator for %s field; only %s and %s are supported: %s %s %s",
              field, Token.Eq, Token.Ne, field, lOp, rOp));
    };
  }

  /**
   * Recipient-side subset: reply-to, header_to and smtp_to, without the from fields.
   */
  private static Node emailToMatchTrans(Token op, Node right, List<String> emailObjects) {
    final Queue<Node> nodes = new LinkedList<>();
    for (String obj : emailObjects) {
      nodes.add(new Node(Token.Eq, Token.field(obj + ".header_reply_to"), right));
      nodes.add(new Node(Token.Contains, Token.field(obj + ".header_to"), right));
      nodes.add(new Node(Token.Contains, Token.field(obj + ".smtp_to"), right));
    }

    return isNegativeOp(op) ? not(or(nodes)) : or(nodes);
  }

  public static FieldTransform emailTo(List<String> emailObjects) {
    return (lOp, field, rOp) -> {
      if (lOp == Token.Eq || lOp == Token.Ne) {
        return emailToMatchTrans(lOp, rOp, emailObjects);
      }

      throw new SimpleExpressionException(
          String.format(
              "Unsupported operator for %s field; only %s and %s are supported: %s %s %s", field,
              Token.Eq, Token.Ne, field, lOp, rOp));
    };
  }

  private static final String IcdxPrefix = "icdx: ";
  /**
   * Always rewrites the field to product_name. "icdx" alone compares against Token.Null, and
   * "ICDX: Foo" compares against "Foo" because the prefix check ignores case. Anything else,
   * including exactly "icdx: ", is used unchanged.
   */
  public static FieldTransform sourceType() {
    return (op, field, right) -> {
      if(right.op.isValue()) {
        if (right.op.value instanceof String) {
          final String val = (String) right.op.value;

          if ("icdx".equalsIgnoreCase(val))
            return new Node(op, Token.field("product_name"), Token.Null);

          if (val.length() > IcdxPrefix.length() && IcdxPrefix.equalsIgnoreCase(val.substring(0, IcdxPrefix.length()))) {
            final String productName = val.substring(IcdxPrefix.length());
            return new Node(op, Token.field("product_name"), new Token(33, productName));
          }

          return new Node(op, Token.field("product_name"), new Token(33, val));
        }

        else if (right.op.token == 36 && right.op.value instanceof Set) {
          final Set<?> set = (Set<?>) right.op.value;

          final HashSet<Object> newSet = new HashSet<>(set.size());
          for (Object obj : set) {
            if (obj instanceof String) {
              final String val = (String) obj;

              if ("icdx".equalsIgnoreCase(val))
                newSet.add(null);

              else if (val.length() > IcdxPrefix.length() && IcdxPrefix.equalsIgnoreCase(val.substring(0, IcdxPrefix.length())))
                newSet.add(val.substring(IcdxPrefix.length()));

              else
                newSet.add(val);
            }
            else
              newSet.add(obj);
          }

          return new Node(op, Token.field("product_name"), new Token(36, newSet));
        }
      }

      // Non-value operands and values of other types keep the original right node; only the field
      // name changes.
      return new Node(op, Token.field("product_name"), right);
    };
  }
}
