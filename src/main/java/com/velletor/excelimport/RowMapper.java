/*
 * Turns one spreadsheet row into an entity plus extras by walking the schema's fields in order.
 * For each field, the column is found through the ColumnMapping, and the cell text is defaulted,
 * converted, checked as required, validated and passed to the field's setter. Problems are
 * recorded in the ImportReport against the row index and field name instead of being thrown, so
 * one bad cell does not stop the remaining fields. The returned result carries a flag telling the
 * caller whether any field failed.
 */
package com.velletor.excelimport;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps rows to entities using a generic schema and column mapping.
 */
public final class RowMapper<T> {

  private final ImportSchema<T> schema;

  public RowMapper(ImportSchema<T> schema) {
    this.schema = schema;
  }

  /**
   * Convert a row into an entity + extras.
   */
  public RowMappingResult<T> map(RowData row, ColumnMapping mapping, int rowIndex, ImportReport report) {
    // Each call through this overload maps into a fresh entity and fresh extras from the schema.
    return map(row, mapping, rowIndex, report, schema.newInstance(), schema.newExtras());
  }

  /**
   * Convert a row into an entity + extras using provided target instances.
   */
  public RowMappingResult<T> map(RowData row,
                                 ColumnMapping mapping,
                                 int rowIndex,
                                 ImportReport report,
                                 T instance,
                                 ImportExtras extras) {
    // Null targets are replaced with new schema objects, so a caller can pass an existing entity
    // to update it, or null to create one.
    if (instance == null) {
      instance = schema.newInstance();
    }
    if (extras == null) {
      extras = schema.newExtras();
    }
    boolean hasErrors = false;
    for (ImportField<T> f : schema.getFields()) {
      ColumnBinding binding = mapping.get(f.name());
      // A field with no column binding gets a null raw value, which then behaves like an empty
      // cell: the default applies or the required check fires.
      String raw = binding == null ? null : row.get(binding.index());
      // A blank cell takes the field's default as text; for example, a default of 5 becomes "5"
      // and is then converted like typed input.
      if ((raw == null || raw.isBlank()) && f.defaultValue() != null) {
        raw = f.defaultValue().toString();
      }
      Object converted = null;
      try {
        if (raw != null && !raw.isBlank()) {
          converted = f.converter().apply(raw);
        }
        // This check runs after conversion, so a converter that returns null or blank for
        // non-blank text also counts as empty. The continue skips validation and the setter.
        if ((converted == null || (converted instanceof String s && s.isBlank())) && f.required()) {
          report.addError(new ImportError(rowIndex, f.name(), "Required field is empty"));
          hasErrors = true;
          continue;
        }
        if (f.validator() != null && converted != null && !f.validator().test(converted)) {
          report.addError(new ImportError(rowIndex, f.name(), "Validation failed"));
          hasErrors = true;
          continue;
        }
        // A null value never reaches the setter, so on a supplied instance an empty cell leaves
        // the existing value untouched.
        if (f.setter() != null && converted != null) {
          f.setter().accept(instance, converted);
        }
        // Fields carrying this marker alias also copy their value into the extras under "parent",
        // in addition to any setter.
        if (f.aliases().contains("_extra_parent") && converted != null) {
          extras.put("parent", converted.toString());
        }
      } catch (Exception ex) {
        // Exceptions from the converter, validator or setter, such as IllegalArgumentException
        // from ValueConverters, become row errors carrying the exception message, and mapping
        // moves on to the next field.
        report.addError(new ImportError(rowIndex, f.name(), ex.getMessage()));
        hasErrors = true;
      }
    }
    // The entity is returned even when hasErrors is true; acting on that flag is left to the
    // caller.
    return new RowMappingResult<>(instance, extras, hasErrors);
  }

  /**
   * Helper to produce header strings for the given number of columns.
   */
  public static List<String> headerStrings(RowData row, int columnCount) {
    // Reads cells 0 to columnCount-1 in order; a count of zero gives an empty list.
    List<String> headers = new ArrayList<>();
    for (int i = 0; i < columnCount; i++) {
      headers.add(row.get(i));
    }
    return headers;
  }
}
