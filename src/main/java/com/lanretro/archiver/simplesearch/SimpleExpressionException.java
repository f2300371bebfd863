/*
 * Unchecked error raised when a simple-search expression uses an unknown field or an unsupported
 * operator.
 */
package com.lanretro.archiver.simplesearch;

public class SimpleExpressionException extends RuntimeException {
  public SimpleExpressionException(final String message) {
    super(message);
  }

  public SimpleExpressionException(final String message, final Throwable cause) {
    super(message, cause);
  }
}
