/*
 * Collects per-sheet import results: the import type, the sheet name, counters for rows read,
 * created and updated, and the list of ImportErrors. Callers increment counters and add errors
 * while a sheet is processed. The result is then rendered as a one-line summary, a friendlier
 * line, multi-line text, CSV or JSON.
 */
package com.velletor.excelimport;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Aggregates counts and errors collected for a single sheet import.
 */
public final class ImportReport {
    private final ImportType type;
    private final String sheetName;
    private final List<ImportError> errors = new ArrayList<>();
    private int read;
    private int created;
    private int updated;

    public ImportReport(ImportType type, String sheetName) {
        this.type = type;
        this.sheetName = sheetName;
    }

    public void incrementRead() { read++; }
    public void incrementCreated() { created++; }
    public void incrementUpdated() { updated++; }
    public void addError(ImportError error) { errors.add(error); }

    public ImportType getType() { return type; }
    public String getSheetName() { return sheetName; }
    public int getRead() { return read; }
    public int getCreated() { return created; }
    public int getUpdated() { return updated; }
    /**
     * Returns a read-only view, so later addError calls show through it.
     */
    public List<ImportError> getErrors() { return Collections.unmodifiableList(errors); }

    public String toSummaryString() {
        return "%s (sheet %s): read=%d, created=%d, updated=%d, errors=%d"
                .formatted(type, sheetName, read, created, updated, errors.size());
    }

    /**
     * Lists the counts, then one line per error; a blank field is left out, and quotes in the
     * field and message are backslash-escaped.
     */
    public String toText() {
        StringBuilder sb = new StringBuilder();
        sb.append("Sheet ").append(sheetName).append(" (").append(type).append(")").append("\n");
        sb.append(" - Rows read: ").append(read).append("\n");
        sb.append(" - Created: ").append(created).append("\n");
        sb.append(" - Updated: ").append(updated).append("\n");
        if (errors.isEmpty()) {
            sb.append(" - Errors: none").append("\n");
        } else {
            sb.append(" - Errors: ").append(errors.size()).append("\n");
            for (ImportError e : errors) {
                sb.append("    * Row ").append(e.rowIndex());
                String field = escape(e.field());
                if (field != null && !field.isBlank()) {
                    sb.append(", field \"").append(field).append("\"");
                }
                sb.append(": ").append(escape(e.message())).append("\n");
            }
        }
        return sb.toString();
    }

    public String toFriendlyLine() {
        return "%s (sheet %s) - read: %d | created: %d | updated: %d | errors: %d"
                .formatted(type, sheetName, read, created, updated, errors.size());
    }

    /**
     * Writes a summary header and row, a blank line, then an errors section with one row per
     * error. The timestamp column is the current time at the call, so two calls give different
     * output.
     */
    public String toCsv() {
        StringBuilder sb = new StringBuilder();
        sb.append("type,sheet,read,created,updated,error_count,timestamp\n");
        sb.append(type).append(",").append(csv(sheetName)).append(",").append(read).append(",").append(created)
          .append(",").append(updated).append(",").append(errors.size()).append(",").append(TS_FMT.format(LocalDateTime.now())).append("\n");
        sb.append("\nerrors\nrow,field,message\n");
        for (ImportError e : errors) {
            sb.append(e.rowIndex()).append(",")
              .append(csv(e.field())).append(",")
              .append(csv(e.message())).append("\n");
        }
        return sb.toString();
    }

    /**
     * Builds the JSON by hand; type is written as the enum name, which holds only letters and
     * underscores, while the sheet name and error fields go through json().
     */
    public String toJson() {
        String errs = errors.stream().map(e -> "{\"row\":" + e.rowIndex() + ",\"field\":\"" + json(e.field()) + "\",\"message\":\"" + json(e.message()) + "\"}")
                .collect(Collectors.joining(","));
        return "{\"type\":\"" + type + "\",\"sheet\":\"" + json(sheetName) + "\",\"read\":" + read +
                ",\"created\":" + created + ",\"updated\":" + updated + ",\"errors\":[" + errs + "]}";
    }

    /**
     * Null becomes "" and each double quote gets a backslash; all other characters are left as
     * they are.
     */
    private String escape(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("\"", "\\\"");
    }

    /**
     * Returns "" for null; a value holding a comma, quote or line break is quoted, its quotes
     * doubled.
     */
    private String csv(String value) {
        String v = value == null ? "" : value;
        // (?s) lets . match line breaks, so a value with an embedded newline is still detected;
        // for example a,"b becomes "a,""b".
        return v.matches("(?s).*[\",\r\n].*") ? "\"" + v.replace("\"", "\"\"") + "\"" : v;
    }

    /**
     * Returns "" for null; backslashes, quotes and control characters are escaped for a JSON
     * string.
     */
    private String json(String value) {
        StringBuilder sb = new StringBuilder();
        for (char c : (value == null ? "" : value).toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append("\\u%04x".formatted((int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Date and time to the second, in local time, for the CSV timestamp column.
     */
    private static final DateTimeFormatter TS_FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
}
