/*
 * Stores a string, a long and an e.b in final fields, returned by a(), b() and c(). The nested a_2
 * gathers them through chained setters, and its a() builds the instance with no checks, so an
 * unset string or status is null and an unset long is 0.
 */
package com.google.firebase.installations.b;

/**
 * Value class of the result {@link e}, built by {@link a_2}.
 */
final class b extends e {
  private final String a;
  private final long b;
  private final e.b c;

  private b(String a, long b, e.b c) {
    this.a = a;
    this.b = b;
    this.c = c;
  }

  @Override
  public String a() {
    return a;
  }

  @Override
  public long b() {
    return b;
  }

  @Override
  public e.b c() {
    return c;
  }

  static final class a_2 extends e.a_2 {
    private String a;
    private long b;
    private e.b c;

    @Override
    public e.a_2 a(long value) {
      this.b = value;
      return this;
    }

    @Override
    public e.a_2 a(e.b status) {
      this.c = status;
      return this;
    }

    @Override
    public e.a_2 a(String value) {
      this.a = value;
      return this;
    }

    @Override
    public e a() {
      return new com.google.firebase.installations.b.b(a, b, c);
    }
  }
}
