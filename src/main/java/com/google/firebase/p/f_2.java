package com.google.firebase.p;

public final class f_2 {

  /** Returns the version string, or null if its class is not available. */
  public static String a() {
    try {
      // Catching NoClassDefFoundError turns an absent class into null instead of an error.
      return f.c_2.m.toString();
    } catch (NoClassDefFoundError e) {
      return null;
    }
  }
}
