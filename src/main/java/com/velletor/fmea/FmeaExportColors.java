package com.velletor.fmea;

import java.awt.Color;

/**
 * Colors for the exported table. The values are java.awt.Color, not JavaFX colors.
 */
public final class FmeaExportColors {

    private FmeaExportColors() {}

    // ---- Base export background colors ----
    // - Default header:            #E6E6E6
    // - Group: Next Higher Level:  #E0C2CD
    // - Group: Focus Element:     #729FCF
    // - Group: Next Lower Level:   #8E86AE
    // - Action Priority cell:     High #F08080 / Medium #F0E68C / Low #90EE90
    public static final Color HEADER_DEFAULT                = fromHex("#E6E6E6");
    public static final Color HEADER_GROUP_HIGHER_LEVEL     = fromHex("#E0C2CD");
    public static final Color HEADER_GROUP_FOCUS_ELEMENT    = fromHex("#729FCF");
    public static final Color HEADER_GROUP_LOWER_LEVEL      = fromHex("#8E86AE");

    // Action Priority colors (table body cell)
    public static final Color AP_HIGH = fromHex("#F08080");
    public static final Color AP_MEDIUM = fromHex("#F0E68C");
    public static final Color AP_LOW = fromHex("#90EE90");

    /**
     * Returns the group header background for a given column header title,
     * or null if the title belongs to no colored group.
     */
    public static Color headerBackgroundForTitle(String columnHeaderTitle) {
        // Null or blank titles have no group.
        if (columnHeaderTitle == null || columnHeaderTitle.isBlank()) return null;
        // Matching is by case-insensitive substring on the trimmed title. For example, "  Failure
        // Mode (FM) " matches the focus-element group.
        String t = columnHeaderTitle.trim().toLowerCase();

        // Prevention Control + Detection Control are not colored
        if (t.contains("prevention control") ||
            t.contains("detection control") ||
            t.contains("detection controls")) {
            // This check runs first, so a title such as "Next Lower Level Prevention Control"
            // stays uncolored instead of taking its group color. Reordering these checks changes
            // which group wins when a title matches more than one.
            return null;
        }

        // ---- Group: Next Higher Level ----
        // Next Higher Level / Next Higher Level Function Requirement / Failure Effects / Failure Effect
        if (t.contains("next higher level") ||
            t.contains("higher level function") ||
            t.contains("failure effects") ||
            (t.contains("failure effect") && !t.contains("mode") && !t.contains("cause")) ) {
            // The "mode"/"cause" exclusion keeps a title mentioning both effect and mode or cause
            // out of this group. Such titles then fall through to the focus or lower groups.
            return HEADER_GROUP_HIGHER_LEVEL;
        }

        // ---- Group: Focus Element ----
        // Focus Element / Focus Element Function Requirement / Failure Mode
        if (t.contains("focus element") ||
            t.contains("failure mode")) {
            return HEADER_GROUP_FOCUS_ELEMENT;
        }

        // ---- Group: Next Lower Level ----
        // Next Lower Level / Next Lower Level Function Requirement/Characteristic / Failure Cause
        if (t.contains("next lower level") ||
            t.contains("lower level function") ||
            t.contains("failure cause")) {
            return HEADER_GROUP_LOWER_LEVEL;
        }

        return null;
    }

    /**
     * Action Priority cell background for the table body.
     */
    public static Color apBackgroundForPriority(Object actionPriority) {
        // Null means no action priority and gives no background.
        if (actionPriority == null) return null;
        // toString() lets both enum constants ("HIGH") and plain label strings ("High") work,
        // because only the first letter is compared.
        String s = actionPriority.toString();
        if (s == null) return null;
        String v = s.trim().toLowerCase();
        if (v.isEmpty()) return null;
        // Any value starting with h, m or l maps to a color, so "hi" or "l" also match. Anything
        // else, including digits, gets no background.
        switch (v.charAt(0)) {
            case 'h': return AP_HIGH;
            case 'm': return AP_MEDIUM;
            case 'l': return AP_LOW;
            default:  return null;
        }
    }

    /**
     * Malformed input falls back to LIGHT_GRAY rather than throwing, so a bad constant cannot
     * break class initialisation.
     */
    private static Color fromHex(String hex) {
        if (hex == null) return Color.LIGHT_GRAY;
        String h = hex.trim();
        if (h.startsWith("#")) h = h.substring(1);
        // Only six-digit RRGGBB is accepted. Three-digit shorthand and eight-digit ARGB both fall
        // back to LIGHT_GRAY.
        if (h.length() != 6) return Color.LIGHT_GRAY;
        try {
            int rgb = Integer.parseInt(h, 16);
            // This splits the 24-bit value into bytes. For example, "#0A0B0C" parses to 0x0A0B0C,
            // giving red 10, green 11 and blue 12.
            return new Color((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF);
        } catch (NumberFormatException ignore) {
            return Color.LIGHT_GRAY;
        }
    }
}
