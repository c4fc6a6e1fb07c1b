/*
 * Turns arbitrary text into an export file name of the form base.extension. In the base, runs of \
 * / : * ? " < > | become one space, whitespace is collapsed and trimmed, and trailing dots are
 * removed; it falls back to a second name and then to "export". The extension is lower-cased,
 * loses its leading dot, those characters and all whitespace, and defaults to "dat".
 */
package com.velletor.export;

import java.util.regex.Pattern;

public final class ExportFileNameUtil {

    private static final Pattern INVALID_CHARS = Pattern.compile("[\\\\/:*?\"<>|]+");
    private static final Pattern WHITESPACE = Pattern.compile("\\s+");

    private ExportFileNameUtil() {
    }

    /**
     * Example: base "Q3: Report/Final..." with extension ".PDF" gives "Q3 Report Final.pdf"; null
     * base, null fallback and null extension give "export.dat".
     */
    public static String suggestedName(String baseName, String fallbackBaseName, String extension) {
        String safeBase = sanitizeBase(baseName, fallbackBaseName);
        String safeExt = sanitizeExtension(extension);
        return safeBase + "." + safeExt;
    }

    public static String sanitizeBase(String baseName, String fallbackBaseName) {
        String cleaned = normalize(baseName);

        if (cleaned.isBlank()) {
            cleaned = normalize(fallbackBaseName);
        }
        if (cleaned.isBlank()) {
            cleaned = "export";
        }
        return cleaned;
    }

    private static String sanitizeExtension(String extension) {
        if (extension == null) {
            return "dat";
        }
        String cleaned = extension.trim().toLowerCase();
        if (cleaned.startsWith(".")) {
            cleaned = cleaned.substring(1);
        }
        cleaned = INVALID_CHARS.matcher(cleaned).replaceAll("");
        cleaned = WHITESPACE.matcher(cleaned).replaceAll("");

        return cleaned.isBlank() ? "dat" : cleaned;
    }

    private static String normalize(String value) {
        if (value == null) {
            return "";
        }
        String cleaned = INVALID_CHARS.matcher(value).replaceAll(" ");
        cleaned = WHITESPACE.matcher(cleaned).replaceAll(" ").trim();

        // Trimming inside the loop also strips dots separated by spaces, e.g. "Plan . ." becomes
        // "Plan".
        while (cleaned.endsWith(".")) {
            cleaned = cleaned.substring(0, cleaned.length() - 1).trim();
        }
        return cleaned;
    }
}
