package com.velletor.excelimport;

/**
 * Binds a source column header to its column index.
 */
public record ColumnBinding(String header, int index) {
}
