/*
 * Loads a lookup from Severity, Occurrence and Detection scores to an Action Priority level out of
 * a classpath CSV, then answers lookups from an in-memory 11x11x11 byte table. levelAt calls
 * ensureLoaded first. ensureLoaded takes a lock, fills every 1..10 cell with LOW and lets parseCsv
 * overwrite the cells that CSV rows name. The table and the loaded flag are static, so every
 * caller in the class loader shares one copy. After the first load attempt, whether it worked or
 * not, the file is not read again.
 */
package com.velletor.fmea;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Utility to load and resolve Action Priority (AP) levels for FMEA.
 * The CSV file expected on classpath is: <code>/ap_table.csv</code>
 * Header accepted variants (case-insensitive):
 * - Severity (or S), Occurrence (or O), Detection (or D), Action Priority (or AP)
 * AP values are matched by their first letter: 'h' (High), 'm' (Medium) or 'l' (Low), case-insensitive.
 */
public final class ApTableCache {

    /**
     * Each level is stored in the matrix as its byte code. fromCode maps 3 to HIGH, 2 to MEDIUM
     * and any other byte to LOW, including the 0 left in the unused index-0 cells.
     */
    public enum PriorityLevel {
        HIGH((byte) 3), MEDIUM((byte) 2), LOW((byte) 1);
        private final byte code;
        PriorityLevel(byte code) { this.code = code; }
        static PriorityLevel fromCode(byte code) {
            return code == HIGH.code ? HIGH : code == MEDIUM.code ? MEDIUM : LOW;
        }
    }

    // Matrix indexes: [s][o][d] with s,o,d in 1..10 (we allocate 0..10 and use 1..10)
    private static final byte[][][] MATRIX = new byte[11][11][11];
    /**
     * Volatile so that the unlocked first check in ensureLoaded sees the write another thread made
     * inside the lock.
     */
    private static volatile boolean loaded = false;
    private static final Object LOCK = new Object();

    private ApTableCache() { }

    public static PriorityLevel levelAt(int s, int o, int d) {
        ensureLoaded();
        // Scores outside 1..10 return LOW before the array is touched, so index 0 and any value
        // above 10 never reach MATRIX.
        if (s < 1 || s > 10 || o < 1 || o > 10 || d < 1 || d > 10) return PriorityLevel.LOW; // defensive default
        return PriorityLevel.fromCode(MATRIX[s][o][d]);
    }

    /**
     * Ensure the CSV has been parsed and cached. Safe to call multiple times.
     */
    public static void ensureLoaded() {
        if (loaded) return;
        synchronized (LOCK) {
            if (loaded) return;
            // Initialize default LOW everywhere
            initializeDefaults();
            // Any exception from reading or parsing is logged and swallowed. Cells written before
            // the failure keep their CSV values and the rest stay LOW.
            try (InputStream is = ApTableCache.class.getResourceAsStream("/ap_table.csv")) {
                if (is == null) {
                    // Leave defaults (all LOW)
                    System.err.println("[AP] /ap_table.csv not found on classpath; using LOW defaults.");
                } else {
                    parseCsv(is);
                    System.out.println("[AP] Action Priority table cached from /ap_table.csv.");
                }
            } catch (Exception ex) {
                System.err.println("[AP] Failed to load /ap_table.csv: " + ex.getMessage());
            }
            // Set even after a missing file or a failed parse, so a later call will not retry the
            // load.
            loaded = true;
        }
    }

    private static void initializeDefaults() {
        for (int s = 1; s <= 10; s++) {
            for (int o = 1; o <= 10; o++) {
                for (int d = 1; d <= 10; d++) {
                    MATRIX[s][o][d] = PriorityLevel.LOW.code;
                }
            }
        }
    }

    private static void parseCsv(InputStream in) throws IOException {
        // Delimiters are tried against the header in this order: tabs, then semicolon, then comma,
        // with the spaces around the semicolon and comma absorbed.
        final String[] candidates = new String[] { "\\t+", "\\s*;\\s*", "\\s*,\\s*" };
        try (BufferedReader br = new BufferedReader(new InputStreamReader(in))) {
            String headerLine = null;
            String line;
            // find non-empty, non-comment header
            while ((line = br.readLine()) != null) {
                line = stripBOM(line).trim();
                if (line.isEmpty()) continue;
                if (line.startsWith("#")) continue;
                headerLine = line;
                break;
            }
            if (headerLine == null) return; // nothing to parse

            String delim = null;
            int si=-1, oi=-1, di=-1, api=-1;
            for (String cand : candidates) {
                // Limit -1 keeps trailing empty fields, so column positions stay aligned with the
                // header.
                String[] hdr = headerLine.split(cand, -1);
                for (int i=0;i<hdr.length;i++) hdr[i] = normalize(hdr[i]);
                int _si=-1,_oi=-1,_di=-1,_api=-1;
                for (int i=0;i<hdr.length;i++) {
                    String h = hdr[i];
                    // The else-if chain lets each header cell fill at most one role, and the _x<0
                    // guards keep the first matching column when a name repeats. For "S;O;D;AP",
                    // the tab split yields one cell "s;o;d;ap" that matches nothing, while the
                    // semicolon split yields indexes 0..3 and wins.
                    if (_si<0 && (h.equals("severity") || h.equals("s"))) _si=i;
                    else if (_oi<0 && (h.equals("occurrence") || h.equals("o"))) _oi=i;
                    else if (_di<0 && (h.equals("detection") || h.equals("d"))) _di=i;
                    else if (_api<0 && (h.equals("action priority") || h.equals("action_priority") || h.equals("actionpriority") || h.equals("ap"))) _api=i;
                }
                if (_si>=0 && _oi>=0 && _di>=0 && _api>=0) {
                    delim = cand; si=_si; oi=_oi; di=_di; api=_api; break;
                }
            }
            if (delim == null) throw new IOException("AP header missing required columns (Severity, Occurrence, Detection, Action Priority).");

            while ((line = br.readLine()) != null) {
                line = stripBOM(line).trim();
                if (line.isEmpty()) continue;
                if (line.startsWith("#")) continue;
                String[] parts = line.split(delim, -1);
                int maxIdx = Math.max(Math.max(si, oi), Math.max(di, api));
                // Rows too short to hold every required column are skipped rather than raising an
                // index error.
                if (parts.length <= maxIdx) continue;
                String ps = normalize(parts[si]);
                String po = normalize(parts[oi]);
                String pd = normalize(parts[di]);
                String pa = normalize(parts[api]);
                int s,o,d;
                try {
                    s = Integer.parseInt(ps);
                    o = Integer.parseInt(po);
                    d = Integer.parseInt(pd);
                } catch (NumberFormatException nfe) {
                    continue; // skip bad rows
                }
                PriorityLevel pl = parsePriority(pa);
                if (pl == null) continue;
                if (s<1||s>10||o<1||o>10||d<1||d>10) continue;
                // A later row for the same S/O/D triple overwrites an earlier one.
                MATRIX[s][o][d] = pl.code;
            }
        }
    }

    private static PriorityLevel parsePriority(String v) {
        if (v == null || v.isEmpty()) return null;
        // Only the first character counts, so "High", "h" and "hi" all give HIGH. Any other letter
        // returns null and the caller drops the row.
        char c = v.charAt(0);
        // Values are already lower-cased by normalize(); match on the first letter only
        if (c=='h') return PriorityLevel.HIGH;
        if (c=='m') return PriorityLevel.MEDIUM;
        if (c=='l') return PriorityLevel.LOW;
        return null;
    }

    private static String stripBOM(String s) {
        if (s == null || s.isEmpty()) return s;
        // Removes a leading U+FEFF byte-order mark, which would otherwise keep the first header
        // cell from matching.
        if (s.charAt(0) == '\uFEFF') return s.substring(1);
        return s;
    }

    private static String normalize(String v) {
        if (v == null) return "";
        v = v.trim();
        // One pair of matching quotes, double or single, is removed, so 'Severity' becomes
        // "severity"; mismatched quotes stay in place.
        if (v.length()>=2 && ((v.startsWith("\"") && v.endsWith("\"")) || (v.startsWith("'") && v.endsWith("'")))) {
            v = v.substring(1, v.length()-1).trim();
        }
        return v.toLowerCase();
    }
}
