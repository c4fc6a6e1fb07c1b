package com.velletor.excelimport;

import java.util.HashMap;
import java.util.Map;

/**
 * Resolves logical field names to column indexes/headers for a given schema.
 */
public final class ColumnMapping {
    /**
     * Keyed by logical field name; a later put for the same field replaces the earlier binding.
     */
    private final Map<String, ColumnBinding> bindings = new HashMap<>();

    public void put(String fieldName, ColumnBinding binding) {
        // Null arguments are ignored. get returns null for unbound fields.
        if (fieldName == null || binding == null) {
            return;
        }
        bindings.put(fieldName, binding);
    }

    public ColumnBinding get(String fieldName) {
        return bindings.get(fieldName);
    }
}
