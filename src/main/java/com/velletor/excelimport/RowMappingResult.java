package com.velletor.excelimport;

/**
 * Result of mapping a single row.
 */
public record RowMappingResult<T>(T entity, ImportExtras extras, boolean hasErrors) {}
