package com.velletor.excelimport;

import java.util.Map;

/**
 * Lightweight row container for import processing.
 */
public record RowData(Map<Integer, String> values) {
    /**
     * Values are sparse by column index; returns null for a missing column or a null map.
     */
    public String get(int index) {
        return values == null ? null : values.get(index);
    }
}
