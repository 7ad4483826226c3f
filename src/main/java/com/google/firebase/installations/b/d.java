package com.google.firebase.installations.b;

/**
 * Entry holding three string values, a token result and a registration status.
 */
public abstract class d {
  public static a_2 f() {
    return new com.google.firebase.installations.b.a_2.a_3();
  }

  public abstract String a();

  public abstract String b();

  public abstract String c();

  public abstract e d();

  public abstract b e();

  /** Builder for the entry. */
  public abstract static class a_2 {
    public abstract a_2 a(b status);

    public abstract a_2 a(e tokenResult);

    public abstract a_2 a(String value);

    public abstract d a();

    public abstract a_2 b(String value);

    public abstract a_2 c(String value);
  }

  public enum b {
    OK,
    BAD_CONFIG
  }
}
