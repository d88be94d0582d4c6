package com.dravetra.gtlpr;

public final class CodedMessage {
  public final String message;
  public final int code;

  public CodedMessage(final int code, final String message) {
    this.message = message;
    this.code = code;
  }
}
