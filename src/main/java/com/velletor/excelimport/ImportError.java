package com.velletor.excelimport;

/**
 * Represents a single issue collected during import.
 */
public record ImportError(int rowIndex, String field, String message) {
    /**
     * Example: "Row 5 [name]: required".
     */
    @Override
    public String toString() {
        return "Row " + rowIndex + " [" + field + "]: " + message;
    }
}
