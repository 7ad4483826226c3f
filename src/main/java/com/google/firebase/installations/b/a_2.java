/*
 * Holds three strings, one e and one d.b in final fields that only the private constructor sets,
 * and returns them through the accessors a() to e(). The nested a_3 collects the same five values
 * through chained setters that each return the builder, and its a() creates the instance with no
 * checks.
 */
package com.google.firebase.installations.b;

/**
 * Value class of the entry {@link d}, built by {@link a_3}.
 */
final class a_2 extends d {
  private final String a;
  private final String b;
  private final String c;
  private final e d;
  private final d.b e;

  private a_2(String a, String b, String c, e d, d.b e) {
    this.a = a;
    this.b = b;
    this.c = c;
    this.d = d;
    this.e = e;
  }

  @Override
  public String a() {
    return a;
  }

  @Override
  public String b() {
    return b;
  }

  @Override
  public String c() {
    return c;
  }

  @Override
  public e d() {
    return d;
  }

  @Override
  public d.b e() {
    return e;
  }

  static final class a_3 extends d.a_2 {
    private String a;
    private String b;
    private String c;
    private e d;
    private d.b e;

    @Override
    public d.a_2 a(d.b status) {
      this.e = status;
      return this;
    }

    @Override
    public d.a_2 a(e tokenResult) {
      this.d = tokenResult;
      return this;
    }

    @Override
    public d.a_2 a(String value) {
      this.a = value;
      return this;
    }

    @Override
    public d a() {
      // Any value not set is passed on as null. The builder keeps its fields, so calling a() again
      // gives another instance with the same values.
      return new com.google.firebase.installations.b.a_2(a, b, c, d, e);
    }

    @Override
    public d.a_2 b(String value) {
      this.b = value;
      return this;
    }

    @Override
    public d.a_2 c(String value) {
      this.c = value;
      return this;
    }
  }
}
