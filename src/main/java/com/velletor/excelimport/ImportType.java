/*
 * Matches sheet names to the five supported import types. fromSheetName ignores case, surrounding
 * whitespace and inner spaces, so "Control Plan" and "controlplan" both give CONTROL_PLAN. Any
 * other name, or null, gives null.
 */
package com.velletor.excelimport;

/**
 * Identifies the supported import types based on known sheet names.
 */
public enum ImportType {
    PRODUCT_TREE("ProductTree"),
    PROCESS_TREE("ProcessTree"),
    DFMEA("DFMEA"),
    PFMEA("PFMEA"),
    CONTROL_PLAN("ControlPlan");

    private final String sheetName;

    ImportType(String sheetName) {
        this.sheetName = sheetName;
    }

    public String sheetName() {
        return sheetName;
    }

    public static ImportType fromSheetName(String name) {
        if (name == null) {
            return null;
        }
        // Only spaces are removed, so "Control_Plan" does not match.
        String normalized = name.trim().replace(" ", "").toLowerCase();
        for (ImportType t : values()) {
            if (t.sheetName.toLowerCase().equals(normalized)) {
                return t;
            }
        }
        return null;
    }
}
