package com.google.firebase.k.i;

import com.google.firebase.k.f_2;
import com.google.firebase.k.g_2;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Builder that creates a JSON encoder.
 */
public final class d_2 implements com.google.firebase.k.h.b_2<d_2> {

  // Fails for any type without a registered encoder.
  private static final com.google.firebase.k.d_2<Object> a =
      (obj, ctx) -> {
        // This is the default fallback for classes with no encoder in either map, so encoding an
        // unregistered type fails.
        throw new com.google.firebase.k.b_2(
            "Couldn't find encoder for type " + obj.getClass().getCanonicalName());
      };

  // Sets the encoded value as a string.
  private static final f_2<String> b = (value, context) -> context.d(value);

  // Sets the encoded value as a boolean.
  private static final f_2<Boolean> c = (value, context) -> context.e(value);

  // Encodes Dates in the ISO format, accurate to milliseconds.
  private static final b_2 d = new b_2();

  private final Map<Class<?>, com.google.firebase.k.d_2<?>> e = new HashMap<>();
  private final Map<Class<?>, f_2<?>> f = new HashMap<>();

  /**
   * Used for any class found in neither map; it stays the failing default unless the builder
   * replaces it.
   */
  private com.google.firebase.k.d_2<Object> g = d_2.a;

  private boolean h = false;

  /**
   * Constructs the builder with default encoders registered.
   *
   * <p>It registers these default encoders:
   *
   * <ul>
   *   <li>String: sets the string as a value.
   *   <li>Boolean: sets the boolean as a value.
   *   <li>Date: ISO-8601 in UTC, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
   * </ul>
   */
  public d_2() {
    // Register default encoders.
    m(String.class, b);
    // The defaults go in as value encoders, so a later a() call for String, Boolean or Date
    // replaces them.
    m(Boolean.class, c);
    m(Date.class, d);
  }

  /**
   * Creates an encoder based on the current configuration of this builder.
   *
   * @return a configured encoder.
   */
  public com.google.firebase.k.a_2 f() {
    return new com.google.firebase.k.a_2() {
      @Override
      public String a(Object object) {
        StringWriter writer = new StringWriter();
        // An IOException from an encoder is swallowed, and whatever was written before it is
        // returned.
        try {
          b(object, writer);
        } catch (IOException ignored) {
        }
        return writer.toString();
      }

      @Override
      public void b(Object object, Writer writer) throws IOException {
        // The maps, fallback and flag are read from the builder on each encode, so a later h()
        // call also affects encoders created earlier by f().
        e_2 ctx =
            new e_2(
                writer,
                d_2.this.e,
                d_2.this.f,
                d_2.this.g,
                d_2.this.h);
        ctx.i(object, false);
        ctx.r();
      }
    };
  }

  /**
   * Configures this builder with the given configurator.
   *
   * @param configurator an {@link com.google.firebase.k.h.a_2} that will add encoders based on
   *     some configuration.
   * @return this builder
   */
  public d_2 g(com.google.firebase.k.h.a_2 configurator) {
    // The configurator gets this builder and may register encoders on it; returning this allows
    // chaining.
    configurator.a(this);
    return this;
  }

  /**
   * Sets whether null values are ignored.
   *
   * @param ignoreNullValues if null values should be ignored.
   * @return this builder
   */
  public d_2 h(boolean ignoreNullValues) {
    this.h = ignoreNullValues;
    return this;
  }

  /** {@inheritDoc} */
  @Override
  public <T> d_2 a(
      Class<T> clazz, com.google.firebase.k.d_2<? super T> encoder) {
    // A class keeps only one encoder across both maps, so registering here drops any value encoder
    // for it, and the last registration wins.
    e.put(clazz, encoder);
    f.remove(clazz);
    return this;
  }

  /**
   * Register a value encoder of class with the specified encoder. Will overwrite an existing encoder
   * if one exists for this class.
   */
  public <T> d_2 m(
      Class<T> clazz, f_2<? super T> encoder) {
    // Mirrors a(): any object encoder for the class is dropped so that only this value encoder
    // applies.
    f.put(clazz, encoder);
    e.remove(clazz);
    return this;
  }

  /**
   * The 'Z' is a literal, so it is correct only because the formatter is set to UTC; for example,
   * Date(0) becomes "1970-01-01T00:00:00.000Z".
   */
  private static final class b_2 implements f_2<Date> {
    // Use the ISO format
    private static final DateFormat a =
        new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);

    static {
      // Format dates in UTC.
      a.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    @Override
    public void a(Date date, g_2 context) throws IOException {
      String formatted;
      synchronized (a) {
        formatted = a.format(date);
      }
      context.d(formatted);
    }
  }
}
