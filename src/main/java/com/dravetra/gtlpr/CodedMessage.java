/*
 * Immutable pair of a host string and an int port; the constructor takes the port first.
 */
package com.dravetra.gtlpr;

public final class CodedMessage {
  public final String host;
  public final int port;

  public CodedMessage(final int port, final String host) {
    this.host = host;
    this.port = port;
  }
}
