/*
 * Static converters that turn cell text into typed values for use as field converters, plus small
 * text helpers. Null or blank input yields null, so the caller's required check decides what an
 * empty cell means. Malformed text throws IllegalArgumentException with the raw value in the
 * message.
 */
package com.velletor.excelimport;

import java.lang.reflect.Method;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Optional;

/**
 * Small utility converters for import fields.
 */
public final class ValueConverters {

  private ValueConverters() {}

  public static String asString(String raw) {
    return raw == null ? null : raw.trim();
  }

  public static Integer asInteger(String raw) {
    try {
      return raw == null || raw.isBlank() ? null : Integer.parseInt(raw.trim());
    } catch (NumberFormatException ex) {
      // Rethrown with the raw input in the message; decimal text such as "3.5" ends up here
      // because parseInt rejects it.
      throw new IllegalArgumentException("Invalid integer: " + raw);
    }
  }

  public static Double asDouble(String raw) {
    try {
      return raw == null || raw.isBlank() ? null : Double.parseDouble(raw.trim());
    } catch (NumberFormatException ex) {
      throw new IllegalArgumentException("Invalid number: " + raw);
    }
  }

  public static Boolean asBoolean(String raw) {
    if (raw == null || raw.isBlank()) return null;
    String v = raw.trim().toLowerCase(Locale.ROOT);
    // Any other non-blank text, including "no" or "abc", becomes false rather than an error.
    return v.equals("true") || v.equals("yes") || v.equals("sim") || v.equals("1");
  }

  public static LocalDate asDate(String raw) {
    if (raw == null || raw.isBlank()) return null;
    // Formats are tried in this order and the first successful parse wins, so a value fitting both
    // slash patterns is read day-first.
    DateTimeFormatter[] formatters = new DateTimeFormatter[]{
        DateTimeFormatter.ISO_LOCAL_DATE,
        DateTimeFormatter.ofPattern("dd/MM/yyyy"),
        DateTimeFormatter.ofPattern("MM/dd/yyyy")
    };
    for (DateTimeFormatter fmt : formatters) {
      try {
        return LocalDate.parse(raw.trim(), fmt);
      } catch (Exception ignore) {
      }
    }
    // Reached only when all three formats fail.
    throw new IllegalArgumentException("Invalid date: " + raw);
  }

  public static <E extends Enum<E>> E asEnum(String raw, Class<E> type) {
    if (raw == null || raw.isBlank() || type == null) return null;
    // Lowercases the input and strips spaces and underscores, so "High Priority" becomes
    // "highpriority", which matches a constant named HIGH_PRIORITY.
    String norm = raw.trim().toLowerCase(Locale.ROOT).replace(" ", "").replace("_", "");
    for (E e : type.getEnumConstants()) {
      String n = e.name().toLowerCase(Locale.ROOT).replace("_", "");
      if (n.equals(norm)) return e;
      // Try getters such as getActionPriority() for readable match
      try {
        // Uses reflection: an enum without this public getter throws NoSuchMethodException, which
        // is swallowed. Only spaces are stripped from the getter's text, so underscores in it
        // prevent a match.
        Method m = e.getClass().getMethod("getActionPriority");
        Object v = m.invoke(e);
        if (v != null && norm.equals(v.toString().toLowerCase(Locale.ROOT).replace(" ", ""))) {
          return e;
        }
      } catch (Exception ignore) { }
      try {
        Method m2 = e.getClass().getMethod("getDfmeaStatus");
        Object v2 = m2.invoke(e);
        if (v2 != null && norm.equals(v2.toString().toLowerCase(Locale.ROOT).replace(" ", ""))) {
          return e;
        }
      } catch (Exception ignore) { }
    }
    // Thrown when no constant matches by name or by either getter, including for an enum with no
    // constants.
    throw new IllegalArgumentException("Invalid enum value: " + raw);
  }

  public static String normalizeSpaces(String raw) {
    if (raw == null) return null;
    // Collapses runs of two or more whitespace characters into one space; a single tab or newline
    // is kept as it is.
    return raw.trim().replaceAll("\\s{2,}", " ");
  }

  public static String defaultIfBlank(String raw, String def) {
    String v = asString(raw);
    // Whitespace-only input trims to empty and so also yields the default.
    return v == null || v.isBlank() ? def : v;
  }

  public static <T> Optional<T> optional(T value) {
    return Optional.ofNullable(value);
  }
}
