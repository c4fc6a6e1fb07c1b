/*
 * Builds a ColumnMapping from a sheet's header row by matching each schema field, by name or
 * alias, against the headers after normalising both. autoMap asks findIndex for each field and
 * binds the field name to the matched header text and its index. Fields with no match are left out
 * of the mapping.
 */
package com.velletor.excelimport;

import java.util.List;
import java.util.Locale;

/**
 * Normalizes headers and aliases and builds a ColumnMapping for a schema.
 */
public final class ColumnMappingParser {
    private ColumnMappingParser() {
    }

    public static ColumnMapping autoMap(List<String> headers, ImportSchema<?> schema) {
        ColumnMapping mapping = new ColumnMapping();
        if (headers == null || schema == null) {
            return mapping;
        }
        for (ImportField<?> f : schema.getFields()) {
            // findIndex scans headers left to right, so the first matching column wins, and two
            // fields may bind to the same column.
            int idx = findIndex(headers, f);
            if (idx >= 0) {
                mapping.put(f.name(), new ColumnBinding(headers.get(idx), idx));
            }
        }
        return mapping;
    }

    private static int findIndex(List<String> headers, ImportField<?> field) {
        for (int i = 0; i < headers.size(); i++) {
            String h = normalize(headers.get(i));
            // Blank headers are skipped so they can never match a field.
            if (h.isEmpty()) {
                continue;
            }
            if (normalize(field.name()).equals(h)) {
                return i;
            }
            for (String alias : field.aliases()) {
                if (normalize(alias).equals(h)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Trims, lower-cases with the root locale and removes spaces and underscores; " Part_Number "
     * and "part number" both become "partnumber".
     */
    private static String normalize(String v) {
        if (v == null) {
            return "";
        }
        return v.trim().toLowerCase(Locale.ROOT)
                .replace(" ", "")
                .replace("_", "");
    }
}
