package com.google.firebase.installations.b;

/**
 * Result holding a string value, a long value and a response status.
 */
public abstract class e {
  public static a_2 d() {
    // The long value starts at 0.
    return new com.google.firebase.installations.b.b.a_2().a(0L);
  }

  public abstract String a();

  public abstract long b();

  public abstract b c();

  /** Builder for the result. */
  public abstract static class a_2 {
    public abstract a_2 a(long value);

    public abstract a_2 a(b status);

    public abstract a_2 a(String value);

    public abstract e a();
  }

  public enum b {
    OK,
    BAD_CONFIG,
    AUTH_ERROR
  }
}
